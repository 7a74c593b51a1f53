/*
 * Plain data holder grouping an image URL prefix, a URL list, integer ids, a page count, a header
 * map and an end flag.
 */
package net.nornevo.reader.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SlideInfo {
	public int mEndFlag = 0;
	/**
	 * 图片地址PREFIX
	 */
	public String mPrefix;
	public List<String> mUrls = null;
	public List<Integer> mSids = new ArrayList<Integer>();
    public int mPageCount;
    public Map<String,String> mHeader;
}
