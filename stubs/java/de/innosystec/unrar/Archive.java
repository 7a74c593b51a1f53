// Stand-in for de.innosystec.unrar.Archive (java-unrar): hands on to the served junrar 0.7 (com.github.junrar.Archive).
package de.innosystec.unrar;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike java-unrar's Archive, this stub has no extractFile or close method.
 */
public class Archive {
	private final com.github.junrar.Archive mArchive;

	public Archive(File file) throws RarException, IOException {
		try {
			mArchive = new com.github.junrar.Archive(file);
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}

	public FileHeader nextFileHeader() {
		com.github.junrar.rarfile.FileHeader h = mArchive.nextFileHeader();
		return h == null ? null : new FileHeader(h);
	}

	public List<FileHeader> getFileHeaders() {
		List<FileHeader> list = new ArrayList<FileHeader>();
		for (com.github.junrar.rarfile.FileHeader h : mArchive.getFileHeaders()) {
			list.add(new FileHeader(h));
		}
		return list;
	}
}
