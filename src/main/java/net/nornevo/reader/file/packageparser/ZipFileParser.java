/*
 * Opens a ZIP with java.util.zip.ZipFile, collects the names of non-directory entries that pass
 * the image test, sorts them and closes the file. parseFile must come before getSize or
 * getFileList, because it creates the list.
 */
package net.nornevo.reader.file.packageparser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.utils.Consts;

public class ZipFileParser extends FileParser {

	private String mZipFileName = null;
	public ArrayList<String> mFileList;

	public boolean parseFile(String path) {
		mFileList = new ArrayList<String>();
		mZipFileName = path;
		return tryToParse();
	}

	private boolean tryToParse() {
		ZipFile zipFile = null;
		boolean isContainImage = false;
		try {
			zipFile = new ZipFile(mZipFileName);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry zipEntry = e.nextElement();
				String name = zipEntry.getName();
				if (!zipEntry.isDirectory() && isWantedFiles(name)) {
					mFileList.add(name);
				}
			}
			// Plain String order, so "10.jpg" sorts before "2.jpg".
			sortList();
			if (this.mFileList.size() != 0) {
				isContainImage = true;
			}
		} catch (IOException e) {
			// Unreadable archive: report no images
		} finally {
			// Runs on success and on failure, so the file is always closed once opened; a failed
			// close is only printed.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isContainImage;
	}

	private boolean isWantedFiles(String name) {
		// Tests the full entry path, so the dot and "__MACOSX" prefixes are checked only at its
		// start.
		return !name.startsWith(".") && !name.startsWith("__MACOSX")
				&& Consts.supportPicWithNornevo(name);
	}

	public int getSize() {
		return mFileList.size();
	}

	public ArrayList<String> getFileList() {
		return mFileList;
	}

	private void sortList() {
		Collections.sort(mFileList);
	}
}
