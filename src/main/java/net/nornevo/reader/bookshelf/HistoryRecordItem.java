/*
 * Holds one history row's cover, source icon, and name and date text views.
 */
package net.nornevo.reader.bookshelf;

import android.widget.ImageView;
import android.widget.TextView;

public class HistoryRecordItem {
	public ImageView mCover;
	public TextView mEpisodeName;
	public TextView mBookName;
	public ImageView mSourceType;
	public TextView mDateDay;
	public TextView mDateHour;
}
