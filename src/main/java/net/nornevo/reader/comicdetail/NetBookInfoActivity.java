/*
 * Shows the detail page for one online comic passed in the launching intent: cover, name, author,
 * description, a list of source sites, horizontal recommendations, and top or bottom ad slots.
 * onCreate reads the comic and merges cached metadata in getData, then builds the views in
 * initWidgets, then calls getComicInfo. getComicInfo fetches the comic's resources JSON, refreshes
 * the fields and views, writes sites, resources and description to the database in background
 * tasks, and falls back to stored data on a first-load error. Four ad lists are fetched per load,
 * and setAdData picks the slot from whichever tab is visible. onResume refreshes the favorite and
 * continue-read buttons, and onPause records history and saves a downloaded cover.
 */
package net.nornevo.reader.comicdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.ImageAgent;
import net.nornevo.reader.OnlineEpListActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchResultActivity;
import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableFavorite;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResBook;
import net.nornevo.reader.db.TableResSite;
import net.nornevo.reader.main.FavoritesFragment;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.recommend.RecommendItem;
import net.nornevo.reader.model.recommend.RecommendParser;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;

import org.json.JSONObject;

/**
 * Holds the current comic in mOnlineComic, which each successful reply in getComicInfo replaces.
 * Because of that, the click handlers and onPause read the newest parsed data, not the intent's
 * object.
 */
public class NetBookInfoActivity extends BaseActivity {

    public static final int MSG_LOADING_RESP = 7001;

    /**
     * Taken from the runtime class name; besides logging, it is passed as the request tag when the
     * cover is loaded by URL.
     */
    private final String TAG = getClass().getName();

    // 是否收藏， 0：没有， 1：有
    private int mFavoriteStatus = -1;
    /**
     * Set from the intent extra in getData and replaced by OnlineComic.parse on each successful
     * reply. onPause later reads its id and writes its coverPath.
     */
    private OnlineComic mOnlineComic;
    private PullToRefreshScrollView mPullRefreshScrollView;
    private CustomNetworkImageView mCover;
    /** The cover decoded here from the local file; a cover from the image loader is shared. */
    private Bitmap mLocalCover;
    private TextView mLblComicName;
    private TextView mAuthor;
    private LinearLayout layAuthor;
    private TextView mLblComicDetail;
    private ImageTextView mBtnAddFavorite, mBtnContinueRead;
    private ListView mListView;
    private ProgressBarItem mProgressLoading;

    private TextView mTitleResource;
    private TextView mTitlePresentation;
    /**
     * True only when startup found neither a local cover file nor a cover URL; a later reply's
     * comicCover is then loaded into mCover.
     */
    private boolean isSetCoverUrlNeed = false;
    /**
     * Set whenever the cover comes from a URL. onPause saves the shown drawable to a file and
     * clears the flag only once a non-empty path comes back, so a failed save is tried again on
     * the next pause.
     */
    private boolean isShouldSaveCover = false;

    private RecyclerView mRecyclerView;
    private RecommendAdapter mRecyclerAdapter;

    private AdView mAdViewTop;
    private AdView mAdViewBottom;

    /**
     * Pixel size of the default display, read once in onCreate and sent with every ad request and
     * AdView.init call.
     */
    private int mScreenWidth, mScreenHeight;

    /**
     * One list per ad slot; null means the slot has nothing to show. The four runnables' callbacks
     * write them and setAdData reads them.
     */
    private List<AdItem2> mDetailTopAdItems, mDetailBottomAdItems, mEpisodeTopAdItems, mEpisodeBottomAdItems;

    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and
     * runs posted runnables there in the order they were posted.
     */
    private Handler mAdHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScreenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // Must run before the analytics event and initWidgets, both of which read mOnlineComic.
        getData(getIntent());
        MobclickAgent.onEvent(getApplicationContext(), "enterComic", mOnlineComic.id);
        
        setContentView(R.layout.activity_net_bookinfo);
        
        // Needs the content view set just above, because it finds views, and the comic from
        // getData, because it fills them.
        initWidgets();

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // On a pull the progress item is hidden, since the pull header shows progress. Passing
        // true makes every reply path end the pull, and makes an error show the network dialog
        // instead of loading stored data.
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mProgressLoading.setVisibility(View.GONE);
                getComicInfo(mOnlineComic.id, true);
                mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        });

        // The first load shows the progress item and passes false, so a network error falls back
        // to the description and sites stored in the database.
        mProgressLoading.setVisibility(View.VISIBLE);
        getComicInfo(mOnlineComic.id, false);
        
        needSwipeFinish();
    }

    /**
     * Precondition: the intent carries an OnlineComic under "onlineComic", whose id is read on the
     * next line. When a stored row exists, its name, coverPath and description overwrite the
     * intent's values. Otherwise the intent's comic is inserted in the background and its own
     * fields are kept.
     */
    private void getData(Intent intent) {
        mOnlineComic = (OnlineComic) intent.getSerializableExtra("onlineComic");
        OnlineComic bookInfo = TableMetaComic.getBookInfoById(this, mOnlineComic.id);
        if(bookInfo == null) {
            new InsertComicMetaTask(mOnlineComic).execute();
        } else {
            mOnlineComic.name = bookInfo.name;
            mOnlineComic.coverPath = bookInfo.coverPath;
            mOnlineComic.description = bookInfo.description;
        }
    }

    /**
     * Y position of the most recent ACTION_DOWN, used to measure drag distance.
     */
    private float mStartY;
    /**
     * Every event still goes to super, so scrolling and clicks work as usual. A downward drag of
     * more than 20 px from the touch-down point hides the bottom ad until setAdData runs again.
     * Example: down at y=300 and a move to 325 gives 25, which hides it; a move to 310 gives 10,
     * which does not. Upward drags give negative values and never hide it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getY() - mStartY;
                if(deltaY > 20 && mAdViewBottom != null) {
                    mAdViewBottom.setVisibility(View.GONE);
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Picks the episode lists when the site list is visible and the detail lists otherwise. A top
     * list wins over a bottom list, so at most one AdView is shown. Example: on the intro tab with
     * mDetailTopAdItems null and mDetailBottomAdItems set, only the bottom view is made visible
     * and filled. Synchronized on the activity.
     */
    private synchronized void setAdData() {
        boolean isEpisodeListShowing = mListView.getVisibility() == View.VISIBLE;

        if(isEpisodeListShowing) {
            if(mEpisodeTopAdItems != null) {
                updateAdViews(true, false);
                setAdData(mEpisodeTopAdItems, true);
            } else if(mEpisodeBottomAdItems != null) {
                updateAdViews(false, true);
                setAdData(mEpisodeBottomAdItems, false);
            } else {
                updateAdViews(false, false);
            }
        } else {
            if(mDetailTopAdItems != null) {
                updateAdViews(true, false);
                setAdData(mDetailTopAdItems, true);
            } else if(mDetailBottomAdItems != null) {
                updateAdViews(false, true);
                setAdData(mDetailBottomAdItems, false);
            } else {
                updateAdViews(false, false);
            }
        }
    }

    /**
     * Sets both views every time, so passing (false, false) hides both slots.
     */
    private void updateAdViews(boolean showTopAd, boolean showBottomAd) {
        if(showTopAd) {
            mAdViewTop.setVisibility(View.VISIBLE);
        } else {
            mAdViewTop.setVisibility(View.GONE);
        }

        if(showBottomAd) {
            mAdViewBottom.setVisibility(View.VISIBLE);
        } else {
            mAdViewBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Picks a random item from the list. When none can be picked, both views are hidden, not just
     * the requested one. The caller has already made the target view visible, so it shows before
     * the payload parse completes. On success the parsed body, file path and policy fill that view
     * at screen size. On failure both views are hidden.
     */
    private void setAdData(List<AdItem2> items, final boolean isTopAd) {
        final AdItemToShow adItemToShow = AdParser2.getRandomAdItem(items);
        if(adItemToShow == null) {
            updateAdViews(false, false);
        } else {
            PayloadParser.parsePayload(NetBookInfoActivity.this, adItemToShow.filePath, new PayloadParser.PayloadParserListener() {
                @Override
                public void onSuccess(Body body) {
                    if(isTopAd) {
                        mAdViewTop.init(body, adItemToShow.filePath, adItemToShow.policy, mScreenWidth, mScreenHeight, false, true);
                    } else {
                        mAdViewBottom.init(body, adItemToShow.filePath, adItemToShow.policy, mScreenWidth, mScreenHeight, false, true);
                    }
                }

                @Override
                public void onFail(String errorMsg) {
                    updateAdViews(false, false);
                }
            });
        }
    }

    /**
     * All five runnables go through one handler on the main thread and run in the order posted.
     * The fifth runs only after the four above have started their requests, and setAdData reads
     * the lists as they stand at that moment. onResume and both tab clicks call setAdData again
     * later.
     */
    private void getAdData() {
        mAdHandler.post(episodeTopRunnable);
        mAdHandler.post(detailTopRunnable);
        mAdHandler.post(episodeBottomRunnable);
        mAdHandler.post(detailBottomRunnable);

        mAdHandler.post(new Runnable() {
            @Override
            public void run() {
                setAdData();
            }
        });
    }

    Runnable detailTopRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the slot name together with screen width, the slot height from getAdHeight and
            // the screen size in inches.
            VolleyApi.getAdData("detail_top", mScreenWidth, getAdHeight(), getScreenInches(), new VolleyApi.OnAdDataResponseListener() {
                // A list is kept only when it has a pickable item. An empty or unusable reply
                // clears the slot, while onFail() keeps the previous list, so a failed refresh
                // does not hide an ad that was already loaded.
                @Override
                public void onSuccess(List<AdItem2> adItems) {
                    AdItemToShow item = AdParser2.getRandomAdItem(adItems);
                    if(item == null) {
                        mDetailTopAdItems = null;
                    } else {
                        mDetailTopAdItems = adItems;
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
    };

    Runnable detailBottomRunnable = new Runnable() {
        @Override
        public void run() {
            // Follows the same keep-or-clear rule as the detail top slot, for the detail_bottom
            // list.
            VolleyApi.getAdData("detail_bottom", mScreenWidth, getAdHeight(), getScreenInches(), new VolleyApi.OnAdDataResponseListener() {
                @Override
                public void onSuccess(List<AdItem2> adItems) {
                    AdItemToShow item = AdParser2.getRandomAdItem(adItems);
                    if(item == null) {
                        mDetailBottomAdItems = null;
                    } else {
                        mDetailBottomAdItems = adItems;
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
    };

    Runnable episodeTopRunnable = new Runnable() {
        @Override
        public void run() {
            // Follows the same keep-or-clear rule, for the episode_top list used while the site
            // list is visible.
            VolleyApi.getAdData("episode_top", mScreenWidth, getAdHeight(), getScreenInches(), new VolleyApi.OnAdDataResponseListener() {
                @Override
                public void onSuccess(List<AdItem2> adItems) {
                    AdItemToShow item = AdParser2.getRandomAdItem(adItems);
                    if(item == null) {
                        mEpisodeTopAdItems = null;
                    } else {
                        mEpisodeTopAdItems = adItems;
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
    };

    Runnable episodeBottomRunnable = new Runnable() {
        @Override
        public void run() {
            // Follows the same keep-or-clear rule, for the episode_bottom list, which is used only
            // when no episode top list is held.
            VolleyApi.getAdData("episode_bottom", mScreenWidth, getAdHeight(), getScreenInches(), new VolleyApi.OnAdDataResponseListener() {
                @Override
                public void onSuccess(List<AdItem2> adItems) {
                    AdItemToShow item = AdParser2.getRandomAdItem(adItems);
                    if(item == null) {
                        mEpisodeBottomAdItems = null;
                    } else {
                        mEpisodeBottomAdItems = adItems;
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
    };

    /**
     * Returns 90 dp converted to pixels, or 60 dp on screens under 6 inches. Example: a 5.5-inch
     * screen gets the 60 dp height, while exactly 6 inches gets 90 dp because the test is strict.
     */
    private int getAdHeight() {
        int adHeight = ComicUtil.dip2px(this, 90);
        if(getScreenInches() < 6) {
            adHeight = ComicUtil.dip2px(this, 60);
        }
        return adHeight;
    }

    /**
     * Re-reads the favorite status and reading history on every resume, so changes made on other
     * screens appear when the user returns. Statuses -1 and 0 both count as not favorited.
     * Continue-read appears only when the newest history row exists and its pageIndex is not -1;
     * INVISIBLE keeps its space in the layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFavoriteStatus = TableFavorite.queryStatusById(this, mOnlineComic.id);
        if( (mFavoriteStatus == -1) || (mFavoriteStatus == 0) ) {
            mBtnAddFavorite.setText(R.string.favourite);
            mBtnAddFavorite.setImageResource(R.drawable.comic_store_no);
        } else {
            mBtnAddFavorite.setText(R.string.favourited);
            mBtnAddFavorite.setImageResource(R.drawable.comic_store_yes);
        }

        HistoryComic hc = TableHistoryBook.queryNewestByComicId(this, mOnlineComic.id);
        if(hc != null && hc.pageIndex != -1) {
            mBtnContinueRead.setVisibility(View.VISIBLE);
        } else {
            mBtnContinueRead.setVisibility(View.INVISIBLE);
        }

        // Shows ad lists whose replies arrived after the last setAdData call.
        setAdData();
    }

    /**
     * Fills every view from mOnlineComic as it stands after getData, and wires the click handlers.
     * Values still missing here are filled by getComicInfo when the reply arrives.
     */
    private void initWidgets() {
        mAdViewTop = (AdView) findViewById(R.id.activity_net_book_info_adview_top);
        mAdViewBottom = (AdView) findViewById(R.id.activity_net_book_info_adview_bottom);

        mRecyclerView = (RecyclerView) findViewById(R.id.activity_net_book_info_recyclerview_recommend);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mCover = (CustomNetworkImageView) findViewById(R.id.img_cover);
        Bitmap coverOfLocal = null;
        // coverPath comes from the stored metadata row, if getData found one; a local file is
        // tried before any URL.
        if (!TextUtils.isEmpty(mOnlineComic.coverPath)) {
            coverOfLocal = FileUtil.decodeFileToBitmap(mOnlineComic.coverPath);
        }
        if (coverOfLocal != null) {
            // Remembering the decoded bitmap lets onDestroy tell it apart from a bitmap owned by
            // the image loader.
            mLocalCover = coverOfLocal;
            mCover.setLocalImageBitmap(coverOfLocal);
        } else if(!TextUtils.isEmpty(mOnlineComic.comicCover)){
            // 下载本地漫画封面，用于本地阅读
            isShouldSaveCover = true;
            mCover.setImageUrl(mOnlineComic.comicCover, ComicKongApp.getApp().getImageLoader(), TAG);
        } else {
            // No cover source exists yet; the server reply may supply comicCover.
            isSetCoverUrlNeed = true;
        }

        mLblComicName = (TextView) findViewById(R.id.txt_name);
        if (!TextUtils.isEmpty(mOnlineComic.name)) {
            mLblComicName.setText(mOnlineComic.name);
        }

        layAuthor = (LinearLayout) findViewById(R.id.info_lay_author);
        mAuthor = (TextView) findViewById(R.id.txt_author);
        // Searches with the author value read at click time, so it uses the author from the latest
        // reply.
        mAuthor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(getApplicationContext(), "comicAuthor");
                SearchResultActivity.open(NetBookInfoActivity.this, mOnlineComic.author, SearchResultActivity.MODE_SEARCH);
            }
        });
        // The author row stays hidden when there is no author; getComicInfo reveals it if a reply
        // supplies one.
        if(!ComicUtil.isEmpty(mOnlineComic.author)) {
            layAuthor.setVisibility(View.VISIBLE);
            mAuthor.setText(mOnlineComic.author);
        } else {
            layAuthor.setVisibility(View.GONE);
        }

        mLblComicDetail = (TextView) findViewById(R.id.txt_net_comic_detail);
        if (!TextUtils.isEmpty(mOnlineComic.description)) {
            // The two full-width spaces indent the first line of the description.
            mLblComicDetail.setText("　　" + mOnlineComic.description);
        }

        mBtnAddFavorite = (ImageTextView) findViewById(R.id.btn_add_favorite);
        mBtnAddFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Status 1 removes the favorite row; any other value (-1 or 0) inserts one. The
                // insert uses a clone so the current-time timestamp does not change mOnlineComic.
                // The button and toast change before the database write.
                if (mFavoriteStatus == 1) {
                    mFavoriteStatus = 0;
                    mBtnAddFavorite.setText(R.string.favourite);
                    mBtnAddFavorite.setImageResource(R.drawable.comic_store_no);
                    Toast.makeText(getApplicationContext(), "已取消收藏", Toast.LENGTH_SHORT).show();
                    TableFavorite.deleteByComicId(getApplicationContext(), mOnlineComic.id);
                }
                else {
                    mFavoriteStatus = 1;
                    mBtnAddFavorite.setImageResource(R.drawable.comic_store_yes);
                    mBtnAddFavorite.setText(R.string.favourited);
                    Toast.makeText(getApplicationContext(), "已添加收藏", Toast.LENGTH_SHORT).show();
                    OnlineComic oc = mOnlineComic.clone();
                    oc.timestamp = String.valueOf(System.currentTimeMillis());
                    TableFavorite.insert(getApplicationContext(), oc);
                }
                
                // Sent after either branch, so a favorites list listening for this action can
                // reload.
                sendBroadcast(new Intent(FavoritesFragment.ACTION_FAVORITE_CHANGED));
            }
        });

        // Sets the initial label. In the not-favorited branch no icon is set here, leaving the
        // layout's icon; onResume, which follows onCreate, sets both.
        mFavoriteStatus = TableFavorite.queryStatusById(this, mOnlineComic.id);
        if( (mFavoriteStatus == -1) || (mFavoriteStatus == 0) ) {
            mBtnAddFavorite.setText(R.string.favourite);
        } else {
            mBtnAddFavorite.setText(R.string.favourited);
            mBtnAddFavorite.setImageResource(R.drawable.comic_store_yes);
        }

        mBtnContinueRead = (ImageTextView) findViewById(R.id.btn_read);
        mBtnContinueRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The newest history row is queried again at click time, not taken from onResume,
                // so it reflects any reading done since then.
                HistoryComic latestHc = TableHistoryBook.queryNewestByComicId(NetBookInfoActivity.this,
                        mOnlineComic.id);
                if(latestHc != null) {
                    Intent intent = new Intent(NetBookInfoActivity.this, Reader.class);
                    Episode episode = new Episode();
                    episode.path = latestHc.source;
                    episode.id = latestHc.episodeId;
                    episode.name = latestHc.episodeName;
                    // A negative stored index is clamped to 0, so -1 opens the first page.
                    episode.pageIndex = latestHc.pageIndex < 0 ? 0 : latestHc.pageIndex;
                    episode.comicId = latestHc.id;
                    episode.resId = latestHc.resId;
                    intent.putExtra("episode", episode);
                    startActivity(intent);
                }
            }
        });

        mListView = (ListView) findViewById(R.id.site_list);
        // Added before any setAdapter call, which older platform versions require. The footer
        // carries no data, so tapping it gives a null item in itemClickListener, which is then
        // skipped.
        mListView.addFooterView(new View(this));
        mListView.setOnItemClickListener(itemClickListener);
        mProgressLoading = (ProgressBarItem) findViewById(R.id.progress_net);

        mTitlePresentation = (TextView) findViewById(R.id.txt_title_presentation);
        // Intro tab. Hiding the site list also switches setAdData to the detail ad lists, because
        // it decides by mListView's visibility. The selected tab gets 0xffe96852 and the other
        // 0xff484848.
        mTitlePresentation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListView.setVisibility(View.GONE);
                findViewById(R.id.lay_comic_detail).setVisibility(View.VISIBLE);
                findViewById(R.id.intro_bottom_line).setVisibility(View.VISIBLE);
                findViewById(R.id.resource_bottom_line).setVisibility(View.GONE);
                mTitlePresentation.setTextColor(0xffe96852);
                mTitleResource.setTextColor(0xff484848);
                
                // Rebinds the recommendation rows, whose child views the resource tab removes.
                if (mRecyclerAdapter != null) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                
                setAdData();
            }
        });
        mTitleResource = (TextView) findViewById(R.id.txt_title_site_list);
        mTitleResource.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resource tab. Making the site list visible switches setAdData to the episode ad
                // lists.
                mListView.setVisibility(View.VISIBLE);
                findViewById(R.id.lay_comic_detail).setVisibility(View.GONE);
                findViewById(R.id.intro_bottom_line).setVisibility(View.GONE);
                findViewById(R.id.resource_bottom_line).setVisibility(View.VISIBLE);
                mTitleResource.setTextColor(0xffe96852);
                mTitlePresentation.setTextColor(0xff484848);
                mRecyclerView.removeAllViews();

                setAdData();
            }
        });
    }

    private void getComicInfo(final String comicId, final boolean isNeedToRefresh) {
        getAdData();
        if (ComicUtil.isEmpty(comicId)) {
            return;
        }
        StringBuffer strUrl = new StringBuffer("https://");
        strUrl.append(HttpUtils.getHostName()).append("/")
                .append(HttpUtils.getVersionID()).append("/comics/")
                .append(comicId).append("/resources")
                .append(HttpUtils.getReqTail());

        VolleyApi.getJsonRequest(strUrl.toString(),
                new VolleyApi.OnJsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden on every reply path, whether or not the reply is usable.
                        mProgressLoading.setVisibility(View.GONE);
                        // A null reply only ends a pull and leaves the shown data unchanged.
                        if (response == null) {
                            if (isNeedToRefresh)
                                mPullRefreshScrollView.onRefreshComplete();
                        } else {
                            mOnlineComic = OnlineComic.parse(response);

                            // The author is filled only if the row was hidden at startup, and it
                            // is then stored for later visits.
                            if(layAuthor.getVisibility()==View.GONE && !ComicUtil.isEmpty(mOnlineComic.author)) {
                                layAuthor.setVisibility(View.VISIBLE);
                                mAuthor.setText(mOnlineComic.author);
                                TableMetaComic.updateAuthorById(getApplicationContext(), mOnlineComic.author, mOnlineComic.id);
                            }

                            // A cover from the reply is used only when startup had no source, and
                            // it is marked so onPause saves it.
                            if(isSetCoverUrlNeed && !TextUtils.isEmpty(mOnlineComic.comicCover)) {
                                mCover.setImageUrl(mOnlineComic.comicCover, ComicKongApp.getApp().getImageLoader(), TAG);
                                isShouldSaveCover = true;
                            }
                            // The name from the reply is used only when none was shown, so a
                            // stored name takes precedence.
                            if (TextUtils.isEmpty(mLblComicName.getText())) {
                                mLblComicName.setText(mOnlineComic.name);
                            }
                            // With no resources, the description and site list are left untouched,
                            // even if the reply carries a description.
                            if (mOnlineComic.resources == null
                                    || mOnlineComic.resources.size() == 0) {
                                if (isNeedToRefresh)
                                    mPullRefreshScrollView.onRefreshComplete();
                            } else {
                                // The two tasks write the same list to the site table and the
                                // resource table off the main thread; their results are not
                                // observed here.
                                new InsertSitesTask(mOnlineComic.resources).execute();
                                new InsertResourcesTask(mOnlineComic.resources).execute();
                                if (!ComicUtil.isEmpty(mOnlineComic.description)) {
                                    mLblComicDetail.setText("　　" + mOnlineComic.description);
                                    // The stored description is what the error path reads on a
                                    // later offline visit.
                                    new UpdateDescriptionTask(comicId, mOnlineComic.description).execute();
                                } else {
                                    // Placeholder text, shown on screen without being stored.
                                    mLblComicDetail.setText("　　没有漫画简介");
                                }
                                // A new adapter is built on each reply, replacing the earlier
                                // rows.
                                mListView.setAdapter(new SiteAdapter(
                                        NetBookInfoActivity.this,
                                        mOnlineComic.resources));
                                if (isNeedToRefresh)
                                    mPullRefreshScrollView.onRefreshComplete();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        mProgressLoading.setVisibility(View.GONE);
                        if (isNeedToRefresh) {
                            mPullRefreshScrollView.onRefreshComplete();
                            // isFinishing() keeps a dialog from being attached to an activity that
                            // is going away.
                            if (!isFinishing()) {
                                ComicDialog.showNetWorkDialog(
                                        NetBookInfoActivity.this, null, null);
                            }
                        } else {
                            String des = TableMetaComic
                                    .getDescriptionByComicId(
                                            getApplicationContext(), comicId);
                            if (!TextUtils.isEmpty(des)) {
                                mLblComicDetail.setText(des);
                            } else {
                                mLblComicDetail.setText("　　暂没获取到漫画简介");
                            }
                            ArrayList<Resource> siteInfos = TableResSite
                                    .getSiteInfo(NetBookInfoActivity.this,
                                            comicId);
                            if (siteInfos == null || siteInfos.size() == 0) {
                                if (!isFinishing()) {
                                    ComicDialog.showNetWorkDialog(
                                            NetBookInfoActivity.this, null,
                                            null);
                                }
                            } else {
                                mListView.setAdapter(new SiteAdapter(
                                        NetBookInfoActivity.this, siteInfos));
                            }
                        }
                    }
                });

        // Uses mOnlineComic.id at call time rather than comicId; both hold the same value at the
        // shown call sites. The adapter is created once and reused, later replies replacing its
        // data through setData. Errors and parse failures leave the current recommendations as
        // they are.
        VolleyApi.getRecommendOfDetail(mOnlineComic.id, new VolleyApi.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                RecommendParser.parse(response, new RecommendParser.OnRecommendParseListener() {
                    @Override
                    public void onSuccess(final List<RecommendItem> recommendItems) {
                        if(mRecyclerAdapter == null) {
                            mRecyclerAdapter = new RecommendAdapter(NetBookInfoActivity.this);
                            mRecyclerView.setAdapter(mRecyclerAdapter);
                        }
                        mRecyclerAdapter.setData(recommendItems);
                    }

                    @Override
                    public void onFail(String errorMsg) {
                    }
                });
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * Opens the episode list for the tapped source. An item with an empty comicId gets this
     * comic's id written into the adapter's object before it is passed on. A null item, as from
     * the footer, does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Resource item = (Resource) parent.getAdapter().getItem(
                    position);
            if(item != null) {
                Intent intent = new Intent(
                        NetBookInfoActivity.this,
                        OnlineEpListActivity.class);
                if(TextUtils.isEmpty(item.comicId)) {
                    item.comicId = mOnlineComic.id;
                }
                intent.putExtra("resource", item);
                startActivity(intent);
            } 
        }
    };

    /**
     * Rows come from item_site_list, inflated in getView, so the layout id passed to super is 0. A
     * ViewHolder cached in the tag avoids repeated findViewById calls. Empty fields are set to ""
     * explicitly so a recycled row does not keep the previous row's text.
     */
    private class SiteAdapter extends ArrayAdapter<Resource> {

        public SiteAdapter(Context context, List<Resource> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_site_list, parent, false);
                holder = new ViewHolder();
                holder.txtName = (TextView) convertView
                        .findViewById(R.id.name);
                holder.txtMaxEpisodeName = (TextView) convertView
                        .findViewById(R.id.last_update);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Resource item = getItem(position);
            if (TextUtils.isEmpty(item.site_name)) {
                holder.txtName.setText("");
            } else {
                holder.txtName.setText(item.site_name);
            }
            if (TextUtils.isEmpty(item.max_episode_name)) {
                holder.txtMaxEpisodeName.setText("");
            } else {
                holder.txtMaxEpisodeName.setText(item.max_episode_name);
            }

            return convertView;
        }

        class ViewHolder {
            TextView txtName, txtMaxEpisodeName;
        }
    }

    /**
     * Runs on every pause, including when the reader or another screen is opened on top, so a
     * history row and broadcast are sent each time.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // 把当前阅读的记录显示到首页
        saveHistoryRecord();
        sendBroadcast(new Intent("net.nornevo.reader.ACTION_HISTORY_CHANGED"));

        if (isShouldSaveCover) {
            // A null drawable means the download has not finished; the flag stays set, so the save
            // is tried on the next pause.
            Drawable drawable = mCover.getDrawable();
            if(drawable != null) {
                // getCoverPath receives the shown drawable and returns a path; an empty result
                // leaves the flag set, so the save is retried later.
                mOnlineComic.coverPath = ImageAgent.getCoverPath(this, drawable, mOnlineComic.id);
                if(!TextUtils.isEmpty(mOnlineComic.coverPath)) {
                    Log.i(TAG, mOnlineComic.coverPath);
                    TableMetaComic.updateComicCoverById(this, mOnlineComic.coverPath, mOnlineComic.id);
                    isShouldSaveCover = false;
                } else {
                    Log.e(TAG, "mOnlineComic.coverPath is null");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the cover decoded from the local file is recycled: one from the image loader stays in
        // its shared cache. The view is cleared before super.onDestroy(), so it never draws a
        // recycled bitmap.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mCover.getDrawable();
        if(bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if(bitmap != null && bitmap == mLocalCover && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mCover.setImageBitmap(null);

        // The ad views are released after the cover, and only when found, before
        // super.onDestroy().
        if(mAdViewBottom != null) {
            mAdViewBottom.recycle();
        }
        if(mAdViewTop != null) {
            mAdViewTop.recycle();
        }
        
        super.onDestroy();
    }

    /**
     * Writes a history row with only the comic id, the current time and the ONLINE source type.
     * Any exception is printed and false returned, so onPause still sends its broadcast and saves
     * the cover.
     */
    private boolean saveHistoryRecord() {
        try {
            HistoryComic hri = new HistoryComic();
            hri.id = mOnlineComic.id;
            hri.timestamp = ComicUtil.getCurrentTime();
            hri.sourceType = SourceType.ONLINE;
            TableHistoryBook.insert(this, hri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each of these tasks performs one table write in doInBackground and defines no onPostExecute,
     * so its Boolean result is dropped. Each runs on a separate execute() call.
     */
    private class InsertSitesTask extends AsyncTask<Void, File, Boolean> {
        private List<Resource> mResources;

        InsertSitesTask(List<Resource> resources) {
            mResources = resources;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return TableResSite.insert(getApplicationContext(), mResources);
        }
    }

    private class InsertResourcesTask extends AsyncTask<Void, File, Boolean> {
        private List<Resource> mResources;

        public InsertResourcesTask(List<Resource> resources) {
            mResources = resources;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return TableResBook.insert(getApplicationContext(), mResources);
        }
    }

    /**
     * Its own mOnlineComic field shadows the activity's. It keeps the object from the intent even
     * after getComicInfo replaces the activity's field. A null comic returns false without a
     * write.
     */
    private class InsertComicMetaTask extends AsyncTask<Void, File, Boolean> {
        private OnlineComic mOnlineComic;

        public InsertComicMetaTask(OnlineComic onlineComic) {
            this.mOnlineComic = onlineComic;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mOnlineComic == null ? false
                    : TableMetaComic
                    .insertBook(getApplicationContext(), mOnlineComic);
        }
    }

    /**
     * Stores the description with the comic id, so getDescriptionByComicId can return it in the
     * error path on a later visit.
     */
    private class UpdateDescriptionTask extends AsyncTask<Void, File, Boolean> {
        private String mComicId;
        private String mDescription;

        public UpdateDescriptionTask(String comicId, String description) {
            this.mComicId = comicId;
            this.mDescription = description;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return TableMetaComic.updateDescriptionByComicId(getApplicationContext(),
                    mDescription, mComicId);
        }
    }
}
