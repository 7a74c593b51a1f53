/*
 * Lists the unfinished downloads of one comic, passed as the "comic" intent extra, and lets the
 * user start, pause or delete them one at a time or in bulk. The list is reloaded from the
 * download task table by a Handler message, which is posted on create, on every download-change
 * broadcast and after selection changes; when nothing is left, the screen closes itself. Edit
 * mode, toggled by the title's right button, swaps each row's status for a checkbox and shows a
 * bottom bar. The selection is a map keyed by episode id, shared by the click handlers, the
 * adapter and the tasks. Table changes run in AsyncTasks that drop the affected ids from the
 * selection and then leave edit mode.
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
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.db.TableAntiOrder;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.LineProgressBar;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.CommDialogListener;
import net.nornevo.reader.utils.ComicDialog.ExtraFeeListener;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

/**
 * 章节下载
 */
public class DownloadEpListActivity extends BaseActivity implements OnItemClickListener, OnClickListener {

	/**
	 * The only message the handler reacts to; every list reload goes through it, so reloads run on
	 * the main thread in queue order.
	 */
	private static final int MSG_REFRESH_LIST = 0;

	private MyComic mComic;

	private TitleFragment mTitleFragment;
	private View mLytEdit;
	private ImageTextView btnStart, btnPause;
	private ImageTextView btnSelectAll, btnDelete, btnReSelect;
	private ListView mListView;
	private DownloadAdapter mListAdapter;

	private List<DownloadEpisode> mEpisodes = new ArrayList<DownloadEpisode>();

	/**
	 * Selection state keyed by episode id. Bulk actions use the keys whose value is true, and
	 * refreshButtons compares its size with the episode count, so an id stored as false still
	 * counts as an entry.
	 */
	@SuppressLint("UseSparseArrays")
	private SparseBooleanArray mSelcetedEpIds = new SparseBooleanArray();

	/**
	 * Decides whether row clicks toggle selection or start and pause downloads, and whether rows
	 * show checkboxes or status.
	 */
	private boolean isEditMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen only works with a comic that has a non-empty id; without one it shows a toast
		// and finishes.
		mComic = (MyComic) getIntent().getSerializableExtra("comic");
		if (mComic != null && !TextUtils.isEmpty(mComic.id)) {
			setContentView(R.layout.activity_download_eplist);

			initViews();
			initTitle();
			// The first load is posted rather than called directly, so it runs after onCreate
			// returns, when the views and title fragment are set up.
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		} else {
			showLongToast(R.string.download_error_intent_data);
			finish();
		}
		// Registered on both branches, so the unregister in onDestroy always has a matching
		// registration.
		registerReceiver(mReceiver, new IntentFilter("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
		needSwipeFinish();
	}

	/**
	 * Any download-change broadcast just queues a full reload, so progress and status shown come
	 * from the table, not from the broadcast.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	};

	private void initViews() {
		mLytEdit = findViewById(R.id.lyt_edit);
		btnStart = (ImageTextView) findViewById(R.id.btn_start);
		btnPause = (ImageTextView) findViewById(R.id.btn_pause);
		btnSelectAll = (ImageTextView) findViewById(R.id.btn_select_all);
		btnDelete = (ImageTextView) findViewById(R.id.btn_delete);
		btnReSelect = (ImageTextView) findViewById(R.id.btn_re_select);
		btnStart.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnReSelect.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListAdapter = new DownloadAdapter(this, mEpisodes);
		mListView.setAdapter(mListAdapter);
	}

	private void initTitle() {
		FragmentManager fm = getSupportFragmentManager();
		mTitleFragment = (TitleFragment) fm.findFragmentById(R.id.fragment_title);
		mTitleFragment.setRightBtn(R.drawable.btn_title_right_edit_selector, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditMode) {
					quitEditMode();
				} else {
					enterEditMode();
				}
			}
		});
		// The title is the comic's name, which is why initTitle must run after mComic is checked.
		mTitleFragment.setTitle(mComic.name);
	}

	@Override
	public void onClick(View v) {
		if (btnStart == v) {
			// The list is built now and captured by the dialog callback, so later selection
			// changes don't alter what gets started.
			final List<Integer> epIds = getSelectedEpIds();
			if (epIds.size() > 0) {
				// The download starts only through onContinueClick; suspend and cancel do nothing.
				ComicUtil.checkNetToDownload(this, new ExtraFeeListener() {

					@Override
					public void onSuspendClick() {
					}

					@Override
					public void onContinueClick() {
						new StartDownloadTask(epIds).execute();
					}

					@Override
					public void onCancelClick() {
					}
				}, false);
			} else {
				showLongToast(R.string.download_start_no_select);
			}

		} else if (btnPause == v) {
			List<Integer> epIds = getSelectedEpIds();
			if (epIds.size() > 0) {
				new PauseDownloadTask(epIds).execute();
			} else {
				showLongToast(R.string.download_suspend_no_select);
			}
		} else if (btnSelectAll == v) {
			// Select all rebuilds the map with every shown episode set to true, so refreshButtons
			// then sees equal sizes and all values true.
			mSelcetedEpIds.clear();
			for (DownloadEpisode episode : mEpisodes) {
				mSelcetedEpIds.put(episode.id, true);
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
			refreshButtons();
		} else if (btnReSelect == v) {
			// Every entry is kept but set to false, which keeps the map the same size as the list
			// while clearing the selection.
			mSelcetedEpIds.clear();
			for (DownloadEpisode episode : mEpisodes) {
				mSelcetedEpIds.put(episode.id, false);
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
			refreshButtons();
		} else if (btnDelete == v) {
			final List<Integer> epIds = getSelectedEpIds();
			if (epIds.size() > 0) {
				deleteDialog(epIds);
			} else {
				showLongToast(R.string.download_delete_no_select);
			}
			// This reload happens at once, before the user answers the confirmation dialog; the
			// deletion itself reloads later through quitEditMode.
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	}

	/**
	 * SparseBooleanArray keeps its keys sorted, so the ids come out in ascending order, not list
	 * order.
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
	 * Shows "reselect" only when every episode is selected, else "select all". Example: with 3
	 * episodes and {1:true, 2:true}, the sizes 2 and 3 differ, so "select all" shows; with
	 * {1:true, 2:true, 3:false}, the third value stops the loop.
	 */
	private void refreshButtons() {
		boolean isAllSelected = true;
		if (mSelcetedEpIds.size() == mEpisodes.size()) {
			for (int i = 0; i < mSelcetedEpIds.size(); i++) {
				if (!mSelcetedEpIds.valueAt(i)) {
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

	/** 删除确认弹出框 */
	private void deleteDialog(final List<Integer> epIds) {
		// Only confirming runs the delete task; cancelling leaves the selection and files
		// untouched.
		ComicDialog.showOperationDialog(DownloadEpListActivity.this, getString(R.string.bookshelf_dialog_content),
				new CommDialogListener() {

					@Override
					public void onConfirmClick() {
						if (epIds != null && epIds.size() > 0) {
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
	}

	private void enterEditMode() {
		isEditMode = true;
		// The left title button is hidden while editing and shown again in quitEditMode, both
		// keyed off isEditMode.
		mTitleFragment.showLeftBtn(!isEditMode);
		mTitleFragment.setRightImageResource(R.drawable.btn_title_right_back_selector);
		mLytEdit.setVisibility(View.VISIBLE);
		mListView.setOnItemLongClickListener(null);

		// Edit mode always starts with nothing selected but with an entry for every episode, which
		// the size check in refreshButtons relies on.
		mSelcetedEpIds.clear();
		for (DownloadEpisode episode : mEpisodes) {
			mSelcetedEpIds.put(episode.id, false);
		}
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		refreshButtons();
	}

	private void quitEditMode() {
		isEditMode = false;
		mTitleFragment.showLeftBtn(!isEditMode);
		mTitleFragment.setRightImageResource(R.drawable.btn_title_right_edit_selector);
		mLytEdit.setVisibility(View.GONE);
		// The reload makes the adapter redraw rows with status instead of checkboxes; every task's
		// onPostExecute ends here, so this is also how lists refresh after start, pause or delete.
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DownloadEpisode item = (DownloadEpisode) parent.getAdapter().getItem(position);
		if (item != null) {
			if (isEditMode) {
				// Toggles the row's selection; an id with no entry reads as false, so its first
				// click selects it.
				Boolean value = mSelcetedEpIds.get(item.id);
				if (value == null) {
					value = false;
				}
				mSelcetedEpIds.put(item.id, !value);
				mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
				refreshButtons();
			} else {
				// Outside edit mode a click acts on the single episode: waiting or downloading
				// pauses it, any other status starts it after the network check.
				if (DownloadStatus.WAIT == item.downStatus || DownloadStatus.DOWNING == item.downStatus) {
					new PauseDownloadTask(item.id).execute();
				} else {
					ComicUtil.checkNetToDownload(this, new ExtraFeeListener() {

						@Override
						public void onSuspendClick() {
						}

						@Override
						public void onContinueClick() {
							new StartDownloadTask(item.id).execute();
						}

						@Override
						public void onCancelClick() {
						}
					}, false);
				}
			}
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				refreshList();
				break;
			}
		};

		// Reads one unfinished episode first only to learn its comic and resource ids, which pick
		// the reading order for the full query. When none is found, the list stays null and the
		// empty branch runs.
		private synchronized void refreshList() {
			List<DownloadEpisode> list = null;
			DownloadEpisode e = TableTaskDownload.findUnFinishedEpisode(DownloadEpListActivity.this, mComic.id);
			if (e != null) {
				boolean isReverse = TableAntiOrder.isReverse(getApplicationContext(), e.comicId, e.resId);
				list = TableTaskDownload.findUnFinishedEpisodes(DownloadEpListActivity.this, mComic.id, isReverse);
			}
			// The list is cleared and the adapter notified before refilling, so the view never
			// shows stale rows, even when the new list is empty.
			mEpisodes.clear();
			mListAdapter.notifyDataSetChanged();
			if (list != null && list.size() != 0) {
				mEpisodes.addAll(list);
				mListAdapter.notifyDataSetChanged();
				mListView.setVisibility(View.VISIBLE);
				mTitleFragment.setRightBtnClickable(true);
			} else {
				mListView.setVisibility(View.GONE);
				if (isEditMode) {
					quitEditMode();
				}
				mTitleFragment.setRightBtnClickable(false);
				// With no unfinished downloads left, the screen closes, for example after the last
				// episode is deleted or finishes.
				finish();
			}
		};
	};

	/**
	 * Pauses the given episodes in the task table off the main thread, then removes them from the
	 * selection. The int constructor wraps a single row click.
	 */
	private class PauseDownloadTask extends AsyncTask<Void, Void, Boolean> {
		private List<Integer> epIds;

		public PauseDownloadTask(List<Integer> epIds) {
			this.epIds = epIds;
		}

		public PauseDownloadTask(int epId) {
			this.epIds = new ArrayList<Integer>();
			this.epIds.add(epId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TableTaskDownload.pauseEpisodes(DownloadEpListActivity.this, epIds);
			for (Integer epId : epIds) {
				mSelcetedEpIds.delete(epId);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			quitEditMode();
		}
	}

	/**
	 * Like the pause task, but after the table update it broadcasts ACTION_ADD_DOWNLOAD so that
	 * whatever performs downloads picks up the new work.
	 */
	private class StartDownloadTask extends AsyncTask<Void, Void, Boolean> {
		private List<Integer> epIds;

		public StartDownloadTask(List<Integer> epIds) {
			this.epIds = epIds;
		}

		public StartDownloadTask(int epId) {
			this.epIds = new ArrayList<Integer>();
			this.epIds.add(epId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TableTaskDownload.startEpisodes(DownloadEpListActivity.this, epIds);
			for (Integer epId : epIds) {
				mSelcetedEpIds.delete(epId);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Intent intent = new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD");
			sendBroadcast(intent);
			quitEditMode();
		}
	}

	/**
	 * Removes the task rows, then deletes each episode's source file or folder if the path is
	 * non-empty and exists; ids are dropped from the selection whether or not a file was found.
	 */
	private class DeleteDownloadTask extends AsyncTask<Void, Void, Boolean> {
		private List<Integer> epIds;

		public DeleteDownloadTask(List<Integer> epIds) {
			this.epIds = epIds;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (epIds != null) {
				TableTaskDownload.deleteByEpIds(DownloadEpListActivity.this, epIds);
				for (Integer epId : epIds) {
					String path = TableResEpisode.getSourceById(DownloadEpListActivity.this, epId);
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file.exists()) {
							FileUtil.delete(file);
						}
					}
					mSelcetedEpIds.delete(epId);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			quitEditMode();
		}
	}

	/**
	 * Back leaves edit mode first; only a second press leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isEditMode) {
			quitEditMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rows are bound straight from mEpisodes, which refreshList fills; with layout id 0, getView
	 * must inflate rows itself.
	 */
	private class DownloadAdapter extends ArrayAdapter<DownloadEpisode> {

		public DownloadAdapter(Context context, List<DownloadEpisode> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder from the tag, avoiding repeated findViewById
			// calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_download_detail, parent, false);
				holder.lblEpName = (TextView) convertView.findViewById(R.id.lbl_comic_name);
				holder.progressBar = (LineProgressBar) convertView.findViewById(R.id.line_progress);
				holder.lblPercent = (TextView) convertView.findViewById(R.id.lbl_percent);
				holder.imgDownStatus = (ImageView) convertView.findViewById(R.id.img_status);
				holder.lblDownStatus = (TextView) convertView.findViewById(R.id.lbl_status);
				holder.lytStatus = convertView.findViewById(R.id.lyt_status);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.lytCheckBox = convertView.findViewById(R.id.lyt_more_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DownloadEpisode item = getItem(position);
			holder.lblEpName.setText(item.name);
			// Integer maths truncates before clamping: donePage 7 of pageCount 20 gives 700 / 20 =
			// 35, and 199 of 200 gives 99, so only a fully done page count shows 100.
			int percent = 100 * item.donePage / item.pageCount;
			if (percent < 0) {
				percent = 0;
			} else if (percent > 100) {
				percent = 100;
			}
			holder.progressBar.setProgressNotInUiThread(percent);
			holder.lblPercent.setText(percent + "%");

			// Any status other than downloading, stopped or waiting gets the refresh icon and
			// text.
			if (DownloadStatus.DOWNING == item.downStatus) {
				holder.imgDownStatus.setImageResource(R.drawable.frag_down_downing);
				holder.lblDownStatus.setText(R.string.down_status_downing);
			} else if (DownloadStatus.STOP == item.downStatus) {
				holder.imgDownStatus.setImageResource(R.drawable.frag_down_stop_detail);
				holder.lblDownStatus.setText(R.string.down_status_pause);
			} else if (DownloadStatus.WAIT == item.downStatus) {
				holder.imgDownStatus.setImageResource(R.drawable.frag_down_wait);
				holder.lblDownStatus.setText(R.string.down_status_wait);
			} else {
				holder.imgDownStatus.setImageResource(R.drawable.frag_down_refresh);
				holder.lblDownStatus.setText(R.string.down_status_refresh);
			}

			// The tag carries the episode id, so the listener updates the right id even when a
			// recycled view is rebound to another row.
			holder.checkBox.setTag(item.id);
			holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSelcetedEpIds.put((Integer) buttonView.getTag(), isChecked);
					refreshButtons();
				}
			});
			if (isEditMode) {
				Boolean isSelceted = mSelcetedEpIds.get(item.id);
				// Only edit mode reflects stored selection; outside it every box is unchecked and
				// hidden.
				holder.checkBox.setChecked(isSelceted == null ? false : isSelceted);
				holder.lytCheckBox.setVisibility(View.VISIBLE);
				holder.lytStatus.setVisibility(View.GONE);
			} else {
				holder.checkBox.setChecked(false);
				holder.lytCheckBox.setVisibility(View.GONE);
				holder.lytStatus.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Holds the child views of one inflated row, stored as that row's tag.
		 */
		public class ViewHolder {
			public TextView lblEpName;
			public ImageView imgDownStatus;
			public LineProgressBar progressBar;
			public TextView lblPercent;
			public TextView lblDownStatus;
			public View lytStatus;
			public View lytCheckBox;
			public CheckBox checkBox;
		}
	}
}
