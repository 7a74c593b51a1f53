/*
 * Shows the episodes of one comic that are stored locally and lets the user open one in the
 * reader, or select several and delete them. Data enters through refreshList on the handler, which
 * reloads mLocalEpisodes from the database and rebinds the RecyclerAdapter. Broadcasts, selection
 * changes, mode switches and the delete task all end by posting MSG_REFRESH_LIST. Selection lives
 * in mSelcetedEpIds, keyed by episode id and shared by the buttons, row clicks, checkboxes and the
 * background delete task. Edit mode is toggled by the title's right button and left by back; it
 * decides whether rows show checkboxes and whether a row click selects the episode or opens it.
 */
package net.nornevo.reader.bookshelf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.db.ViewDoneEpisode;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.CommDialogListener;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

@SuppressWarnings("deprecation")
public class DoneEpListActivity extends BaseActivity implements
		OnItemClickListener, OnClickListener {

	private TitleFragment mTitleFragment;

	/**
	 * Comic passed in the "comic" extra; onCreate finishes the activity when it or its id is
	 * missing, and every later step reads its id.
	 */
	private MyComic mComic;
	/**
	 * Backing list shared by reference with the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<LocalEpisode> mLocalEpisodes = new ArrayList<LocalEpisode>();
	/**
	 * Selection flags keyed by episode id; delete removes each id it handled from here.
	 */
	@SuppressLint("UseSparseArrays")
	private SparseBooleanArray mSelcetedEpIds = new SparseBooleanArray();

	/**
	 * Drives both the title buttons and how each row binds and reacts to clicks.
	 */
	private boolean isEditMode = false;

	private ImageView mImgComicCover;
	private TextView mLblComicName;
	private TextView mLblComicAuthor;
	private View mLytComicInfo;
	private View mLytEdit;
	private ImageTextView btnSelectAll;
	private ImageTextView btnDelete;
	private ImageTextView btnReSelect;
	private RecyclerView mRecyclerView;
	private RecyclerAdapter mListAdapter;

	private static final int MSG_REFRESH_LIST = 0;

	/**
	 * Created with the activity on the main thread, so refreshList runs there even when the
	 * request comes from a broadcast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				refreshList();
				break;
			}

		}

		// Queries first, then empties and refills the shared list; an empty or null result
		// finishes the activity, so deleting the last episode closes the screen. For example,
		// deleting 2 of 5 episodes reloads 3 rows and looks up the comic's last read time again
		// for the history flag.
		private synchronized void refreshList() {
			List<LocalEpisode> list = ViewDoneEpisode
					.queryByComicId(DoneEpListActivity.this, mComic.id);
			mLocalEpisodes.clear();
			mListAdapter.notifyDataSetChanged();
			if (list == null || list.size() == 0) {
				DoneEpListActivity.this.finish();
			} else {
				mLocalEpisodes.addAll(list);
				mListAdapter.setLastReadTime(ViewDoneEpisode.queryLastReadTime(
						DoneEpListActivity.this, mComic.id));
				mListAdapter.notifyDataSetChanged();
				mRecyclerView.setVisibility(View.VISIBLE);
				// Enables the title's edit button only once there are rows to edit.
				mTitleFragment.setRightBtnClickable(true);
			}
		}

	};

	/**
	 * Any download or history change reloads the list, since either can change which episodes
	 * exist or which one was read last.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mComic = (MyComic) getIntent().getSerializableExtra("comic");
		if (mComic != null && !TextUtils.isEmpty(mComic.id)) {
			setContentView(R.layout.activity_done_eplist);
			initViews();
			initTitle();
			// The first load goes through the handler like every other refresh.
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		} else {
			showLongToast(R.string.download_error_intent_data);
			finish();
		}
		// Registered even on the finishing path, which keeps it paired with the unconditional
		// unregister in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
		intentFilter.addAction("net.nornevo.reader.ACTION_HISTORY_CHANGED");
		this.registerReceiver(mReceiver, intentFilter);

		needSwipeFinish();
	}

	private void initViews() {
		mImgComicCover = (ImageView) findViewById(R.id.img_comic_cover);
		mLblComicName = (TextView) findViewById(R.id.lbl_comic_name);
		mLblComicAuthor = (TextView) findViewById(R.id.lbl_comic_author);
		mLytComicInfo = findViewById(R.id.lyt_comic_info);

		// The header cover is decoded without the size bound used for row covers.
		mImgComicCover.setImageBitmap(FileUtil
				.decodeFileToBitmap(mComic.coverPath));
		mLblComicName.setText(mComic.name);
		mLblComicAuthor.setText(mComic.author);

		mLytComicInfo.setOnClickListener(this);

		mLytEdit = findViewById(R.id.lyt_edit);
		btnSelectAll = (ImageTextView) findViewById(R.id.btn_select_all);
		btnDelete = (ImageTextView) findViewById(R.id.btn_delete);
		btnReSelect = (ImageTextView) findViewById(R.id.btn_re_select);

		btnSelectAll.setOnClickListener(this);
		btnReSelect.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
		// 创建默认的线性LayoutManager
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mRecyclerView.setLayoutManager(linearLayoutManager);

		mListAdapter = new RecyclerAdapter(this, mLocalEpisodes);
		mRecyclerView.setAdapter(mListAdapter);
		// The activity itself receives row clicks; the adapter passes a null parent, so
		// onItemClick relies only on the position.
		mListAdapter.setOnItemClickLitener(this);
		

	}

	private void initTitle() {
		FragmentManager fm = getSupportFragmentManager();
		mTitleFragment = (TitleFragment) fm
				.findFragmentById(R.id.fragment_title);
		// The right button toggles edit mode; its image is swapped by enterEditMode and
		// quitEditMode.
		mTitleFragment.setRightBtn(R.drawable.btn_title_right_edit_selector,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isEditMode) {
							quitEditMode();
						} else {
							enterEditMode();
						}
					}
				});
		mTitleFragment.setTitle(mComic.name);
	}

	@Override
	public void onClick(View v) {
		// Tapping the comic header opens the detail page with an OnlineComic built from the local
		// comic.
		if (mLytComicInfo == v) {
			Intent intent = new Intent(this, NetBookInfoActivity.class);
			intent.putExtra("onlineComic", new OnlineComic(mComic));
			startActivity(intent);
		} else if (btnSelectAll == v) {
			// Select all rebuilds the map with every loaded episode set to true; the refresh then
			// rebinds rows so checkboxes match, and refreshButtons swaps in the deselect button.
			mSelcetedEpIds.clear();
			for (LocalEpisode episode : mLocalEpisodes) {
				mSelcetedEpIds.put(episode.id, true);
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
			refreshButtons();
		} else if (btnReSelect == v) {
			// Deselect keeps one entry per episode, all false, so the map stays the same size as
			// the list.
			mSelcetedEpIds.clear();
			for (LocalEpisode episode : mLocalEpisodes) {
				mSelcetedEpIds.put(episode.id, false);
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
			refreshButtons();
		} else if (btnDelete == v) {
			// Only true entries count; with none selected, a toast is shown instead of the confirm
			// dialog.
			List<Integer> epIds = getSelectedEpIds();
			if (epIds.size() > 0) {
				deleteDialog(epIds);
			} else {
				showLongToast(R.string.download_delete_no_select);
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	}

	/**
	 * Returns the episode ids flagged true, in ascending key order as
	 * SparseBooleanArray keeps them. An empty list means nothing is selected.
	 */
	private List<Integer> getSelectedEpIds() {
		List<Integer> ret = new ArrayList<Integer>();
		for (int i = 0; i < mSelcetedEpIds.size(); i++) {
			if (mSelcetedEpIds.valueAt(i)) {
				ret.add(mSelcetedEpIds.keyAt(i));
			}
		}

		return ret;
	}

	/**
	 * Counts as all selected only when the map holds as many entries as there are loaded episodes
	 * and none is false. With 4 episodes and 4 true entries the deselect button shows; with 3
	 * entries, or any false entry, select all shows.
	 */
	private void refreshButtons() {
		boolean isAllSelected = true;
		if (mSelcetedEpIds.size() == mLocalEpisodes.size()) {
			for (int i = 0; i < mSelcetedEpIds.size(); i++) {
				if (mSelcetedEpIds.valueAt(i) == false) {
					isAllSelected = false;
					break;
				}
			}
		} else {
			isAllSelected = false;
		}

		if (isAllSelected) {
			btnReSelect.setVisibility(View.VISIBLE);
			btnSelectAll.setVisibility(View.GONE);
		} else {
			btnReSelect.setVisibility(View.GONE);
			btnSelectAll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Deletion starts only after the user confirms; cancel does nothing and leaves the selection
	 * as it was.
	 */
	private void deleteDialog(final List<Integer> epIds) {
		ComicDialog.showOperationDialog(this,
				getString(R.string.bookshelf_dialog_content),
				new CommDialogListener() {
					@Override
					public void onConfirmClick() {
						if (epIds.size() > 0) {
							if (epIds.size() > 0) {
								new DeleteDownloadTask(epIds).execute();
							}
						}
					}

					@Override
					public void onCancelClick() {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	};

	/**
	 * Runs the deletion off the main thread, then leaves edit mode, whose refresh reloads the list
	 * from the database.
	 */
	private class DeleteDownloadTask extends AsyncTask<Void, Void, Boolean> {
		private List<Integer> epIds;

		public DeleteDownloadTask(List<Integer> epIds) {
			super();
			this.epIds = epIds;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (epIds != null) {
				// Download task rows for all ids are removed in one call before any file is
				// touched.
				TableTaskDownload.deleteByEpIds(DoneEpListActivity.this, epIds);
				for (Integer epId : epIds) {
					// An id with no stored source path, or with a path that no longer exists,
					// skips file removal but is still dropped from the selection.
					String path = TableResEpisode.getSourceById(
							DoneEpListActivity.this, epId);
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file.exists()) {
							FileUtil.delete(file);
						}
					}
					mSelcetedEpIds.delete(epId);
				}

			}
			// Always reports true; onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			quitEditMode();
		}
	}

	/**
	 * Starts each episode as an explicit false entry, so refreshButtons can compare the map
	 * against the list and select all shows first.
	 */
	private void enterEditMode() {
		isEditMode = true;
		// The left title button is hidden while editing.
		mTitleFragment.showLeftBtn(!isEditMode);
		mTitleFragment.setRightImageResource(R.drawable.btn_title_right_back_selector);
		mLytEdit.setVisibility(View.VISIBLE);
		mSelcetedEpIds.clear();
		for (LocalEpisode episode : mLocalEpisodes) {
			mSelcetedEpIds.put(episode.id, false);
		}
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		refreshButtons();
	}

	private void quitEditMode() {
		// Leaves the selection map as it is, since enterEditMode resets it on the next entry; the
		// refresh rebinds rows to hide the checkboxes and restore the history flag.
		isEditMode = false;
		mTitleFragment.showLeftBtn(!isEditMode);
		mTitleFragment.setRightImageResource(R.drawable.btn_title_right_edit_selector);
		mLytEdit.setVisibility(View.GONE);
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position comes from the adapter's click listener; getItem returns null for an
		// out-of-range position, and such a click is ignored.
		LocalEpisode episode = mListAdapter.getItem(position);
		if (episode != null) {
			if (isEditMode) {
				Boolean value = mSelcetedEpIds.get(episode.id);
				if (value == null) {
					value = false;
				}
				// In edit mode a tap flips the episode's flag, so tapping the row toggles it the
				// same way its checkbox does.
				mSelcetedEpIds.put(episode.id, !value);
				mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
				refreshButtons();
			} else {
				Intent intent = new Intent(this, Reader.class);
				// The reader receives the comic id through the episode itself.
				episode.comicId = mComic.id;
				intent.putExtra("episode", episode);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first; only outside edit mode does it close the screen.
		if (isEditMode) {
			quitEditMode();
		} else {
			super.onBackPressed();
		}
	}

	public class RecyclerAdapter extends
			RecyclerView.Adapter<ViewHolder> {

		/**
		 * Compared with each episode's hTimestamp to mark the most recently read one; null or
		 * empty hides every history flag.
		 */
		private String mLastReadTime = null;

		private LayoutInflater mInflater;
		private List<LocalEpisode> mDatas;
		private int mCoverWidth;
		private int mCoverHeight;

		private OnItemClickListener mOnItemClickLitener;

		public void setOnItemClickLitener(OnItemClickListener mOnItemClickLitener) {
			this.mOnItemClickLitener = mOnItemClickLitener;
		}

		public RecyclerAdapter(Context context, List<LocalEpisode> episodes) {
			mInflater = LayoutInflater.from(context);
			mDatas = episodes;
			// Row cover decode size: 70 by 90 dip, converted to pixels for this screen's density.
			mCoverWidth = ComicUtil.dip2px(context, 70);
			mCoverHeight = ComicUtil.dip2px(context, 90);

		}

		public void setLastReadTime(String lastReadTime) {
			this.mLastReadTime = lastReadTime;
		}

		@Override
		public int getItemCount() {
			return mDatas.size();
		}

		public LocalEpisode getItem(int location) {
			// Bounds-checked so that a stale position yields null rather than an exception.
			if (mDatas != null && location < mDatas.size() && location >= 0) {
				return mDatas.get(location);
			} else {
				return null;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View convertView = mInflater.inflate(
					R.layout.item_done_detail_new, viewGroup, false);

			ViewHolder holder = new ViewHolder(convertView);

			holder.mCover = (ImageView) convertView
					.findViewById(R.id.img_ep_cover);
			holder.imgReadFlag = (ImageView) convertView
					.findViewById(R.id.img_red_flag);
			holder.mName = (TextView) convertView.findViewById(R.id.lbl_ep_name);
			holder.siteName = (TextView) convertView
					.findViewById(R.id.lbl_site_name);
			holder.imgHistoryFlag = (ImageView) convertView
					.findViewById(R.id.img_history_flag);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);

			return holder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int i) {

			LocalEpisode episode = getItem(i);

			// Empty names show as blank, so a recycled row does not keep the text it showed before.
			if (!TextUtils.isEmpty(episode.name)) {
				holder.mName.setText(episode.name);
			} else {
				holder.mName.setText("");
			}
			if (!TextUtils.isEmpty(episode.siteName)) {
				holder.siteName.setText(episode.siteName);
			} else {
				holder.siteName.setText("");
			}
			// The history flag shows only outside edit mode and only on episodes whose hTimestamp
			// equals the comic's last read time; with last read time T, the row stamped T shows it
			// and every other row hides it.
			holder.imgHistoryFlag.setVisibility(isEditMode //
					|| TextUtils.isEmpty(mLastReadTime) //
					|| !mLastReadTime.equals(episode.hTimestamp) ? View.GONE
					: View.VISIBLE);
			// This flag is visible when the episode has no history timestamp at all.
			holder.imgReadFlag
					.setVisibility(TextUtils.isEmpty(episode.hTimestamp) ? View.VISIBLE
							: View.GONE);
			holder.mCover.setImageBitmap(FileUtil.decodeFileToBitmap(
					episode.coverPath, mCoverWidth, mCoverHeight));

			// The tag carries the episode id to the listener, because this checkbox view is reused
			// for other rows.
			holder.checkBox.setTag(episode.id);
			// The listener is replaced on each bind, so it writes to the id of the row that is
			// currently bound.
			holder.checkBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							mSelcetedEpIds.put((Integer) buttonView.getTag(),
									isChecked);
							refreshButtons();
						}
					});
			// In edit mode the checked state comes from the map; outside edit mode the box is
			// cleared and hidden.
			if (isEditMode) {
				Boolean isSelceted = mSelcetedEpIds.get(episode.id);
				holder.checkBox.setChecked(isSelceted != null && isSelceted);
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}
			// 如果设置了回调，则设置点击事件
			if (mOnItemClickLitener != null) {
				// Position i is captured at bind time and passed to onItemClick.
				holder.itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mOnItemClickLitener.onItemClick(null, holder.itemView,
								i, getItemId(i));
					}
				});
			}
		}
	}

	/**
	 * Its views are looked up once in onCreateViewHolder and filled on each onBindViewHolder.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private ImageView mCover;
		private ImageView imgReadFlag;
		private TextView mName;
		private TextView siteName;
		private ImageView imgHistoryFlag;
		public CheckBox checkBox;

		public ViewHolder(View view) {
			super(view);
		}

	}

}
