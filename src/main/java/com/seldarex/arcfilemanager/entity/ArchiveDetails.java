/*
 * Holds the summary of one archive: total and compressed size, file and folder counts and its
 * type, all public and set at construction; toString joins them, e.g. "zip, 3 files, 1 folders,
 * 2048, 1024".
 */
package com.seldarex.arcfilemanager.entity;

public class ArchiveDetails {
	public long totalSize = 0L;
	public long compressedSize = 0L;
	public int numberOfFiles = 0;
	public int numberOfFolders = 0;
	public String type = "";

	public ArchiveDetails(long totalSize, long compressedSize, int numberOfFiles, int numberOfFolders, String type) {
		this.totalSize = totalSize;
		this.compressedSize = compressedSize;
		this.numberOfFiles = numberOfFiles;
		this.numberOfFolders = numberOfFolders;
		this.type = type;
	}

	public String toString() {
		return type + ", " + numberOfFiles + " files, " + numberOfFolders + " folders, " + totalSize + ", " + compressedSize;
	}
}
