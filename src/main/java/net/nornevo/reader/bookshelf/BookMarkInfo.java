/*
 * Plain holder for a bookmark's source, page index and timestamp.
 */
package net.nornevo.reader.bookshelf;

public class BookMarkInfo {

	public String	source;
	public int		pageIndex;
	public String	timestamp;

}
