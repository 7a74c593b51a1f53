/*
 * Feeds an expandable list of reading-history records: each group is a title string, and its
 * children are HistoryComic entries held in a parallel list of lists at the same index. Group rows
 * show the title plus an expanded or collapsed icon. Child rows show a cover, book and episode
 * names, author, site, a split day and time, and a source icon. Row views are reused through
 * holder objects kept in each row's tag, so every bind sets each field again. Covers come from the
 * app's bitmap cache or are decoded from file, and are not loaded while mScrolling is true.
 */
package net.nornevo.reader.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.FileUtil;

public class HistoryAdapter extends BaseExpandableListAdapter {
	/**
	 * Group titles; the title at index i heads the children at mChildList index i, and getShowDate
	 * reads it to spot the "今天" group.
	 */
	private ArrayList<String> mGroup;
	private ArrayList<ArrayList<HistoryComic>> mChildList;
	private LayoutInflater inflater;
	/**
	 * Prefix of this adapter's cover keys in the shared bitmap cache.
	 */
	private static final String TAG=HistoryAdapter.class.getName();
	/**
	 * While true, child binds clear the cover and skip both cache lookup and file decoding, so
	 * rows bound then stay blank until they are bound again.
	 */
	public boolean mScrolling = false;
	

	/**
	 * Keeps the given lists as they are, so group and child indexes must stay aligned in the
	 * caller's data.
	 */
	public HistoryAdapter(Context context, ArrayList<String> group, ArrayList<ArrayList<HistoryComic>> childList) {
		mGroup = group;
		mChildList = childList;
		inflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return mGroup.size();
	}

	/**
	 * Yields 0 for a null child list, an out-of-range group or a null entry, rather than throwing.
	 */
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		if(mChildList != null) {
			if(groupPosition >=0 && groupPosition < mChildList.size()) {
				ArrayList<HistoryComic> list = mChildList.get(groupPosition);
				if(list != null) {
					count = list.size();
				}
			}
		}
		return count;
	}

	public Object getGroup(int groupPosition) {
		return mGroup.get(groupPosition);
	}

	/**
	 * Returns null on any missing list or out-of-range position.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		Object obj = null;
		if(mChildList != null) {
			if(groupPosition >= 0 && groupPosition < mChildList.size()) {
				ArrayList<HistoryComic> list = mChildList.get(groupPosition);
				if(list != null) {
					if(childPosition >=0 && childPosition < list.size()) {
						obj = list.get(childPosition);
					}
				}
			}
		}
		return obj;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		// First use inflates the row and caches its views in a holder set as the tag; reused rows
		// take the holder back from the tag.
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.item_history_list_group, parent, false);
			holder.textView = (TextView) convertView
					.findViewById(R.id.group);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.history_image);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		holder.textView.setText((String) getGroup(groupPosition));
		// The icon is set on every bind because a recycled row may still show the other state.
		if (isExpanded)
			holder.imageView.setImageResource(R.drawable.history_expand);
		else
			holder.imageView.setImageResource(R.drawable.history_pack_up);
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_read_history, parent, false);
			holder.mCover = (ImageView) convertView.findViewById(R.id.img_comic_cover);
			holder.mEpisodeName = (TextView) convertView.findViewById(R.id.history_episode_name);
			holder.mBookName = (TextView) convertView.findViewById(R.id.history_book_name);
			holder.mSourceType = (ImageView) convertView.findViewById(R.id.source_type_sign);
			holder.mHistoryDateDay = (TextView) convertView.findViewById(R.id.history_date_day);
			holder.mHistoryDateHour = (TextView) convertView.findViewById(R.id.history_date_hour);
			holder.mComicAuthor = (TextView) convertView.findViewById(R.id.history_comic_author);
			holder.mSiteName = (TextView) convertView.findViewById(R.id.history_resource_site_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HistoryComic item = mChildList.get(groupPosition).get(childPosition);
		
		// Detaching the old drawable's callback and clearing the bitmap keeps a reused row from
		// showing the previous entry's cover, also when scrolling skips loading.
		final Drawable oldDrawable = holder.mCover.getDrawable();
		if(oldDrawable != null) {
			oldDrawable.setCallback(null);
		}
		holder.mCover.setImageBitmap(null);

		if(!mScrolling) {
			// On a cache miss the file at coverPath is decoded and cached only if decoding
			// succeeds; a null result leaves the cover empty.
			Bitmap bitmap = ComicKongApp.getApp().getBitmapCache().getBitmap(TAG + item.coverPath);
			if(bitmap == null) {
				bitmap = FileUtil.decodeFileToBitmap(item.coverPath);
				if(bitmap != null) {
					ComicKongApp.getApp().getBitmapCache().putBitmap(TAG + item.coverPath, bitmap);
				}
			} else {
				//如果用户手动清了记录里的图片，在这里加一步处理，重新保存成文件
				File cacheFile = new File(item.coverPath);
				if (!cacheFile.exists()) {
				    FileUtil.saveBitmap2File(bitmap, cacheFile);
				}
			}
			holder.mCover.setImageBitmap(bitmap);
		}
		
		String comicAuthor = item.author;
		// Empty authors and "N/A" or "null" in any letter case show as blank.
		if(TextUtils.isEmpty(comicAuthor) || comicAuthor.equalsIgnoreCase("N/A") || comicAuthor.equalsIgnoreCase("null")) {
			comicAuthor = "";
		}
		holder.mComicAuthor.setText(comicAuthor);
		holder.mSiteName.setText(item.siteName);
		// Slot 0 fills the day view and slot 1 the hour view; getShowDate always returns both.
		ArrayList<String> mShowDate = getShowDate(item.timestamp, groupPosition);
		holder.mHistoryDateDay.setText(mShowDate.get(0));
		holder.mHistoryDateHour.setText(mShowDate.get(1));
		
		String name = item.name;
		// Uploaded names drop the text after the last dot, e.g. "vol1.zip" gives "vol1" and
		// "a.b.cbz" gives "a.b"; a literal "null" becomes "nornevo".
		if(item.sourceType == SourceType.UPLOAD) {
			// An empty name is shown unchanged.
			if (TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)) {
				if ("null".equalsIgnoreCase(name)) {
					name = "nornevo";
				}
			} else {
				if (name.lastIndexOf(".")!= -1) {
					name = name.substring(0, name.lastIndexOf("."));
				} else {
					name = name.substring(0);
				}
			}
		}
		holder.mBookName.setText(name);
		
		// Episode name "nornevo" is shown as blank, like a missing one.
		if (item.episodeName == null || item.episodeName.equals("nornevo")) {
			holder.mEpisodeName.setText("");
		} else {
			holder.mEpisodeName.setText(item.episodeName);
		}
		if(item.sourceType == SourceType.ONLINE) {
			holder.mSourceType.setImageResource(R.drawable.history_record_type_online);
		} else if (item.sourceType == SourceType.UPLOAD) {
			holder.mSourceType.setImageResource(R.drawable.history_record_type_local);
		} else {	//如果sourceType是unknown,检查一下本地文件是否存在,如果不存在则认为是网络的,如果存在则认为是本地的
			// An empty source goes straight to the online icon without a file check.
			if (!TextUtils.isEmpty(item.source)) {
				File file = new File(item.source);
				if (file.exists()) {
					holder.mSourceType.setImageResource(R.drawable.history_record_type_local);
				} else {
					holder.mSourceType.setImageResource(R.drawable.history_record_type_online);
				}
			} else {
				holder.mSourceType.setImageResource(R.drawable.history_record_type_online);
			}
		}

		return convertView;
	}

	/**
	 * Splits a timestamp into two display strings, each a single space by default. For "X
	 * 10:30:15" in the "今天" group, slot 0 becomes " 10:30", taken from the first space up to the
	 * last colon with the leading space kept, and slot 1 stays blank; in any other group slot 0 is
	 * "X" and slot 1 is "10:30".
	 */
	@SuppressLint("SimpleDateFormat")
	private ArrayList<String> getShowDate(String timestamp, int groupPosition) {
		ArrayList<String> mShowDate = new ArrayList<String>();
		mShowDate.add(" ");
		mShowDate.add(" ");
		if (!TextUtils.isEmpty(timestamp) && (groupPosition <= 2 || groupPosition >= 0)) {
			if ("今天".equals(mGroup.get(groupPosition))) {
				int firstSpace = 0;
				int lastColon = 0;
				firstSpace = timestamp.indexOf(" ");
				lastColon = timestamp.lastIndexOf(":");
				if (firstSpace != -1 && lastColon != -1) {
					mShowDate.set(0, timestamp.substring(firstSpace,lastColon));
				}
			} else {
				int firstSpace = 0;
				int lastColon = 0;
				firstSpace = timestamp.indexOf(" ");
				lastColon = timestamp.lastIndexOf(":");
				// The space must come before the last colon; otherwise both slots keep their blank
				// defaults.
				if (firstSpace != -1 && lastColon != -1 && firstSpace <= lastColon) {
					mShowDate.set(0, timestamp.substring(0, firstSpace));
					mShowDate.set(1, timestamp.substring(firstSpace + 1,lastColon));
				}
			}
		}
		return mShowDate;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Views of a group row, kept in the row's tag.
	 */
	class GroupHolder {
		TextView textView;
		ImageView imageView;

	}

	/**
	 * Views of a child row, looked up once per inflated row and kept in its tag.
	 */
	public class ViewHolder {
		public ImageView mCover;
		public TextView mEpisodeName;
		public TextView mBookName;
		public ImageView mSourceType;
		public TextView mHistoryDateDay;
		public TextView mHistoryDateHour;
		public TextView mComicAuthor;
		public TextView mSiteName;
	}
}
