// Stand-in for de.innosystec.unrar.rarfile.FileHeader (java-unrar): wraps a header of the served junrar 0.7.
package de.innosystec.unrar.rarfile;

public class FileHeader {
	private final com.github.junrar.rarfile.FileHeader mHeader;

	public FileHeader(com.github.junrar.rarfile.FileHeader header) {
		mHeader = header;
	}

	public boolean isDirectory() {
		return mHeader.isDirectory();
	}

	public boolean isUnicode() {
		return mHeader.isUnicode();
	}

	public String getFileNameString() {
		return mHeader.getFileNameString();
	}

	public String getFileNameW() {
		return mHeader.getFileNameW();
	}
}
