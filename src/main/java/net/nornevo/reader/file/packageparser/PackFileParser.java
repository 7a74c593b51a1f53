package net.nornevo.reader.file.packageparser;

import java.util.List;
import java.util.Locale;

public class PackFileParser {
	public FileParser mParser;
	public String mPath;

	public boolean parseFile() {
		return mParser.parseFile(mPath);
	}

	public List<String> getFileList() {
		return mParser.getFileList();
	}

	public int getSize() {
		return mParser.getSize();
	}

	public PackFileParser(String path) {
		mPath = path;
		// Chosen by lower-cased suffix. Other suffixes (7z and the rest) get the base parser,
		// which reports no entries.
		mParser = new FileParser();
		if (path.toLowerCase(Locale.ROOT).endsWith("zip")
				|| path.toLowerCase().endsWith("cbz")) {
			mParser = new ZipFileParser();
		} else if (path.toLowerCase().endsWith("rar")
				|| path.toLowerCase().endsWith("cbr")) {
			mParser = new RarFileParser();
		}
	}

	public PackFileParser() {

	}
}
