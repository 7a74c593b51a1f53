/*
 * Shows the episode list for one comic resource passed in the launching intent, loaded over HTTP
 * with Volley either from the app's own episode endpoint or, for Yicha comics, from the resource's
 * own URL parsed by YiChaEpisodeParser. For ordinary comics the parsed episodes fill the shared
 * mEpisodes list, which EpAdapter renders directly. They are also tagged with download status from
 * the task table and cached to the episode table in the background. Yicha comics get a separate
 * adapter built after each successful load, and their rows open a web-view reader. Tapping a row
 * opens the reader or, in download mode, toggles that episode in isSelected, while the toolbar
 * buttons switch modes, reverse the order, select all or none, and queue the checked episodes as
 * download tasks. Download and history broadcasts post a message to the main-thread handler, which
 * re-reads statuses and redraws the list.
 */
package net.nornevo.reader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.activities.ReaderWebViewActivity;
import net.nornevo.reader.db.TableAntiOrder;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.model.AntiOrder;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadInterrupt;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.model.yicha.YiChaEpisodeBean;
import net.nornevo.reader.model.yicha.YiChaEpisodeItemBean;
import net.nornevo.reader.model.yicha.YiChaEpisodeParser;
import net.nornevo.reader.model.yicha.YiChaEpisodeParser.YiChaEpisodeParserListener;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.ExtraFeeListener;
import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own toolbar buttons; onClick tells them apart by comparing
 * the clicked view against the button fields.
 */
public class OnlineEpListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only message code mHandler handles: re-read download statuses from the task table and
     * redraw the list.
     */
    private static final int MSG_REFRESH_LIST = 0;

    private PullToRefreshListView mEpListView;

    private ProgressBarItem mProgressLoading;
    private View mLineDownload;
    private View mLineDownloadCancel;
    private Button mBtnReverse;
    private Button mBtnDownload;
    private Button mBtnDownloadCancel;
    private Button mBtnDownloadOK;
    private Button mBtnSelectAll;
    private Button mBtnReSelect;
    private View mLineDownloadOK;
    private View mLineSelectAll;
    private View mLineReSelect;
    /**
     * Holds either an EpAdapter over mEpisodes, set once in initWidgets, or a YiChaEpisodeAdapter
     * replaced on each successful Yicha load; callers cast it according to
     * mResource.isYichaComic().
     */
    private BaseAdapter myAdapter;

    /**
     * The comic resource from the launching intent's "resource" extra; loading, clicks and queries
     * all read it, so it must be set before initWidgets runs.
     */
    private Resource mResource;
    /**
     * True while the list is in download-selection mode: row taps toggle selection instead of
     * opening the reader, and downloadable rows show checkboxes.
     */
    private boolean isSelectToDown = false;
    /**
     * Current order flag, flipped by the reverse button and saved through TableAntiOrder together
     * with the resource.
     */
    private boolean isReverse = false;

    /**
     * Maps episode id to checked state for download selection. A missing key counts as unchecked
     * everywhere it is read, and allSelectionsAre reports a uniform state only once the map has as
     * many entries as the list has episodes.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Boolean> isSelected = new HashMap<>();

    /**
     * Backing list for EpAdapter. The shown code only clears, fills, reverses and updates it in
     * place and never reassigns it, so the adapter always sees the current contents.
     */
    private List<Episode> mEpisodes = new ArrayList<Episode>();

    private RelativeLayout mLayNoWifi;
    private Button mBtnSetWifi;

    private RelativeLayout mLayConnectFail;
    private Button mBtnRefresh;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch mEpisodes and the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_REFRESH_LIST) {
                // One query returns the download status of every task for this comic, keyed by
                // episode id.
                SparseIntArray map = TableTaskDownload.findStatusFromTaskById(
                        OnlineEpListActivity.this, OnlineEpListActivity.this.mResource.comicId);
                // Without a status map the episodes keep their statuses, but the list is still
                // redrawn below.
                if (map != null) {
                    for (int i = 0; i < mEpisodes.size(); i++) {
                        int sectionId = mEpisodes.get(i).id;

                        Episode ep = mEpisodes.get(i);
                        // SparseIntArray.get yields 0 for an id with no entry, so such episodes
                        // get whatever DownloadStatus.valueOf maps 0 to.
                        ep.downStatus = DownloadStatus.valueOf(map.get(sectionId));//可能没有
                        mEpisodes.set(i, ep);
                    }
                }
                refreshEpList();
            }
        }
    };
    /**
     * Ordinary comics either open the reader or toggle selection, depending on isSelectToDown;
     * Yicha comics always open the web-view reader.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int pos, final long id) {
            if (!mResource.isYichaComic()) {
                // Read through parent.getAdapter(), which accounts for the list's header row, so
                // pos maps straight to the episode.
                final Episode episode = (Episode) parent.getAdapter().getItem(pos);
                if (!isSelectToDown) {// Look episode
                    MobclickAgent.onEvent(getApplicationContext(),"pushEpisode");
                    Intent intent = new Intent(OnlineEpListActivity.this, Reader.class);
                    // If a history record exists for this episode, the reader resumes at its saved
                    // page; otherwise pageIndex stays as parsed.
                    HistoryComic hri = TableHistoryBook.queryByEpisodeId(OnlineEpListActivity.this, episode.id);
                    if (hri != null) {
                        episode.pageIndex = hri.pageIndex;
                    }
                    episode.siteUrl = mResource.site_url;
                    intent.putExtra("episode", episode);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoom_enter, 0);
                } else { // Download mode

                    // Flips the stored state, treating a missing entry as false, so the first tap
                    // on an unseeded episode checks it.
                    Boolean isChk = isSelected.get(episode.id);
                    if (isChk == null) {
                        isChk = false;
                    }
                    isSelected.put(episode.id, !isChk);

                    // Buttons are updated first so the select-all/none state reflects the new map,
                    // then the rows redraw with the new checkbox state.
                    refreshButtons();

                    refreshEpList();
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(OnlineEpListActivity.this, ReaderWebViewActivity.class);
                intent.putExtra("comic_id", ((YiChaEpisodeAdapter) myAdapter).mEpisodeBean.cartoonId);
                // The Yicha adapter is read directly rather than through parent.getAdapter(), so
                // the position is shifted down by one to skip the pull-to-refresh list's header
                // row.
                intent.putExtra("page", ((YiChaEpisodeAdapter) myAdapter).getItem(pos - 1).p);
                intent.putExtra("comic_name", mResource.comicName);
                startActivity(intent);
            }

        }
    };

    /**
     * Registered in onCreate for the download-changed and history-changed actions and unregistered
     * in onDestroy; it only posts MSG_REFRESH_LIST, so the work happens in mHandler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            OnlineEpListActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initWidgets, which reads mResource to choose the adapter and set the
        // title.
        mResource = (Resource) getIntent().getSerializableExtra("resource");

        setContentView(R.layout.activity_resource_info);

        initWidgets();

        // Set after initWidgets because mEpListView is only assigned there.
        mEpListView.setMode(Mode.PULL_FROM_START);

        mEpListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startGetEpList(true);
                // startGetEpList has just made the progress bar visible; hiding it at once leaves
                // the pull header as the only loading indicator during a pull refresh.
                mProgressLoading.setVisibility(View.GONE);
                mEpListView.setMode(Mode.PULL_FROM_START);
            }
        });
        // First load with isRefresh false, so a network error falls back to cached episodes
        // instead of only showing a dialog.
        startGetEpList(false);

        IntentFilter intf = new IntentFilter("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
        intf.addAction("net.nornevo.reader.ACTION_HISTORY_CHANGED");
        registerReceiver(mReceiver, intf);

        needSwipeFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Prompt pages are wired first, then the toolbar buttons and their divider views, then the
     * list. Only ordinary comics get an adapter here; the Yicha adapter is attached once its data
     * arrives.
     */
    private void initWidgets() {
        initPromptPages();

        // Yicha comics get no toolbar. This matches onClick, which returns early because mEpisodes
        // stays empty for them.
        if (mResource.isYichaComic()) {
            findViewById(R.id.top_lay).setVisibility(View.GONE);
        }
        mBtnReverse = (Button) findViewById(R.id.btn_reverse);
        mBtnDownload = (Button) findViewById(R.id.btn_download);
        mBtnDownloadCancel = (Button) findViewById(R.id.btn_download_cancel);
        mBtnDownloadOK = (Button) findViewById(R.id.btn_download_ok);
        mBtnSelectAll = (Button) findViewById(R.id.btn_check_all);
        mBtnReSelect = (Button) findViewById(R.id.btn_cancel_check_all);

        mBtnReverse.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);
        mBtnDownloadCancel.setOnClickListener(this);
        mBtnDownloadOK.setOnClickListener(this);
        mBtnSelectAll.setOnClickListener(this);
        mBtnReSelect.setOnClickListener(this);

        mLineDownload = findViewById(R.id.btn_download_line);
        mLineDownloadCancel = findViewById(R.id.btn_download_cancel_line);
        mLineDownloadOK = findViewById(R.id.btn_download_ok_line);
        mLineSelectAll = findViewById(R.id.btn_check_all_line);
        mLineReSelect = findViewById(R.id.btn_cancel_check_all_line);

        setTitle(mResource.comicName);
        mEpListView = (PullToRefreshListView) findViewById(R.id.ep_list);
        mEpListView.setOnItemClickListener(itemClickListener);

        if (!mResource.isYichaComic()) {
            myAdapter = new EpAdapter(OnlineEpListActivity.this, mEpisodes);
            mEpListView.setAdapter(myAdapter);
        }
        mProgressLoading = (ProgressBarItem) findViewById(R.id.progress_net);
    }

    /**
     * Wires the no-wifi and connection-failed overlays. The wifi button sends the user to system
     * wifi settings and swaps to the retry overlay so they can reload when they come back.
     */
    private void initPromptPages() {
        mLayNoWifi = (RelativeLayout) findViewById(R.id.lay_no_wifi);
        mBtnSetWifi = (Button) findViewById(R.id.btn_wifi);
        mBtnSetWifi.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openWifiPage();
                hideWifiPage();
                showRefreshPage();
            }

        });

        mLayConnectFail = (RelativeLayout) findViewById(R.id.lay_connect_fail);
        mBtnRefresh = (Button) findViewById(R.id.btn_retry);
        mBtnRefresh.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reloads as a refresh, so a failure shows a dialog and keeps the current list.
                startGetEpList(true);
                hideConnectFailPage();
            }

        });
    }

    private void openWifiPage() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    private void hideWifiPage() {
        mLayNoWifi.setVisibility(View.GONE);
    }

    private void hideConnectFailPage() {
        mLayConnectFail.setVisibility(View.GONE);
    }

    private void showRefreshPage() {
        TextView connectPrompt = (TextView) findViewById(R.id.txt_connect_prompt);
        connectPrompt.setText("");
        mLayConnectFail.setVisibility(View.VISIBLE);
    }

    /**
     * Starts one asynchronous load. isRefresh decides whether the pull-to-refresh header must be
     * completed and, for ordinary comics, whether a network failure falls back to the local cache.
     */
    private void startGetEpList(boolean isRefresh) {
        mProgressLoading.setVisibility(View.VISIBLE);
        if (!mResource.isYichaComic()) {
            StringBuffer strUrl = new StringBuffer("https://");
            strUrl.append(HttpUtils.getHostName()).append("/").append(HttpUtils.getVersionID()).append("/resources/")
                    .append(String.valueOf(mResource.resId)).append("/episodes").append(HttpUtils.getReqTail());

            StringRequest getEpisodeListReq = new StringRequest(Method.GET, strUrl.toString(), new Listener<String>() {

                @Override
                public void onResponse(String response) {
                    mProgressLoading.setVisibility(View.GONE);
                    JSONArray epArray = null;
                    // A body that is not a JSON array leaves epArray null and goes to the failure
                    // branch below.
                    try {
                        epArray = new JSONArray(response);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // An empty or unparsable array leaves the current list untouched; only a toast
                    // is shown and the refresh is completed.
                    if (epArray != null && epArray.length() > 0) {
                        mEpisodes.clear();
                        JSONObject o = null;
                        Episode episode = null;
                        int downStatus = -1;
                        for (int i = 0; i < epArray.length(); ++i) {
                            o = epArray.optJSONObject(i);
                            episode = Episode.parse(o);
                            episode.comicId = mResource.comicId;
                            episode.resId = mResource.resId;
                            // Each episode is tagged with its download status, and a finished
                            // download also gets its local path from the episode table.
                            downStatus = TableTaskDownload
                                    .findDownStatusById(OnlineEpListActivity.this, episode.id);
                            episode.downStatus = DownloadStatus.valueOf(downStatus);
                            if (DownloadStatus.DONE == episode.downStatus) {
                                episode.path = TableResEpisode
                                        .getSourceById(OnlineEpListActivity.this, episode.id);
                            }

                            mEpisodes.add(episode);
                        }

                        // Insert into db table episode
                        new InsertEpisodesTask(mEpisodes).execute();

                        // Refresh completion is signalled only for pull refreshes, since the first
                        // load never started one.
                        if (isRefresh) {
                            mEpListView.onRefreshComplete();
                        }
                        refreshEpList();
                    } else {
                        Toast.makeText(OnlineEpListActivity.this, "数据加载失败", Toast.LENGTH_SHORT)
                                .show();
                        mProgressLoading.setVisibility(View.GONE);
                        if (isRefresh) {
                            mEpListView.onRefreshComplete();
                        }
                    }
                }
            }, new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mProgressLoading.setVisibility(View.GONE);
                    // A failed pull refresh keeps whatever is already shown and only reports the
                    // error.
                    if (isRefresh) {
                        mEpListView.onRefreshComplete();
                        if (!isFinishing()) {
                            ComicDialog.showNetWorkDialog(OnlineEpListActivity.this, "获取剧集列表失败", null);
                        }
                    } else {
                        // On the first load the list is rebuilt from the episode table for this
                        // resource; if nothing is stored there, the error dialog shows instead.
                        mEpisodes.clear();
                        List<Episode> episodes = TableResEpisode.queryEpisodesByResId(
                                OnlineEpListActivity.this, mResource.resId);
                        if (episodes == null || episodes.size() == 0) {
                            if (!isFinishing()) {
                                ComicDialog.showNetWorkDialog(OnlineEpListActivity.this, "获取剧集列表失败", null);
                            }
                        } else {
                            mEpisodes.addAll(episodes);
                            refreshEpList();
                        }
                    }
                }
            });
            // Queued on the app-wide Volley queue, whose listeners run on the main thread.
            ComicKongApp.getApp().getRequestQueue().add(getEpisodeListReq);
        } else {
            // Yicha comics load from the resource's own URL and hand the raw body to
            // YiChaEpisodeParser.
            StringRequest getEpisodeListReq = new StringRequest(Method.GET, mResource.resource_url, new Listener<String>() {

                @Override
                public void onResponse(String response) {
                    YiChaEpisodeParser.parse(response, new YiChaEpisodeParserListener() {

                        @Override
                        public void onSuccess(YiChaEpisodeBean episodeBean) {
                            // A fresh adapter is built and attached on each success, replacing any
                            // earlier one; item clicks read it back from myAdapter.
                            myAdapter = new YiChaEpisodeAdapter();
                            mEpListView.setAdapter(myAdapter);
                            ((YiChaEpisodeAdapter) myAdapter).setData(episodeBean);
                            if (((YiChaEpisodeAdapter) myAdapter).getCount() == 0) {
                                Toast.makeText(OnlineEpListActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                            }
                            mProgressLoading.setVisibility(View.GONE);
                            if (isRefresh) {
                                mEpListView.onRefreshComplete();
                            }
                        }

                        @Override
                        public void onFail(String errorMsg) {
                            Toast.makeText(OnlineEpListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            mProgressLoading.setVisibility(View.GONE);
                            if (isRefresh) {
                                mEpListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }, new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(OnlineEpListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                    // This path has no local fallback, so a network error closes the activity.
                    finish();
                }
            });
            ComicKongApp.getApp().getRequestQueue().add(getEpisodeListReq);
        }
    }

    /**
     * Writes the freshly loaded episodes to the episode table off the main thread and returns the
     * insert's result, or false if it was interrupted.
     */
    private class InsertEpisodesTask extends AsyncTask<Void, File, Boolean> {

        /**
         * The same list object as the activity's mEpisodes, not a copy.
         */
        private List<Episode> mEpisodes = null;

        InsertEpisodesTask(List<Episode> list) {
            mEpisodes = list;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return TableResEpisode.insertEpisodes(
                        OnlineEpListActivity.this.getApplicationContext(), mEpisodes);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Every toolbar action needs a loaded list, so no button does anything until episodes exist.
     */
    @Override
    public void onClick(View v) {
        if (mEpisodes == null || mEpisodes.size() <= 0) {
            return;
        }
        if (v == mBtnReverse) {
            isReverse = !isReverse;
            // The new order is saved before the in-memory list is reversed in place.
            TableAntiOrder.insert(this, new AntiOrder(mResource, isReverse));
            Collections.reverse(mEpisodes);
            refreshEpList();
        } else if (v == mBtnDownload) {
            // Seeds an entry for every episode so allSelectionsAre can match the map size against
            // the list size.
            isSelected.clear();
            for (Episode e : mEpisodes) {
                isSelected.put(e.id, false);
            }
            isSelectToDown = true;
            refreshEpList();
            refreshButtons();
        } else if (v == mBtnDownloadCancel) {
            isSelectToDown = false;
            refreshEpList();
            refreshButtons();
        } else if (v == mBtnDownloadOK) {
            // Collects the ids whose entry is true; missing or false entries are skipped.
            List<Integer> epIds = new ArrayList<Integer>();
            for (Integer key : isSelected.keySet()) {
                Boolean isChk = isSelected.get(key);
                if (isChk != null && isChk) {
                    epIds.add(key);
                }
            }

            final List<DownloadEpisode> downList = new ArrayList<DownloadEpisode>();
            // One timestamp is shared by every task queued in this batch.
            String time = ComicUtil.getCurrentTime();
            for (Integer epId : epIds) {

                for (Episode e : mEpisodes) {
                    // Only episodes with pages and no download status are queued, the same test
                    // that shows a checkbox; ids toggled on other rows are dropped here. For
                    // example, with ids 5 and 7 checked and 7 already DONE, only 5 is queued.
                    if (e.id == epId && e.pageCount > 0 && e.downStatus == null) {
                        downList.add(new DownloadEpisode(e, time));
                        break;
                    }
                }
            }

            // An empty batch does nothing, and download mode stays on.
            if (downList.size() != 0) {
                // checkNetToDownload decides whether to ask the user; the choice in the listener
                // sets the state each task is stored with.
                ComicUtil.checkNetToDownload(this, new ExtraFeeListener() {

                    @Override
                    public void onSuspendClick() {
                        // Suspend still queues the batch, but each task is stored as STOP with
                        // INTERRUPT set.
                        for (int i = 0; i < downList.size(); i++) {
                            downList.get(i).interrupt = DownloadInterrupt.INTERRUPT;
                            downList.get(i).downStatus = DownloadStatus.STOP;
                        }

                        insertTasks();
                    }

                    // Clearing isSelected and posting MSG_REFRESH_LIST last returns the buttons to
                    // normal mode and makes the rows re-read their new statuses from the task
                    // table.
                    private void insertTasks() {
                        isSelectToDown = false;
                        TableTaskDownload.insertTasks(OnlineEpListActivity.this, downList);
                        sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
                        Toast.makeText(OnlineEpListActivity.this,
                                getString(R.string.episode_add_down_queue), Toast.LENGTH_LONG)
                                .show();
                        isSelected.clear();
                        refreshButtons();
                        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    }

                    @Override
                    public void onContinueClick() {
                        // Continue stores each task as WAIT with UN_INTERRUPT.
                        for (int i = 0; i < downList.size(); i++) {
                            downList.get(i).interrupt = DownloadInterrupt.UN_INTERRUPT;
                            downList.get(i).downStatus = DownloadStatus.WAIT;
                        }

                        insertTasks();

                    }

                    // Cancel writes nothing and keeps the current selection and mode.
                    @Override
                    public void onCancelClick() {

                    }
                }, true);
            }

        } else if (v == mBtnSelectAll) {
            // Select all and select none both rebuild the map with one entry per episode, so
            // allSelectionsAre can report the uniform state.
            isSelected.clear();
            for (Episode e : mEpisodes) {
                isSelected.put(e.id, true);
            }
            refreshButtons();
            refreshEpList();
        } else if (v == mBtnReSelect) {
            isSelected.clear();
            for (Episode e : mEpisodes) {
                isSelected.put(e.id, false);
            }
            refreshButtons();
            refreshEpList();
        }
    }

    /**
     * Shows the normal-mode buttons (reverse, download) or the selection-mode ones. In selection
     * mode, all checked hides select-all and offers deselect plus confirm, none checked hides
     * confirm and deselect, and a mix shows all four.
     */
    private void refreshButtons() {
        if (isSelectToDown) {
            mBtnReverse.setVisibility(View.GONE);
            mBtnDownload.setVisibility(View.GONE);

            mLineDownload.setVisibility(View.GONE);
            mLineSelectAll.setVisibility(View.GONE);
            if (allSelectionsAre(true)) {
                mBtnDownloadCancel.setVisibility(View.VISIBLE);
                mLineDownloadCancel.setVisibility(View.GONE);
                mBtnDownloadOK.setVisibility(View.VISIBLE);
                mLineDownloadOK.setVisibility(View.VISIBLE);
                mBtnReSelect.setVisibility(View.VISIBLE);
                mLineReSelect.setVisibility(View.VISIBLE);
                mBtnSelectAll.setVisibility(View.GONE);
            } else if (allSelectionsAre(false)) {
                mBtnSelectAll.setVisibility(View.VISIBLE);
                mBtnDownloadCancel.setVisibility(View.VISIBLE);
                mLineDownloadCancel.setVisibility(View.VISIBLE);
                mBtnDownloadOK.setVisibility(View.GONE);
                mBtnReSelect.setVisibility(View.GONE);
                mLineDownloadOK.setVisibility(View.GONE);
                mLineReSelect.setVisibility(View.GONE);
            } else {
                mBtnDownloadCancel.setVisibility(View.VISIBLE);
                mBtnDownloadOK.setVisibility(View.VISIBLE);
                mBtnSelectAll.setVisibility(View.VISIBLE);
                mBtnReSelect.setVisibility(View.VISIBLE);
                mLineDownloadCancel.setVisibility(View.VISIBLE);
                mLineDownloadOK.setVisibility(View.VISIBLE);
                mLineReSelect.setVisibility(View.VISIBLE);

            }
        } else {
            mBtnReverse.setVisibility(View.VISIBLE);
            mBtnDownload.setVisibility(View.VISIBLE);
            mLineDownload.setVisibility(View.VISIBLE);
            mBtnDownloadCancel.setVisibility(View.GONE);
            mBtnDownloadOK.setVisibility(View.GONE);
            mBtnSelectAll.setVisibility(View.GONE);
            mBtnReSelect.setVisibility(View.GONE);
            mLineDownloadCancel.setVisibility(View.GONE);
            mLineDownloadOK.setVisibility(View.GONE);
            mLineSelectAll.setVisibility(View.GONE);
            mLineReSelect.setVisibility(View.GONE);

        }
    }

    /**
     * True only when the map has as many entries as the list has episodes and every value equals
     * flag. With three episodes and {1:true, 2:true, 3:true}, flag true gives true; with only
     * {1:true, 2:true} the sizes differ and both flags give false. An empty list with an empty map
     * gives true for either flag, so refreshButtons then takes its all-checked branch.
     */
    private boolean allSelectionsAre(boolean flag) {
        boolean isAll = isSelected.size() == mEpisodes.size() ? true : false;
        if (isAll) {
            for (Integer key : isSelected.keySet()) {
                boolean value = isSelected.get(key);
                if (value == flag) {
                    continue;
                } else {
                    isAll = false;
                    break;
                }
            }
        }
        return isAll;
    }

    /**
     * Only the EpAdapter path is redrawn from mEpisodes; the Yicha adapter refreshes itself in
     * setData.
     */
    private void refreshEpList() {
        if (!mResource.isYichaComic()) {
            mEpListView.setVisibility(View.GONE);
            myAdapter.notifyDataSetChanged();
            mEpListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached child views of one item_ep_list row, stored as the row's tag so recycled rows skip
     * the view lookups.
     */
    private class ViewHolder {
        public TextView txtName;
        public TextView txtCount;
        public CheckBox cBox;
        public ImageButton txtStatus;
        public View lytStatus;
        public ImageView iHistoryTip;
    }

    /**
     * Shows the parsed Yicha chapters followed by fchapters as one flat list, without checkboxes
     * or status icons.
     */
    private class YiChaEpisodeAdapter extends BaseAdapter {

        private int chaptersCount;
        private int fchaptersCount;

        public YiChaEpisodeBean mEpisodeBean;

        public void setData(YiChaEpisodeBean episodeBean) {
            mEpisodeBean = episodeBean;
            // A null list counts as empty, so getCount and getItem never read a missing list.
            chaptersCount = mEpisodeBean.chapters == null ? 0 : mEpisodeBean.chapters.size();
            fchaptersCount = mEpisodeBean.fchapters == null ? 0 : mEpisodeBean.fchapters.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return chaptersCount + fchaptersCount;
        }

        @Override
        public YiChaEpisodeItemBean getItem(int position) {
            // Positions below chaptersCount index chapters, and the rest index fchapters shifted
            // back. With 3 chapters and 2 fchapters, position 2 is chapters[2] and position 4 is
            // fchapters[1].
            return position > chaptersCount - 1 ? mEpisodeBean.fchapters.get(position - chaptersCount) : mEpisodeBean.chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(OnlineEpListActivity.this).inflate(R.layout.item_ep_list, parent, false);
                // lytStatus stays unset in this adapter's holders because this view never uses it.
                holder.iHistoryTip = (ImageView) convertView.findViewById(R.id.history_tip);
                holder.txtName = (TextView) convertView.findViewById(R.id.name);
                holder.txtCount = (TextView) convertView.findViewById(R.id.count);
                holder.cBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.txtStatus = (ImageButton) convertView.findViewById(R.id.iv_download_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Hidden on every bind, including on recycled rows.
            holder.iHistoryTip.setVisibility(View.GONE);
            holder.cBox.setVisibility(View.GONE);
            holder.txtStatus.setVisibility(View.GONE);
            holder.txtName.setText(getItem(position).n);
            holder.txtCount.setText(getString(R.string.txt_page_count,
                    String.valueOf(getItem(position).c)));
            return convertView;
        }

    }

    /**
     * Renders mEpisodes for ordinary comics, marking the last-read episode and showing the
     * download checkbox and status icon.
     */
    private class EpAdapter extends ArrayAdapter<Episode> {

        public EpAdapter(Context context, List<Episode> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ep_list,
                        parent, false);
                holder.iHistoryTip = (ImageView) convertView.findViewById(R.id.history_tip);
                holder.txtName = (TextView) convertView.findViewById(R.id.name);
                holder.txtCount = (TextView) convertView.findViewById(R.id.count);
                holder.cBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.txtStatus = (ImageButton) convertView.findViewById(R.id.iv_download_status);
                holder.lytStatus = convertView.findViewById(R.id.lyt_download_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Looks up this resource's history record for each bound row; only the episode it
            // names shows the tip.
            HistoryComic hri = TableHistoryBook.queryByResId(getApplicationContext(),
                    mResource.resId);
            if (hri != null && mEpisodes.get(position).id == hri.episodeId) {
                holder.iHistoryTip.setVisibility(View.VISIBLE);
            } else {
                holder.iHistoryTip.setVisibility(View.GONE);
            }

            final Episode episode = getItem(position);

            holder.txtName.setText(mEpisodes.get(position).name);
            // A page count of zero or less shows no count text.
            if (episode.pageCount > 0) {
                holder.txtCount.setText(getString(R.string.txt_page_count, episode.pageCount));
            } else {
                holder.txtCount.setText("");
            }

            // The checkbox id carries the episode id, so the listener below can key isSelected
            // without capturing the position.
            holder.cBox.setId(episode.id);
            // The listener is attached before setChecked below, so that call fires it whenever the
            // box's state actually changes, writing the new state into isSelected for this
            // episode.
            holder.cBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isSelected.put(buttonView.getId(), isChecked);
                    refreshButtons();
                    refreshEpList();
                }
            });

            // Checkboxes appear only on downloadable rows in selection mode, the same test used
            // when queuing downloads; a missing map entry shows as unchecked.
            if (isSelectToDown && episode.pageCount > 0 && episode.downStatus == null) {
                holder.cBox.setVisibility(View.VISIBLE);
                Boolean isChk = isSelected.get(episode.id);
                holder.cBox.setChecked(isChk == null || isChk == false ? false : true);
            } else {
                holder.cBox.setChecked(false);
                holder.cBox.setVisibility(View.GONE);
            }

            // With no task status the status area is hidden; otherwise the icon is chosen by
            // status.
            if (episode.downStatus == null) {
                holder.lytStatus.setVisibility(View.GONE);
            } else {
                holder.lytStatus.setVisibility(View.VISIBLE);
                if (episode.downStatus == DownloadStatus.DOWNING) {
                    holder.txtStatus.setBackgroundResource(R.drawable.frag_down_downing);
                } else if (episode.downStatus == DownloadStatus.STOP) {
                    holder.txtStatus.setBackgroundResource(R.drawable.frag_down_stop);
                } else if (episode.downStatus == DownloadStatus.WAIT) {
                    holder.txtStatus.setBackgroundResource(R.drawable.frag_down_wait);
                } else if (episode.downStatus == DownloadStatus.DONE) {
                    holder.txtStatus.setBackgroundResource(R.drawable.frag_down_done);
                } else if (episode.downStatus == DownloadStatus.REFRESH) {
                    holder.txtStatus.setBackgroundResource(R.drawable.frag_down_refresh);
                }
            }
            return convertView;
        }

    }
}
