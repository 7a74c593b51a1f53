/*
 * Shows a paged list of online comics: either search results for a keyword or the listing of one
 * category, fetched through VolleyApi and parsed from JSON. open packs the mode and the keyword
 * into an intent, onCreate reads them back in getData, and startSearchContent requests page 1.
 * Every response ends in onPostExecute, which shows the tip view when page 1 fails or is empty,
 * and otherwise replaces the list (page 1) or appends to it (later pages). Reaching the end of the
 * list while idle calls loadMore, gated by mAllowLoadMoreLock and mHasNext; tapping a row opens
 * NetBookInfoActivity for that comic.
 */
package net.nornevo.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {

    /**
     * Passed as the request tag when row covers are loaded in getView.
     */
    private final String TAG = getClass().getName();

    private ProgressBarItem mProgress;
    private ListView mLvResult;

    /**
     * Total pages reported by the last response's "page_count"; optInt gives 0 when the key is
     * absent.
     */
    private int mPageCount = 0;
    /**
     * Highest page loaded successfully, 0 before any; the next page to request is this plus one.
     */
    private int mLastPageIndex = 0;

    public static final int MODE_SEARCH = 1;
    public static final int MODE_CATEGORIES = 2;

    /**
     * Stays -1 when the intent carries no "mode", which makes getData finish the activity.
     */
    private int mMode = -1;

    private ContentListAdapter mAdapter = null;

    private List<OnlineComic> mOnlineComics = new ArrayList<>();

    private View mFooterView;

    private String mCatName;

    private String mFilter;

    private boolean mHasNext = false;

    /**
     * True means a load-more may start; loadMore's trigger clears it, and onPostExecute sets it
     * again 500 ms after each response, so one scroll cannot queue several page requests.
     */
    private boolean mAllowLoadMoreLock = false;

    private PageTipView mPageTipView;

    /**
     * Any mode other than the two constants returns without starting anything, so the extras read
     * in getData always match the mode.
     */
    public static void open(Context ctx, String keyword, int mode)
    {
        Intent intent = new Intent(ctx, SearchResultActivity.class);
        intent.putExtra("mode", mode);
        switch (mode)
        {
            case MODE_SEARCH:
                intent.putExtra("filter", keyword);
                break;
            case MODE_CATEGORIES:
                intent.putExtra("cat", keyword);
                break;
            default:
                return;
        }

        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        initWidgets();

        // When getData returns false it has already called finish, so no request is sent.
        if (getData(getIntent()))
            startSearchContent();

        needSwipeFinish();
    }

    private void initWidgets() {

        mProgress = (ProgressBarItem) findViewById(R.id.progress_loading);
        mLvResult = (ListView) findViewById(R.id.activity_result_lv_content);
        mLvResult.setOnItemClickListener(mOnItemClickListener);

        mFooterView = findViewById(R.id.activity_result_footer_view);
        mLvResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean mLastItemVisible = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is requested only if the previous response was handled, the last
                // row is near the bottom, and the server reported more pages. It also waits for
                // SCROLL_STATE_IDLE so that a fling does not trigger it.
                if (mAllowLoadMoreLock && mLastItemVisible && mHasNext) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        mAllowLoadMoreLock = false;
                        loadMore();
                    }
                }

                // While flinging, mScrolling makes getView skip cover downloads; returning to idle
                // clears it and notifyDataSetChanged rebinds the visible rows so their covers load
                // then.
                if (mAdapter != null) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            mAdapter.mScrolling = false;
                            mAdapter.notifyDataSetChanged();
                            System.gc();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            mAdapter.mScrolling = false;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            mAdapter.mScrolling = true;
                            break;
                        default:
                            mAdapter.mScrolling = false;
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The row before the last also counts; for example, with 20 rows, first 12 and 7
                // visible, 12+7=19 >= 19 is true.
                mLastItemVisible = ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1));
            }
        });
        mPageTipView = (PageTipView)findViewById(R.id.page_tip_view);
    }

    /**
     * With mLastPageIndex 2 and mPageCount 5 this asks for page 3; with 5 and 5 it does nothing.
     * The footer is a loading indicator that onPostExecute hides again.
     */
    private void loadMore() {
        if (mLastPageIndex < mPageCount) {
            switch (mMode) {
                case MODE_SEARCH:
                    mFooterView.setVisibility(ListView.VISIBLE);
                    getSearchResult(mFilter, mLastPageIndex + 1);
                    break;
                case MODE_CATEGORIES:
                    mFooterView.setVisibility(ListView.VISIBLE);
                    getCategoryResult(mCatName, mLastPageIndex + 1);
                    break;
            }
        }
    }

    /**
     * Reads the mode and its keyword and sets the title fragment's text; the layout must contain
     * fragment_title, or the cast result is null and the setTitle calls fail.
     */
    private boolean getData(Intent intent) {

        mMode = intent.getIntExtra("mode", mMode);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        switch (mMode) {
            case MODE_SEARCH:
                mFilter = intent.getStringExtra("filter");
                titleFragment.setTitle(getString(R.string.title_search_content, mFilter));
                break;
            case MODE_CATEGORIES:
                mCatName = intent.getStringExtra("cat");
                titleFragment.setTitle(mCatName);
                break;
            default:
                finish();
                return false;
        }

        return true;
    }

    /**
     * Always starts again from page 1; the retry button in onPostExecute uses it as well.
     */
    private void startSearchContent() {
        switch (mMode) {
            case MODE_SEARCH:
                getSearchResult(mFilter, 1);
                break;
            case MODE_CATEGORIES:
                getCategoryResult(mCatName, 1);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    /**
     * Stamps the tapped comic as an online source with the current time before passing it in the
     * intent; null items are ignored.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OnlineComic onlineComic = (OnlineComic) parent.getAdapter().getItem(position);
            if (null != onlineComic) {
                onlineComic.sourceType = SourceType.ONLINE;
                onlineComic.timestamp = ComicUtil.getCurrentTime();

                Intent intent = new Intent(SearchResultActivity.this, NetBookInfoActivity.class);
                intent.putExtra("onlineComic", onlineComic);
                startActivity(intent);
            }
        }

    };

    /**
     * Pages at or below mLastPageIndex are skipped, so a page already loaded is never fetched
     * twice. The full-screen progress shows only for page 1; later pages rely on the footer.
     */
    private void getSearchResult(String searchContent, final int pageIndex) {

        if (mLastPageIndex < pageIndex) {
            if (pageIndex == 1)
                startShowProgress();

            VolleyApi.getSearchResult(searchContent, pageIndex, new VolleyApi.OnResponseListener() {
                @Override
                public void onResponse(String strResult) {
                    List<OnlineComic> onlineComicList = new ArrayList<OnlineComic>();
                    JSONObject obj;
                    try {
                        obj = new JSONObject(strResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Error code 2 means a network or parse failure, 5 means no results and -1
                        // means success; onPostExecute branches on these.
                        onPostExecute(pageIndex, 2, null);
                        return;
                    }

                    // Page count is updated before the array is checked, so even an empty response
                    // changes it.
                    mPageCount = obj.optInt("page_count");
                    JSONArray booksArray = obj.optJSONArray("comics");

                    if (null != booksArray && booksArray.length() > 0) {
                        for (int i = 0; i < booksArray.length(); ++i) {
                            obj = booksArray.optJSONObject(i);
                            OnlineComic onlineComic = OnlineComic.parse(obj);
                            onlineComicList.add(onlineComic);
                        }
                        // Only a non-empty page advances the index; for example, page 3 with
                        // page_count 3 leaves mHasNext false and stops further loads.
                        mLastPageIndex = pageIndex;
                        if (mLastPageIndex >= mPageCount) {
                            mHasNext = false;
                        } else
                            mHasNext = true;

                        onPostExecute(pageIndex, -1, onlineComicList);
                    } else
                        onPostExecute(pageIndex, 5, null);
                }

                @Override
                public void onError(String error) {
                    onPostExecute(pageIndex, 2, null);
                }
            });
        }
    }

    /**
     * Unlike getSearchResult, this does not check mLastPageIndex; callers pass only page 1 or
     * mLastPageIndex + 1.
     */
    private void getCategoryResult(final String categoryName, final int pageIndex) {

        if (pageIndex == 1)
            startShowProgress();

        VolleyApi.getCategoryResult(categoryName, pageIndex, new VolleyApi.OnResponseListener() {
            @Override
            public void onResponse(String strResult) {
                List<OnlineComic> onlineComicList;
                JSONObject obj;
                try {
                    obj = new JSONObject(strResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onPostExecute(pageIndex, 2, null);
                    return;
                }

                mPageCount = obj.optInt("page_count");

                // The comics sit at index.books[0][categoryName]; a missing index or books array
                // is reported as code 2, the same as a failed connection.
                obj = obj.optJSONObject("index");
                JSONArray books = null != obj ? obj.optJSONArray("books") : null;

                if (null != books && books.length() > 0) {

                    obj = books.optJSONObject(0);
                    JSONArray booksArray = obj.optJSONArray(categoryName);

                    if (null != booksArray && booksArray.length() > 0) {
                        OnlineComic onlineComic;
                        onlineComicList = new ArrayList<OnlineComic>();
                        for (int i = 0; i < booksArray.length(); ++i) {
                            obj = booksArray.optJSONObject(i);
                            onlineComic = OnlineComic.parse(obj);
                            // skip adult-rated titles
                            if (onlineComic.rating < 18)
                                onlineComicList.add(onlineComic);
                        }
                        // A page whose items were all filtered out by rating still counts as
                        // loaded, so the index advances and an empty list reaches onPostExecute.
                        mLastPageIndex = pageIndex;
                        if (mLastPageIndex >= mPageCount) {
                            mHasNext = false;
                        } else
                            mHasNext = true;

                        onPostExecute(pageIndex, -1, onlineComicList);
                    } else
                        onPostExecute(pageIndex, 5, null);
                } else
                    onPostExecute(pageIndex, 2, null);
            }

            @Override
            public void onError(String error) {
                onPostExecute(pageIndex, 2, null);
            }
        });
    }

    /**
     * Binds comics to list rows and, while mScrolling is true, avoids starting cover downloads.
     */
    private class ContentListAdapter extends ArrayAdapter<OnlineComic> {
        private boolean mScrolling = false;

        public ContentListAdapter(Context context, List<OnlineComic> objects) {
            super(context, 0, objects);
        }

        /**
         * Rows are recycled via ViewHolder tags, so every field is set on each call, including to
         * empty text; otherwise a reused row would show values from another comic.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_list, parent, false);
                viewHolder.mName = (TextView) convertView.findViewById(R.id.name);
                viewHolder.mCover = (CustomNetworkImageView) convertView.findViewById(R.id.icon);
                viewHolder.mAuthor = (TextView) convertView.findViewById(R.id.author);
                viewHolder.mResourceCount = (TextView) convertView.findViewById(R.id.resource_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            OnlineComic item = getItem(position);

            if (!ComicUtil.isEmpty(item.name))
                viewHolder.mName.setText(item.name);
            else
                viewHolder.mName.setText("");

            if (!ComicUtil.isEmpty(item.author))
                viewHolder.mAuthor.setText(item.author);
            else
                viewHolder.mAuthor.setText("");

            // A negative resource count hides the badge by clearing the text and using a
            // transparent background.
            if (item.resourceCount >= 0) {
                viewHolder.mResourceCount.setText(item.resourceCount + "");
                viewHolder.mResourceCount.setBackgroundResource(R.drawable.bg_resource_count_text);
            } else {
                viewHolder.mResourceCount.setText("");
                viewHolder.mResourceCount.setBackgroundResource(R.drawable.reader_transparent);
            }

            if (!mScrolling)
                viewHolder.mCover.setImageUrl(item.comicCover, ComicKongApp.getApp().getImageLoader(), 100, 100, TAG);
            else {
                Drawable drawable = viewHolder.mCover.getDrawable();
                viewHolder.mCover.setImageBitmap(null);
                if (null != drawable)
                    drawable.setCallback(null);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView mName;
            public CustomNetworkImageView mCover;
            public TextView mAuthor;
            public TextView mResourceCount;
        }
    }

    /**
     * Page-1 outcomes drive the tip view: code 2 shows a retry button, code 5 shows a no-result
     * message with no button, and success hides it. Failures on later pages only hide the footer.
     */
    private void onPostExecute(int pageIndex, int errCode, List<OnlineComic> result) {
        if (pageIndex == 1) {
            stopShowProgress();

            switch (errCode) {
                case 2:
                    mPageTipView.setVisibility(View.VISIBLE);
                    mPageTipView.setText(R.string.prompt_connect_fail);
                    mPageTipView.setBtnOnClickListener(R.string.click_refresh, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPageTipView.setVisibility(View.GONE);
                            startSearchContent();
                        }
                    });
                    break;
                case 5:
                    mPageTipView.setVisibility(View.VISIBLE);
                    mPageTipView.setText(R.string.prompt_no_search_result);
                    mPageTipView.hideBtn();
                    break;
                default:
                    mPageTipView.setVisibility(View.GONE);
                    break;
            }
        }

        // Page 1 replaces the list and creates a new adapter around it. Later pages append to that
        // same list object, which the adapter wraps, so notifyDataSetChanged shows the new rows.
        // mAdapter exists by then because mHasNext only turns true after a successful page.
        if (null != result) {
            if (pageIndex == 1) {
                mOnlineComics = result;
                mAdapter = new ContentListAdapter(getApplicationContext(), mOnlineComics);
                mLvResult.setAdapter(mAdapter);
            } else {
                mOnlineComics.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }

        mFooterView.setVisibility(ListView.GONE);
        // Load-more is enabled again after a 500 ms delay, even after failures, so scrolling can
        // retry a failed later page.
        mFooterView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAllowLoadMoreLock = true;
            }
        }, 500);
    }

    private void startShowProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void stopShowProgress() {
        mProgress.setVisibility(View.GONE);
    }
}
