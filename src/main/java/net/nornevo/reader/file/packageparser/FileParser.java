/*
 * Base parser that reports nothing: parsing fails, size is zero, and list and cover are null.
 */
package net.nornevo.reader.file.packageparser;

import java.util.List;

public class FileParser {

	public boolean parseFile(String path) {
		return false;
	}

	public int getSize() {
		return 0;
	}

	public List<String> getFileList() {
		return null;
	}

	public String getCover() {
		return null;
	}
}
