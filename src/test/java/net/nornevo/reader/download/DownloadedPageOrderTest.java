/*
 * Creates six empty files in an app folder, reads them back through ScanDirectory.getFilesInFolder
 * and checks their order by bare name, with 10 after 9, so the numbers inside the names compare as
 * values and not as text.
 */
package net.nornevo.reader.download;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.file.ScanDirectory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A downloaded episode's pages are read in page order, whatever order the folder lists them. */
public class DownloadedPageOrderTest extends AppTest {

	@Test
	public void pagesOfAFolderSortByTheirNumber() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "episode");
		// The files only need to exist, so each is created empty.
		dir.mkdirs();
		// A millisecond timestamp is a page number too; a name without a number goes last.
		String[] names = { "[2][10.png].nornevo", "cover.png", "[2][2.png].nornevo", "1700000000000.png", "[2][1.png].nornevo",
				"[2][9.png].nornevo" };
		for (String name : names) {
			new File(dir, name).createNewFile();
		}
		// The call returns full paths; the loop cuts them to bare names so the expected array does
		// not depend on where the files directory lies.
		String[] pages = ScanDirectory.getFilesInFolder(dir.getPath());
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new File(pages[i]).getName();
		}
		assertArrayEquals(new String[] { "[2][1.png].nornevo", "[2][2.png].nornevo", "[2][9.png].nornevo",
				"[2][10.png].nornevo", "1700000000000.png", "cover.png" }, pages);
	}
}
