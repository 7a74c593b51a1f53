/*
 * Shows the reading history in a list with pinned headers and three groups: today, yesterday and
 * earlier. From that list the user can reopen a comic, view its details or delete records.
 * onCreateView builds the group labels and the adapter. Each onResumeFragment expands every group,
 * listens for the history-changed broadcast, puts a delete-all button in the title bar and calls
 * refreshList. refreshList loads the records for each time window and shows either the list or a
 * placeholder tip. Deletions run on AsyncTasks, and when one succeeds it posts a refresh message
 * to the Handler.
 */
package net.nornevo.reader.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.nornevo.reader.R;
import net.nornevo.reader.bookshelf.HistoryAdapter;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.ViewHistoryBook;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.PinnedHeaderExpandableListView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

@SuppressLint("InflateParams")
public class ReadHistoryFragment extends MainFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, PinnedHeaderExpandableListView.OnHeaderUpdateListener {

    private final static String TAG = ReadHistoryFragment.class.getName();

    /**
     * Set in onAttach by casting the host, so the host activity must be a MainActivity. It is used
     * to drive the title bar's right-hand button.
     */
    private MainActivity mActivity;
    private PinnedHeaderExpandableListView mExpandableListView;
    private HistoryAdapter mListAdapter;
    /**
     * Three localized labels, one per time window, in the same order as the sublists of
     * mChildList.
     */
    private ArrayList<String> mGroupList;
    /**
     * One sublist per group: today, yesterday, earlier. refreshList clears and refills this outer
     * list in place, then notifies the adapter that was built from it.
     */
    private ArrayList<ArrayList<HistoryComic>> mChildList;
    private PageTipView mPageTipView;
    /**
     * The Handler's message code for a list reload.
     */
    private static final int MESSAGE_REFRESH_LIST = 0;

    /**
     * Reloads the list whenever the history-changed broadcast arrives. It is only registered
     * between onResumeFragment and onPauseFragment.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * Long-pressing a comic row opens a popup with detail and delete actions. The method returns
     * true even for group rows, so a long press is always consumed.
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            boolean ret = true;
            int itemType = ExpandableListView.getPackedPositionType(id);
            if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // The flat adapter position is converted back into a group index and a child
                // index, which the adapter needs to find the record.
                long packedPos = ((ExpandableListView) parent)
                        .getExpandableListPosition(position);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                final HistoryComic item = (HistoryComic) mListAdapter.getChild(groupPosition,
                        childPosition);
                // With no record at that position, the long press is left unconsumed.
                if (item == null) {
                    return false;
                }
                ComicDialog.showBookshelfPop(getActivity(), item,
                        new ComicDialog.BookshelfPopListener() {

                            @Override
                            public void onDetailClick() {
                                openComicDetail(item.id);
                            }

                            @Override
                            public void onDeleteClick() {
                                // The record is deleted off the main thread, and the list reloads
                                // only if the delete reports success.
                                new DeleteSingleHistory(item).execute();
                            }
                        });
            }
            return ret;
        }
    };

    /**
     * The delete tasks send MESSAGE_REFRESH_LIST here from onPostExecute, so the reload runs on
     * the main thread in a later message-loop turn. Other message codes are ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_REFRESH_LIST) {
                refreshList();
            }
        }

    };

    // 删除命令按钮的点击处理
    private class DeleteAllHistory extends AsyncTask<Void, Void, Boolean> {

        /**
         * Wipes the whole history table. Only an SQLException counts as failure, and then no
         * refresh is sent.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TableHistoryBook.clean(getActivity());
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
            }
        }
    }

    /**
     * Deletes every history record for one comic id.
     */
    private class DeleteSingleHistory extends AsyncTask<Void, Void, Boolean> {

        HistoryComic comic;

        DeleteSingleHistory(HistoryComic historyRecordEntry) {
            comic = historyRecordEntry;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false for a null comic or for any exception, so in either case the list is not
            // reloaded.
            boolean ret = false;
            try {
                if (comic == null) {
                    ret = false;
                } else {
                    ret = TableHistoryBook.deleteByComicId(getActivity(), comic.id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A ClassCastException is thrown here if the fragment is attached to any other activity
        // type.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_history, container, false);
        initView(view);
        return view;
    }

    /**
     * structureList must run before the adapter is created, because the adapter takes mGroupList
     * and mChildList as its data.
     */
    private void initView(View parentView) {
        structureList();
        mExpandableListView = (PinnedHeaderExpandableListView) parentView
                .findViewById(R.id.history_record_list);
        mExpandableListView
                .setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // The adapter's mScrolling flag is true while the list is dragged or
                        // flung. When the list settles, the flag is cleared and a redraw is forced
                        // so rows can refresh in the idle state.
                        if (mListAdapter != null) {
                            switch (scrollState) {
                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                                    mListAdapter.mScrolling = false;
                                    mListAdapter.notifyDataSetChanged();
                                    break;
                                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                    mListAdapter.mScrolling = true;
                                    break;
                                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                    mListAdapter.mScrolling = true;
                                    break;
                                default:
                                    mListAdapter.mScrolling = false;
                                    mListAdapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
                    }
                });
        mListAdapter = new HistoryAdapter(getActivity(), mGroupList, mChildList);
        mExpandableListView.setAdapter(mListAdapter);
        mExpandableListView.setOnHeaderUpdateListener(this);
        mExpandableListView.setOnChildClickListener(this);
        mExpandableListView.setOnGroupClickListener(this);
        mExpandableListView.setOnItemLongClickListener(mItemLongClickListener);
        // The tip view takes the list's place when no history exists.
        mPageTipView = (PageTipView) parentView.findViewById(R.id.page_tip_view);

    }

    /**
     * Starts with three labels and three references to one shared empty list, so the adapter has a
     * group for each window before the first refreshList replaces them.
     */
    private void structureList() {
        mGroupList = new ArrayList<String>();
        mGroupList.add(getString(R.string.history_list_group1));
        mGroupList.add(getString(R.string.history_list_group2));
        mGroupList.add(getString(R.string.history_list_group3));

        mChildList = new ArrayList<ArrayList<HistoryComic>>();
        ArrayList<HistoryComic> child = new ArrayList<HistoryComic>();
        mChildList.add(child);
        mChildList.add(child);
        mChildList.add(child);

    }

    /**
     * Undoes the registration made in onResumeFragment. Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so pause must follow a
     * resume.
     */
    @Override
    public void onPauseFragment() {
        Log.i(TAG, "onPauseFragment");
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResumeFragment() {
        Log.i(TAG, "onResumeFragment");
        // Every group is opened on each resume, so groups collapsed earlier reappear expanded.
        if (mListAdapter != null && mListAdapter.getGroupCount() > 0) {
            for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                mExpandableListView.expandGroup(i);
            }
        }
        getActivity().registerReceiver(mReceiver,
                new IntentFilter("net.nornevo.reader.ACTION_HISTORY_CHANGED"));
        getActivity().setTitle(getString(R.string.slide_menu_history));
        // The title-bar delete button asks for confirmation first. Confirming clears every history
        // record, not only the visible groups.
        mActivity.setRightBtn(R.drawable.btn_title_right_delete_selector,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ComicDialog.showOperationDialog(getActivity(),
                                getString(R.string.bookshelf_dialog_content),
                                new ComicDialog.CommDialogListener() {

                                    @Override
                                    public void onConfirmClick() {
                                        new DeleteAllHistory().execute();
                                    }

                                    @Override
                                    public void onCancelClick() {
                                    }
                                });
                    }
                });
        // Reloads last, after the receiver and the button are set up, so refreshList can enable or
        // disable that button.
        refreshList();
    }

    /**
     * Builds an OnlineComic that carries only the id, and passes it to the detail screen under the
     * "onlineComic" key.
     */
    public void openComicDetail(String comicId) {
        OnlineComic onlineComic = new OnlineComic();
        onlineComic.id = comicId;
        Intent intent = new Intent(getActivity(), NetBookInfoActivity.class);
        intent.putExtra("onlineComic", onlineComic);
        startActivity(intent);
    }

    public void openReader(HistoryComic item) {
        // Instead of the clicked row, the newest stored record for the comic is used, so the
        // reader resumes at its latest episode and page. If there is no such record, nothing
        // happens.
        HistoryComic hri = TableHistoryBook.queryNewestByComicId(getActivity(), item.id);
        if (hri != null) {
            Intent intent = new Intent(getActivity(), Reader.class);
            Episode episode = new Episode();
            episode.path = hri.source;
            episode.id = hri.episodeId;
            episode.name = hri.episodeName;
            episode.pageIndex = hri.pageIndex;
            episode.comicId = hri.id;
            episode.resId = hri.resId;
            intent.putExtra("episode", episode);
            startActivity(intent);
        }
    }

    /**
     * 刷新阅读历史记录
     */
    private void refreshList() {
        int deadline = ComicSettings.getInstance(getActivity()).getHistoryDeadline();
        // Today runs from getDayStartTime(0) to now, yesterday from getDayStartTime(-1) to
        // getDayStartTime(0), and earlier from getDayStartTime(-deadline) to getDayStartTime(-1). With a
        // deadline of 7, the earlier group covers offsets -7 to -1.
        ArrayList<HistoryComic> todayList = ViewHistoryBook.getHistoryRecordByTime(
                getActivity(), ComicUtil.getDayStartTime(0),
                ComicUtil.getCurrentTime());
        ArrayList<HistoryComic> yesterdayList = ViewHistoryBook.getHistoryRecordByTime(
                getActivity(), ComicUtil.getDayStartTime(-1),
                ComicUtil.getDayStartTime(0));
        ArrayList<HistoryComic> earlirList = ViewHistoryBook.getHistoryRecordByTime(
                getActivity(), ComicUtil.getDayStartTime(-deadline),
                ComicUtil.getDayStartTime(-1));

        // 无历史记录时设置page提示
        if ((todayList == null && yesterdayList == null && earlirList == null)
                || (todayList != null && yesterdayList != null && earlirList != null
                        && todayList.size() == 0 && yesterdayList.size() == 0 && earlirList
                            .size() == 0)) {
            mExpandableListView.setVisibility(View.GONE);
            mPageTipView.setVisibility(View.VISIBLE);
            mActivity.setRightBtnClickable(false);
        }
        else {
            // The outer list is refilled in place, in group order, so group index 0 is today, 1 is
            // yesterday and 2 is earlier, matching mGroupList.
            mChildList.clear();
            mChildList.add(todayList);
            mChildList.add(yesterdayList);
            mChildList.add(earlirList);
            mListAdapter.notifyDataSetChanged();
            mExpandableListView.setVisibility(View.VISIBLE);
            mPageTipView.setVisibility(View.GONE);
            mActivity.setRightBtnClickable(true);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
            long id) {
        // Toggles the group without animation and returns true, so the list's own group-click
        // handling does not toggle it a second time.
        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        }
        else {
            parent.expandGroup(groupPosition, false);
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        if (mListAdapter != null) {
            HistoryComic item = (HistoryComic) mListAdapter.getChild(groupPosition,
                    childPosition);
            if (item != null) {
                // Because && binds tighter than ||, this condition reads as: ONLINE, or DOWN with
                // no usable file. Such comics open the detail screen. A DOWN comic whose file
                // still exists falls through to the local branch below.
                if (SourceType.ONLINE == item.sourceType // 网络漫画
                        || SourceType.DOWN == item.sourceType // 下载的漫画，已经删除了文件时也按照联机去处理
                        && (TextUtils.isEmpty(item.source) || !new File(item.source)
                                .exists())) {
                    openComicDetail(item.id);
                }
                else {
                    // 上传的为PDF文件，找不到PDF文件则弹出提示
                    if (SourceType.UPLOAD == item.sourceType) {
                        // An uploaded file that is missing cannot be fetched again, so the user
                        // only gets a toast.
                        if (TextUtils.isEmpty(item.source)
                                || !new File(item.source).exists()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.history_no_file), Toast.LENGTH_LONG)
                                    .show();
                        }
                        else {
                            openReader(item);
                        }
                    }
                    else { // 本地为压缩包
                        // Other local comics with a missing file fall back to the detail screen.
                        // If the file exists, they open in the reader.
                        if (TextUtils.isEmpty(item.source)
                                || !new File(item.source).exists()) {
                            openComicDetail(item.id);
                        }
                        else {
                            openReader(item);
                        }
                    }
                }
            }
        }
        // The click is never reported as handled, whichever branch ran.
        return false;
    }

    @Override
    public View getPinnedHeader() {
        // The header is inflated without a parent, so the root's layout params are dropped.
        // Explicit full-width, wrap-height params are set in their place.
        View headerView = getActivity().getLayoutInflater().inflate(
                R.layout.item_history_list_group, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        return headerView;
    }

    /**
     * The pinned header copies the label of the first visible group. Its arrow shows whether that
     * group is expanded or collapsed.
     */
    @Override
    public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
        TextView textView = (TextView) headerView.findViewById(R.id.group);
        ImageView expandImage = (ImageView) headerView.findViewById(R.id.history_image);
        if (mListAdapter != null) {
            String firstVisibleGroup = (String) mListAdapter.getGroup(firstVisibleGroupPos);
            textView.setText(firstVisibleGroup);
        }
        if (mExpandableListView != null) {
            if (mExpandableListView.isGroupExpanded(firstVisibleGroupPos)) {
                expandImage.setImageResource(R.drawable.history_expand);
            }
            else {
                expandImage.setImageResource(R.drawable.history_pack_up);
            }
        }

    }

    /**
     * Returns false on every call, so this fragment handles no back press itself.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

}
