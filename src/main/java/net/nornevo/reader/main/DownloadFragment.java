/*
 * Lists the comics that still have unfinished downloads and lets the user start, pause or delete
 * those downloads for selected comics while in an edit mode. getDownloadList builds the rows from
 * the download task table and the comic metadata table. Each rebuild of the list goes through
 * MSG_REFRESH_LIST on mHandler, which is posted on resume, on the ACTION_DOWNLOAD_CHANGED
 * broadcast, after selection changes and after the background tasks finish. Selection lives in
 * mSelcetedComicIds, keyed by comic id, and is shared by the click handlers, the row checkboxes,
 * refreshButtons and the AsyncTasks. onAttach must run before the other callbacks because they use
 * mActivity, which must be a MainActivity.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.nornevo.reader.R;
import net.nornevo.reader.bookshelf.DownloadEpListActivity;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.download.DownloadService;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.LineProgressBar;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.BookshelfPopListener;
import net.nornevo.reader.utils.ComicDialog.CommDialogListener;
import net.nornevo.reader.utils.ComicDialog.ExtraFeeListener;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;

public class DownloadFragment extends MainFragment implements OnItemClickListener, OnItemLongClickListener, OnClickListener {
    
    private final static String TAG = DownloadFragment.class.getName(); 
    
    /**
     * The only message mHandler acts on; any other what value is ignored.
     */
    private static final int MSG_REFRESH_LIST = 0;
    
    private ImageTextView btnStart;
    
    private ImageTextView btnPause;
    
    private ImageTextView btnSelectAll;
    
    private ImageTextView btnDelete;
    
    private ImageTextView btnReSelect;
    
    private View mLytEdit;
    
    private PageTipView mPageTipView;
    
    private RecyclerView mRecyclerView;
    
    private RecyclerAdapter mListAdapter;
    
    /**
     * The adapter holds this same list instance, so refreshList changes it in place with clear and
     * addAll rather than assigning a new list.
     */
    private List<MyComic> mMyComics = new ArrayList<MyComic>();
    
    /**
     * Maps comic id to checked state; entries set to false are kept, and only TRUE values count as
     * selected. enterEditMode seeds an entry for every shown comic so refreshButtons can compare
     * sizes.
     */
    private Map<String, Boolean> mSelcetedComicIds = new HashMap<String, Boolean>();
    
    private MainActivity mActivity;
    
    /**
     * Decides whether rows show checkboxes, whether a tap toggles selection or opens the episode
     * list, and whether back is consumed.
     */
    private boolean isEditMode  = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * refreshList and its view updates run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_REFRESH_LIST) {
                refreshList();
            }
        }
        
        // Queries the database synchronously, then swaps the contents of mMyComics and toggles
        // between the list and the empty-page tip. The same branch also enables or disables the
        // title bar's right (edit) button.
        private synchronized void refreshList() {
            List<MyComic> list = getDownloadList(getActivity());
            mMyComics.clear();
            mListAdapter.notifyDataSetChanged();
            // getDownloadList returns null when nothing is unfinished, so both null and an empty
            // list mean there is nothing to show.
            if(list != null && list.size() != 0) {
                mMyComics.addAll(list);
                mListAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.VISIBLE);
                mPageTipView.setVisibility(View.GONE);
                mActivity.setRightBtnClickable(true);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mPageTipView.setVisibility(View.VISIBLE);
                // quitEditMode posts another MSG_REFRESH_LIST. That second pass finds the list
                // still empty with isEditMode false, so it stops there.
                if(isEditMode) {
                    quitEditMode();
                }
                mActivity.setRightBtnClickable(false);
            }
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a MainActivity.
        mActivity = (MainActivity) activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        initViews(view);
        return view;
    }
    
    private void initViews(View view) {
        mLytEdit = view.findViewById(R.id.lyt_edit);
        btnStart = (ImageTextView) view.findViewById(R.id.btn_start);
        btnPause = (ImageTextView) view.findViewById(R.id.btn_pause);
        btnSelectAll = (ImageTextView) view.findViewById(R.id.btn_select_all);
        btnDelete = (ImageTextView) view.findViewById(R.id.btn_delete);
        btnReSelect = (ImageTextView) view.findViewById(R.id.btn_re_select);
        btnStart.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnSelectAll.setOnClickListener(this);
        btnReSelect.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        
        mPageTipView = (PageTipView) view.findViewById(R.id.page_tip_view);
        
        mRecyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the fragment's own list, and the fragment is its click and long-click
        // listener. The adapter calls these with a null parent.
        mListAdapter = new RecyclerAdapter(getActivity(), mMyComics);
        mRecyclerView.setAdapter(mListAdapter);
        mListAdapter.setOnItemClickLitener(this);
        mListAdapter.setOnItemLongClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // The ids are captured before the network check. The task only starts if the user chooses
        // continue; suspend and cancel do nothing.
        if(btnStart == v) {
            final List<String> comicIds = getSelectedComicIds();
            if(comicIds.size() > 0) {
                ComicUtil.checkNetToDownload(getActivity(), new ExtraFeeListener(){
                    @Override
                    public void onSuspendClick() {
                    }
                    @Override
                    public void onContinueClick() {
                        new StartDownloadTask(comicIds).execute();
                    }
                    @Override
                    public void onCancelClick() {
                    }
                }, false);
            } else {
                Toast.makeText(getActivity(), getString(R.string.download_start_no_select), Toast.LENGTH_SHORT).show();
            }
        } else if(btnPause == v) {
            List<String> comicIds = getSelectedComicIds();
            if(comicIds.size() > 0) {
                new PauseDownloadTask(comicIds).execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.download_suspend_no_select), Toast.LENGTH_SHORT).show();
            }
        } else if(btnSelectAll == v) {
            // Select all overwrites an entry with true for each current comic. The refresh rebinds
            // the checkboxes, and refreshButtons swaps this button for the reselect one.
            mSelcetedComicIds.clear();
            for(MyComic comic : mMyComics) {
                mSelcetedComicIds.put(comic.id, true);
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            refreshButtons();
        } else if(btnReSelect == v) {
            // Reselect clears every entry back to false, which deselects all rows without leaving
            // edit mode.
            mSelcetedComicIds.clear();
            for(MyComic comic : mMyComics) {
                mSelcetedComicIds.put(comic.id, false);
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            refreshButtons();
        } else if(btnDelete == v) {
            List<String> comicIds = getSelectedComicIds();
            if(comicIds.size() > 0) {
                // The dialog is asynchronous, so the refresh below runs before any deletion.
                // DeleteDownloadTask posts its own refresh when it finishes.
                deleteDialog(comicIds);
            } else {
                Toast.makeText(getActivity(), getString(R.string.download_delete_no_select), Toast.LENGTH_SHORT).show();
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            // This check runs before the queued refresh is handled, so it reflects the list as
            // currently held.
            if(mListAdapter.getItemCount() == 0 || mMyComics.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mPageTipView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Returns the ids whose value is TRUE and skips null values and empty keys; for {a:true,
     * b:false, "":true} the result is [a]. The order follows HashMap iteration and is unspecified.
     */
    private List<String> getSelectedComicIds() {
        Iterator<Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator(); 
        List<String> ret = new ArrayList<String>();
        while (iter.hasNext()) { 
            Map.Entry<String, Boolean> entry = iter.next(); 
            Boolean val = entry.getValue();
            String key = entry.getKey();
            if(val != null && val && !TextUtils.isEmpty(key)) {
                ret.add(key);             
            }
        }
        return ret;
    }
    
    /**
     * All rows count as selected only when the map has exactly one entry per shown comic and every
     * value is TRUE. With 3 comics and 3 true entries, reselect is shown; if a task removed one
     * id, the map has 2 entries and select all is shown again. With no comics and an empty map,
     * the sizes match at 0 and reselect is shown.
     */
    private void refreshButtons() {
        boolean isAllSelected = true;
        if(mSelcetedComicIds.size() == mMyComics.size()) {
            Iterator<Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator(); 
            while (iter.hasNext()) { 
                Map.Entry<String, Boolean> entry = iter.next(); 
                Boolean val = entry.getValue();
                if(val == null || !val) {
                    isAllSelected = false;
                    break;
                }
            } 
        } else {
            isAllSelected = false;
        }
        if(isAllSelected) {
            btnReSelect.setVisibility(View.VISIBLE);
            btnSelectAll.setVisibility(View.GONE);
        } else {
            btnReSelect.setVisibility(View.GONE);
            btnSelectAll.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Asks for confirmation; only the confirm button, and only with a non-empty list, starts the
     * deletion.
     */
    private void deleteDialog(final List<String> comicIds){
        ComicDialog.showOperationDialog(getActivity(), getString(R.string.bookshelf_dialog_content), new CommDialogListener(){
            @Override
            public void onConfirmClick() {
                if(comicIds.size() > 0) {
                    new DeleteDownloadTask(comicIds).execute();
                }
            }

            @Override
            public void onCancelClick() {
            }});
    }
    
    @Override
    public void onPauseFragment() {
        Log.i(TAG, "onPauseFragment");
        // Hides the shared right title button when another fragment takes over. onResumeFragment
        // installs it again.
        mActivity.showRightBtn(false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the host activity and unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(mReceiver, new IntentFilter("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }
    
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only refreshes while this fragment is the one
            // MainActivity reports as current. Broadcasts received while another fragment is shown
            // are dropped; onResumeFragment refreshes anyway.
            if (mActivity.getCurFragment() instanceof DownloadFragment) {
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        }
    };
    
    @Override
    public void onResumeFragment() {
        Log.i(TAG, "onResumeFragment");
        // The right button toggles edit mode. Whether it is clickable is decided later by
        // refreshList, depending on whether the list is empty.
        mActivity.setRightBtn(R.drawable.btn_title_right_edit_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditMode) {
                    quitEditMode();
                } else {
                    enterEditMode();
                }
            }
        });
        getActivity().setTitle(getString(R.string.slide_menu_download));
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }
    
    /**
     * Hides the left button, swaps the right icon to back, shows the edit bar and disables the
     * slide menu's touch. It then seeds a false entry for every shown comic so that
     * refreshButtons' size check can later reach "all selected".
     */
    private void enterEditMode() {
        isEditMode = true;
        mActivity.showLeftBtn(!isEditMode);
        mActivity.setRightImageResource(R.drawable.btn_title_right_back_selector);
        mLytEdit.setVisibility(View.VISIBLE);
        mActivity.disableSlideMenuTouchModeAbove();
        mSelcetedComicIds.clear();
        for(MyComic comic : mMyComics) {
            mSelcetedComicIds.put(comic.id, false);
        }
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        refreshButtons();
    }
    
    /**
     * Does not clear mSelcetedComicIds; stale entries stay until the next enterEditMode clears
     * them. The refresh rebinds the rows with their checkboxes hidden.
     */
    private void quitEditMode() {
        isEditMode = false;
        mActivity.showLeftBtn(!isEditMode);
        mActivity.setRightImageResource(R.drawable.btn_title_right_edit_selector);
        mLytEdit.setVisibility(View.GONE);
        mActivity.enableSlideMenuTouchModeAbove();
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyComic item = mListAdapter.getItem(position);
        if(item != null) {
            if (isEditMode) {
                // A comic missing from the map is treated as unselected, so the first tap selects
                // it.
                Boolean value = mSelcetedComicIds.get(item.id);
                if(value == null) {
                    value = false;
                }
                mSelcetedComicIds.put(item.id, !value);
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                refreshButtons();
            } else {
                // Outside edit mode, a tap opens the episode list of that comic, passed under the
                // extra key "comic".
                Intent i = new Intent(getActivity(), DownloadEpListActivity.class);
                i.putExtra("comic", item);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        final MyComic item = mListAdapter.getItem(position);
        // Long press works only outside edit mode. Returning true consumes the press, so the row's
        // click listener does not also fire.
        if (item != null && !isEditMode) {
            ComicDialog.showBookshelfPop(getActivity(), item, new BookshelfPopListener() {
                @Override
                public void onDetailClick() {
                    // The detail screen receives an OnlineComic whose only field set here is the
                    // id.
                    OnlineComic onlineComic = new OnlineComic();
                    onlineComic.id = item.id;
                    Intent intent = new Intent(getActivity(), NetBookInfoActivity.class);
                    intent.putExtra("onlineComic", onlineComic);
                    startActivity(intent);
                }

                @Override
                public void onDeleteClick() {
                    new DeleteDownloadTask(item.id).execute();
                }
            });
            handled = true;
        }
        return handled;
    }
    
    /**
     * In the background, removes the unfinished task rows of the given comics and deletes their
     * source files, then drops those ids from the selection.
     */
    private class DeleteDownloadTask extends AsyncTask<Void, Void, Boolean> {
        
        private List<String> deleteComicIds;

        public DeleteDownloadTask(List<String> comicIds){
            this.deleteComicIds = comicIds;
        }
        
        /**
         * Used by the long-press delete for a single comic.
         */
        public DeleteDownloadTask(String comicId){
            this.deleteComicIds = new ArrayList<String>();
            deleteComicIds.add(comicId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 删除下载表数据
            List<Integer> unFinishedEpIds = TableTaskDownload.queryUnFinishedEpIdsByComicIds(getActivity(), deleteComicIds);
            // The episode ids are gathered before their task rows are deleted. The file paths come
            // from TableResEpisode, which this task does not touch, so they are still readable
            // after the rows are gone.
            if(unFinishedEpIds != null) {
                TableTaskDownload.deleteByEpIds(getActivity(), unFinishedEpIds);
                // 删除文件
                for(Integer epId : unFinishedEpIds) 
                {
                    String path = TableResEpisode.getSourceById(getActivity(), epId);
                    // An episode with an empty path, or whose file no longer exists, is skipped
                    // without error.
                    if(!TextUtils.isEmpty(path)) 
                    {
                        File file = new File(path);
                        if(file.exists())
                        {
                            FileUtil.delete(file);
                        }
                    }
                }
            }
            // This runs on the AsyncTask worker thread, not the thread that mHandler and the click
            // handlers use.
            for(String comicId : deleteComicIds) {
                mSelcetedComicIds.remove(comicId);
            }
            // Always true, so onPostExecute always posts a refresh.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                // 通知刷新列表  
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        }
    }
    
    /**
     * Marks the selected comics' downloads as paused in the task table, then leaves edit mode.
     */
    private class PauseDownloadTask extends AsyncTask<Void, Void, Boolean> {
        
        private List<String> comicIds;

        public PauseDownloadTask(List<String> comicIds){
            this.comicIds = comicIds;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 暂停所选漫画的下载
            TableTaskDownload.pauseComics(getActivity(), comicIds);
            for(String comicId : comicIds) {
                mSelcetedComicIds.remove(comicId);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // No explicit refresh is needed here, because quitEditMode posts MSG_REFRESH_LIST.
            quitEditMode();
        }
    }
    
    /**
     * Marks the selected comics' downloads as started in the task table. After that it notifies
     * the download side by broadcast and leaves edit mode.
     */
    private class StartDownloadTask extends AsyncTask<Void, Void, Boolean> {
        
        private List<String> comicIds;

        public StartDownloadTask(List<String> comicIds){
            this.comicIds = comicIds;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 开始所选漫画的下载
            TableTaskDownload.startComics(getActivity(), comicIds);
            for(String comicId : comicIds) {
                mSelcetedComicIds.remove(comicId);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Sent after the task rows are updated, so whatever handles ACTION_ADD_DOWNLOAD sees
            // the started state.
            getActivity().sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
            if(result) {
                // 通知刷新列表
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
            // quitEditMode posts another MSG_REFRESH_LIST, so the list is refreshed twice after a
            // start.
            quitEditMode();
        }
    }
    
    /**
     * 获取下载漫画列表
     */
    private List<MyComic> getDownloadList(Context context) {
        // 查询所有状态为未完成的漫画
        Map<String, List<DownloadEpisode>> downloadComics = TableTaskDownload.findUnFinishedComics(context);
        // Returns null, not an empty list, when no comic has unfinished tasks; refreshList treats
        // both the same way.
        if(downloadComics != null && downloadComics.size() != 0) {
            List<MyComic> comics = new ArrayList<MyComic>();
            Set<Entry<String, List<DownloadEpisode>>> entrys = downloadComics.entrySet();
            for(Entry<String, List<DownloadEpisode>> entry : entrys) {
                String comicId = entry.getKey();
                // Entries with an empty comic id or without metadata in TableMetaComic are
                // skipped.
                if(TextUtils.isEmpty(comicId)) {
                    continue;
                }
                MyComic comic = TableMetaComic.findComicById(context, comicId);
                if(comic == null) {
                    continue;
                }
                List<DownloadEpisode> list = entry.getValue();
                // A comic whose episode list is null or empty gets totalEpSize 0 but is never
                // added, because comics.add only happens in the else branch.
                if(list == null || list.size() == 0) {
                    comic.totalEpSize = 0;
                } else {
                    comic.totalEpSize = list.size();
                    // The current episode defaults to the first one. It is then replaced by the
                    // first episode not in STOP, and finally by the first DOWNING one if any.
                    DownloadEpisode curEpisode = list.get(0);
                    // The comic's status starts at REFRESH and drops to the lowest getValue()
                    // among the episodes scanned. The second loop stops at the first DOWNING
                    // episode, so episodes after it are never compared; episodes with a null
                    // status are ignored.
                    comic.downStatus = DownloadStatus.REFRESH;
                    for(DownloadEpisode taskItem : list) {
                        if(DownloadStatus.STOP != taskItem.downStatus) {
                            curEpisode = taskItem;
                            break;
                        }
                    }
                    for(DownloadEpisode taskItem : list) {
                        if(taskItem.downStatus != null && taskItem.downStatus.getValue() < comic.downStatus.getValue()) {
                            comic.downStatus = taskItem.downStatus;
                        }
                        if (DownloadStatus.DOWNING == taskItem.downStatus) {
                            curEpisode = taskItem;
                            break;
                        }
                    }
                    // 如果当前任务为等待下载, 则检测是不是最新的一个下载任务, 如果是则置为下载中
                    if(comic.downStatus == DownloadStatus.WAIT && DownloadService.mLatestEpisode != null && comic.id.equals(DownloadService.mLatestEpisode.comicId)) {
                        comic.downStatus = DownloadStatus.DOWNING;
                    }
                    
                    if(curEpisode != null)
                    {
                        comic.downEpName = curEpisode.name;
                        if(curEpisode.pageCount == 0) {
                            comic.progress = 0;
                        } else {
                            // Integer percent with the multiply done first: 7 done of 20 pages
                            // gives 700 / 20 = 35. A page count of 0 gives 0 instead of dividing
                            // by zero.
                            comic.progress = curEpisode.donePage * 100 / curEpisode.pageCount;
                        }
                        // The current episode's timestamp becomes the comic's sort key.
                        comic.timestamp = curEpisode.timestamp;
                    }
                    comics.add(comic);
                }
            }
            // 排序
            Collections.sort(comics, new Comparator<MyComic>(){
                @Override
                public int compare(MyComic lhs, MyComic rhs) {
                    // Comics with an empty timestamp sort first; otherwise timestamps compare as
                    // strings in ascending order. The comparison is lexicographic, so "9" sorts
                    // after "10"; it matches numeric order only for strings of equal length.
                    if(lhs == rhs) {
                        return 0;
                    } else if(TextUtils.isEmpty(lhs.timestamp) && TextUtils.isEmpty(rhs.timestamp)) {
                        return 0;
                    } else if(TextUtils.isEmpty(lhs.timestamp) && !TextUtils.isEmpty(rhs.timestamp)) {
                        return -1;
                    } else if(!TextUtils.isEmpty(lhs.timestamp) && TextUtils.isEmpty(rhs.timestamp)) {
                        return 1;
                    } else {
                        return lhs.timestamp.compareTo(rhs.timestamp);
                    }
                }});
            return comics;
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to leave edit mode; otherwise false lets the activity handle it.
        boolean ret = false;
        if(isEditMode) {
            quitEditMode();
            ret = true;
        }
        return ret;
    }
    
    /**
     * Binds the fragment's comic list to rows. It routes row taps and long presses to
     * AdapterView-style listeners, always with a null parent.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {
        
        private List<MyComic> mDatas;
        private LayoutInflater mInflater;
        private OnItemClickListener mOnItemClickLitener;
        private OnItemLongClickListener mOnItemLongClickListener;
        
        public void setOnItemClickLitener(OnItemClickListener onItemClickListener) {
            this.mOnItemClickLitener = onItemClickListener;
        }
        
        public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
            this.mOnItemLongClickListener = onItemLongClickListener;
        }

        public RecyclerAdapter(Context context, List<MyComic> mComics) {
            mInflater = LayoutInflater.from(context);
            mDatas = mComics;
        }

        @Override
        public int getItemCount() {
            // The count always reflects mMyComics directly, because mDatas is that same list.
            return mDatas.size();
        }

        public MyComic getItem(int location) {
            MyComic comic = null;
            // Returns null for any position outside 0..size-1 instead of throwing.
            if (mDatas != null && location < mDatas.size() && location >= 0) {
                comic = mDatas.get(location);
            }
            return comic;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each view is looked up once per holder here, not on every bind.
            View convertView = mInflater.inflate(R.layout.item_download_frag_new, viewGroup, false);
            ViewHolder holder = new ViewHolder(convertView);
            holder.imgComicCover = (CustomNetworkImageView) convertView.findViewById(R.id.img_comic_cover);
            holder.lblComicName = (TextView) convertView.findViewById(R.id.lbl_comic_name);
            holder.lblTotalEpSize = (TextView) convertView.findViewById(R.id.lbl_total_ep_size);
            holder.lblCurDownEp = (TextView) convertView.findViewById(R.id.lbl_cur_down_ep);
            holder.progressBar = (LineProgressBar) convertView.findViewById(R.id.line_progress);
            holder.lblPercent = (TextView) convertView.findViewById(R.id.lbl_percent);
            holder.imgDownStatus = (ImageView) convertView.findViewById(R.id.img_status);
            holder.lblDownStatus = (TextView) convertView.findViewById(R.id.lbl_status);
            holder.imgMore = (ImageView) convertView.findViewById(R.id.img_more);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            MyComic item = getItem(position);
            // The cover is decoded from its local file synchronously on every bind.
            holder.imgComicCover.setLocalImageBitmap(FileUtil.decodeFileToBitmap(item.coverPath));
            holder.lblComicName.setText(item.name);
            // The total episode count and the current episode name are formatted into string
            // resources that take one argument each.
            holder.lblTotalEpSize.setText(getString(R.string.download_have_finished, item.totalEpSize));
            holder.lblCurDownEp.setText(getString(R.string.download_current_name, item.downEpName));
            holder.progressBar.setProgressNotInUiThread(item.progress);
            holder.lblPercent.setText(item.progress + "%");
            
            // Each known status picks an icon and a label; any other value, including null, clears
            // both.
            if(DownloadStatus.DOWNING == item.downStatus) {
                holder.imgDownStatus.setImageResource(R.drawable.frag_down_downing);
                holder.lblDownStatus.setText(getString(R.string.download_status_starting));
            } else if(DownloadStatus.STOP == item.downStatus) {
                holder.imgDownStatus.setImageResource(R.drawable.frag_down_stop);
                holder.lblDownStatus.setText(getString(R.string.download_status_suspend));
            } else if(DownloadStatus.WAIT == item.downStatus) {
                holder.imgDownStatus.setImageResource(R.drawable.frag_down_wait);
                holder.lblDownStatus.setText(getString(R.string.download_status_waiting));
            } else if(DownloadStatus.REFRESH == item.downStatus) {
                holder.imgDownStatus.setImageResource(R.drawable.frag_down_refresh);
                holder.lblDownStatus.setText(getString(R.string.download_status_err));
            } else {
                holder.imgDownStatus.setImageBitmap(null);
                holder.lblDownStatus.setText("");
            }
            
            // The tag holds the id of the comic currently bound, so a recycled checkbox reports
            // the right row.
            holder.checkBox.setTag(item.id);
            // The listener is installed before setChecked below. If the checked state changes,
            // setChecked fires it, which writes the value back into mSelcetedComicIds and calls
            // refreshButtons; in non-edit mode that write is false.
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSelcetedComicIds.put((String)buttonView.getTag(), isChecked);
                    refreshButtons();
                }});
            if(isEditMode) {
                Boolean isSelceted = mSelcetedComicIds.get(item.id);
                // A comic missing from the map shows as unchecked.
                holder.checkBox.setChecked((isSelceted != null && isSelceted) ? true : false);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.imgMore.setVisibility(View.INVISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.imgMore.setVisibility(View.VISIBLE);
            }
            
            if (mOnItemClickLitener != null) {
                // The listener captures the position as bound. getItemId returns
                // RecyclerView.NO_ID, since the adapter does not enable stable ids.
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickLitener.onItemClick(null, holder.itemView, position, getItemId(position));
                    }
                });
            }
            if (mOnItemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The listener's return value decides whether the long press is consumed.
                        return mOnItemLongClickListener.onItemLongClick(null, holder.itemView, position, getItemId(position));
                    }
                });
            }
        }

    }
    
    /**
     * A plain holder whose fields onCreateViewHolder fills once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CustomNetworkImageView imgComicCover;
        public TextView lblComicName;
        public TextView lblTotalEpSize;
        public TextView lblCurDownEp;
        public LineProgressBar progressBar;
        public TextView lblPercent;
        public ImageView imgDownStatus;
        public TextView lblDownStatus;
        public ImageView imgMore;
        public CheckBox checkBox;
        
        public ViewHolder(View convertView) {
            super(convertView);
        }
    }
    
}
