/*
 * Holds one past search term with its timestamp string.
 */
package net.nornevo.reader.model;

public class SearchHistory {
	
	public String mSearchName;
	
	public String mTimeStamp;

}
