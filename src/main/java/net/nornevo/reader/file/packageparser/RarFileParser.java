/*
 * Lists the image entries of a RAR archive through the unrar library. The Archive stays open in
 * mArchive so that findHeaderByName can look up entries afterwards. parseFile must run before the
 * other methods, because it creates the list they read.
 */
package net.nornevo.reader.file.packageparser;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.Consts;

public class RarFileParser extends FileParser {

	private String mRarFileName = null;
	public ArrayList<String> mFileList;

	public Archive mArchive = null;

	public boolean parseFile(String path) {
		mFileList = new ArrayList<String>();
		mRarFileName = path;
		return tryToParse();
	}

	private boolean tryToParse() {
		File f = new File(mRarFileName);
		try {
			mArchive = new Archive(f);
		} catch (RarException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening threw, the exception is only printed and the list stays empty.
		if (mArchive != null) {
			FileHeader fileHeader = mArchive.nextFileHeader();
			while (fileHeader != null) {
				if (!fileHeader.isDirectory()
						&& isWantedFiles(fileHeader.getFileNameString())) {
					String fileName = null;
					// The filter test uses getFileNameString, but for Unicode headers the stored
					// name comes from getFileNameW.
					if (fileHeader.isUnicode()) {
						fileName = fileHeader.getFileNameW();
					} else {
						fileName = fileHeader.getFileNameString();
					}
					mFileList.add(fileName);
				}
				fileHeader = mArchive.nextFileHeader();
			}
		}

		// True only when at least one image entry was found.
		return mFileList.size() != 0 ? true : false;
	}

	private boolean isWantedFiles(String name) {
		return !name.startsWith(".") && !name.startsWith("__MACOSX")
				&& Consts.supportPicWithNornevo(name);
	}

	public int getSize() {
		return mFileList.size();
	}

	public ArrayList<String> getFileList() {
		return mFileList;
	}

	/**
	 * Exact match against getFileNameString; returns null when no header matches.
	 */
	public FileHeader findHeaderByName(String name) {
		FileHeader ret = null;
		List<FileHeader> fList = mArchive.getFileHeaders();
		for (FileHeader fh : fList) {
			if (fh.getFileNameString().equals(name)) {
				ret = fh;
				break;
			}
		}
		return ret;
	}
}
