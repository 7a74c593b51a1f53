/*
 * Shows a paged grid of online comics, filling it first from a cached copy of page 1 and then from
 * the network, with an optional ad tile. onCreateView builds the pull-to-refresh grid and its
 * FreeComicsGridAdapter, then asks for page 1 and for ad data; pulling down repeats both.
 * Scrolling to the end while idle asks the adapter for the next page, guarded by
 * mAllowLoadMoreLock, which is cleared when a load starts and set again after it ends. Each page-1
 * response is cached for the next start, and the ad fields mBody and mAdItemToShow, set by
 * getAdData, decide through getCount whether the ad slot exists.
 */
package net.nornevo.reader.main;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchEntryActivity;
import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeComicFragment extends MainFragment {

	public static final String TAG = FreeComicFragment.class.getName();
	protected MainActivity mActivity;
	protected FreeComicsGridAdapter mAdapter;
	protected LinearLayout mFooterView;
	/** 翻页锁 */
	protected boolean mAllowLoadMoreLock = true;
	private PullToRefreshGridView mPullGridView;
	private AdItemToShow mAdItemToShow;
	private Body mBody;
	private int nColumns = 3;
	private Point mScreeSize = new Point(); // 当前设备屏幕尺寸

	// @formatter:off
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		private boolean mLastItemVisible = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The view's scroll state has changed.
			if (mAllowLoadMoreLock && mLastItemVisible && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mAllowLoadMoreLock = false;
				mAdapter.getNextPage();
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				System.gc();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The most important argument here is totalItemCount - it is the
			// total amount of views that you application has under the hood, and
			// the other important is firstVisibleItem + visibleItemCount which
			// is equal to the position of the last visible view.
			mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
		}
	};

	private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MobclickAgent.onEvent(mActivity, "comicDetail");
			// getItem returns null for the ad tile at position 1, so the null check below makes a
			// tap on that tile do nothing here; the ad's own click listener is set in getView.
			OnlineComic onlineComic = (OnlineComic) parent.getAdapter().getItem(position);
			if (onlineComic != null) {
				// Marks the comic as an online source and stamps the current time before handing
				// it to NetBookInfoActivity in the intent extra.
				onlineComic.sourceType = SourceType.ONLINE;
				onlineComic.timestamp = ComicUtil.getCurrentTime();

				Intent intent = new Intent(mActivity, NetBookInfoActivity.class);
				intent.putExtra("onlineComic", onlineComic);
				startActivity(intent);
			}
		}
	};

	// @formatter:on

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (MainActivity) getActivity();

		int screenWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = mActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		mScreeSize.x = screenWidth;
		mScreeSize.y = screenHeight;

		View view = inflater.inflate(R.layout.fragment_free_comic, container, false);
		// initWidgets must run first because it creates mAdapter, which getFirstPage and the ad
		// callbacks use.
		initWidgets(view);
		getFirstPage();
		getAdData();
		return view;
	}

	/**
	 * Shows cached page 1 at once, then requests a fresh page 1 that replaces it when it arrives;
	 * on Wi-Fi it also broadcasts the add-download action. GoogleFreeComicFragment overrides this
	 * to decide whether the network request happens.
	 */
	protected void getFirstPage() {
		mAdapter.getCacheData();
		mAdapter.refreshPage();

		if (NetworkManager.isWifi(getActivity())) {
			getActivity().sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
		}
	}

	private void initWidgets(View view) {
		mPullGridView = (PullToRefreshGridView) view.findViewById(R.id.fragment_free_comic_pull_grid_view);
		// Set a listener to be invoked when the list will be refreshed.
		mPullGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// A pull refresh reloads page 1, which restarts paging, and picks a new ad.
		mPullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			// @formatter:off
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				mAdapter.refreshPage();
				getAdData();
			}
			// @formatter:on
		});
		mFooterView = (LinearLayout) view.findViewById(R.id.fragment_free_comic_load_more);
		mPullGridView.getRefreshableView().setOnScrollListener(mScrollListener);
		mPullGridView.setOnItemClickListener(gridClickListener);

		// The same column count sizes both the grid and the adapter's tiles, so tile width matches
		// column width.
		int nColumns = getColumns();
		mPullGridView.getRefreshableView().setNumColumns(nColumns);
		mAdapter = new FreeComicsGridAdapter(nColumns);
		mAdapter.setRelatedRefresher(mPullGridView);
		mPullGridView.getRefreshableView().setAdapter(mAdapter);
		mPullGridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		mPullGridView.getRefreshableView().setFastScrollAlwaysVisible(true);

	}

	/**
	 * Fits as many columns as the width allows with 40 units of margin per tile and overall. With
	 * Consts.screenWidth 1080 and an image width of 200: 1040 / 240 = 4.33, floor 4 > 3, so 4
	 * columns; at 720: 680 / 240 = 2.83, so the value stays 3.
	 */
	private int getColumns() {
		// 至少三列，屏幕足够宽时增加列数
		float fProportion = (float) (Consts.screenWidth - 40)
				/ (getResources().getDimension(R.dimen.item_main_grid_img_width) + 40);
		if (Math.floor(fProportion) > 3) {
			nColumns = (int) Math.floor(fProportion);
		}
		return nColumns;
	}

	// @formatter:off
	@Override
	public void onPauseFragment() {
		// Hides the title-bar button that onResumeFragment installs.
		mActivity.showRightBtn(false);
	};

	@Override
	public void onResumeFragment() {
		// 设置标题栏右侧按钮和标题
		mActivity.setRightBtn(R.drawable.btn_freecomic_title_right_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, SearchEntryActivity.class));
			}
		});
		mActivity.setTitle(getString(R.string.title_last_update));
		// Makes the grid call getCount again, which re-reads the ad fields, so an ad that arrived
		// while the fragment was hidden appears.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	};

	// @formatter:on

	/** 内部类，Adapater */
	public class FreeComicsGridAdapter extends BaseAdapter {
		public static final int NONE_SELECT_MODE = 250;
		public static final int MULTI_SELECT_MODE = 251;
		private static final String CATEGORY_LAST_UPDATE = "\u6700\u8fd1\u66f4\u65b0";
		private PullToRefreshGridView mRefresher;
		private LayoutInflater mLayoutInflater;
		/**
		 * Paging state: mPageCount is the page total from the latest response, mPageIndex the
		 * highest page shown, and mCurrPageIndex the page last requested.
		 */
		private int mPageCount = 0;
		private int mPageIndex = 0;
		private int mCurrPageIndex = 1;
		private List<OnlineComic> mNetBooks = new ArrayList<OnlineComic>();
		// @formatter:off
		private AbsListView.LayoutParams mImageViewLayoutParams;
		
		/**
		 * Recomputed in each getCount call and read by getItem and getView, so those depend on
		 * getCount having run after the ad fields last changed.
		 */
		boolean mShowAd = false;
		private Bitmap mAdBitmap = null;
		private float mItemWidth;
		private float mItemHeight;
		// @formatter:on

		public FreeComicsGridAdapter(int nColumns) {
			// Tile width is the column's share of the width less 40, but not below the image-width
			// dimension, and height keeps a 188:310 ratio. With 1080 wide and 4 columns: 1040 / 4
			// - 40 = 220, height 220 * 310 / 188 ≈ 362. If Consts.screenWidth is 0 the tiles fill
			// their cell.
			mLayoutInflater = LayoutInflater.from(mActivity);
			if (Consts.screenWidth != 0) {

				mItemWidth = (Consts.screenWidth - 40) / nColumns - 40;
				if (mItemWidth < getResources().getDimension(R.dimen.item_main_grid_img_width)) {
					mItemWidth = getResources().getDimension(R.dimen.item_main_grid_img_width);
				}
				mItemHeight = (mItemWidth * 310) / 188;
				mImageViewLayoutParams = new AbsListView.LayoutParams((int) mItemWidth, (int) mItemHeight);
			} else {
				mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT);
			}
		}

		/** 设置适配器数据源 */
		private synchronized void setAdapterData(List<OnlineComic> netBooks, boolean refresh) {
			// refresh true replaces the list and false appends to it; a null list leaves
			// everything unchanged.
			if (netBooks != null) {

				if (refresh) {
					mNetBooks.clear();
				}

				mNetBooks.addAll(netBooks);
				notifyDataSetChanged();
			}
		}

		public void setRelatedRefresher(PullToRefreshGridView refresher) {
			mRefresher = refresher;
		}

		/** 从缓存加载第一页数据 */
		public void getCacheData() {
			// 先填充缓存
			String cacheData = ComicSettings.getInstance(getActivity()).getFirstPage();
			JSONObject countJsonObject;

			ArrayList<OnlineComic> onlineComics = new ArrayList<OnlineComic>();
			try {
				countJsonObject = new JSONObject(cacheData);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// Reads the page-1 response cached by getData, with the same parsing and the same
			// rating filter; cache text that isn't valid JSON returns before anything is shown.
			mPageCount = countJsonObject.optInt("page_count");
			JSONObject indexObject = countJsonObject.optJSONObject("index");
			JSONArray booksArray = indexObject.optJSONArray("books");
			JSONArray jsonArray = booksArray.optJSONObject(0).optJSONArray(CATEGORY_LAST_UPDATE);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemObject = jsonArray.optJSONObject(i);
				OnlineComic onlineComic = OnlineComic.parse(itemObject);

				// 只添加非18+内容
				if (onlineComic.rating < 18) {
					onlineComics.add(onlineComic);
				}
			}

			FreeComicFragment.this.mAdapter.setAdapterData(onlineComics, true);
			// mPageIndex holds the highest page shown since page 1 was last loaded. With
			// mCurrPageIndex still 1, this marks the cached data as page 1.
			if (mCurrPageIndex > mPageIndex) {
				mPageIndex = mCurrPageIndex;
			}
		}

		/** 加载下一页数据 */
		public void getNextPage() {
			// Loads only while a further page exists; the footer stays visible until the response
			// or error hides it.
			if (mPageIndex < mPageCount) {

				mFooterView.setVisibility(View.VISIBLE);
				getData(mPageIndex + 1);
			}
		}

		/** 重新加载第一页数据 */
		public void refreshPage() {
			getData(1);
		}

		/**
		 * Requests one page and on success reads the page count and the books list under
		 * CATEGORY_LAST_UPDATE, dropping items rated 18 or above. Page 1 replaces the list and is
		 * cached for getCacheData; other pages are appended.
		 */
		private void getData(final int pageNum) {
			// Recorded before the request; each response reads its own pageNum to choose between
			// replacing and appending.
			mCurrPageIndex = pageNum;
			// Past the last known page, any page other than 1 ends with a notice and the loading
			// indicators hidden, and no request is made.
			if (mCurrPageIndex > mPageCount && pageNum != 1) {
				Toast.makeText(getActivity(), "\u6ca1\u6709\u66f4\u591a\u4e86", Toast.LENGTH_SHORT).show();
				mRefresher.onRefreshComplete();
				mFooterView.setVisibility(View.GONE);
				return;
			}

			VolleyApi.getFreeComics(pageNum, new VolleyApi.OnResponseListener() {

				@Override
				public void onResponse(String response) {
					JSONObject countJsonObject;
					try {
						countJsonObject = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that isn't JSON, or lacks "index", is handled the same way as a
						// network failure.
						onError(e.getMessage());
						return;
					}

					ArrayList<OnlineComic> onlineComics = new ArrayList<OnlineComic>();
					mPageCount = countJsonObject.optInt("page_count");
					JSONObject indexObject = countJsonObject.optJSONObject("index");
					if (indexObject == null) {
						onError(response);
						return;
					}
					JSONArray booksArray = indexObject.optJSONArray("books");
					JSONArray jsonArray = booksArray.optJSONObject(0).optJSONArray(CATEGORY_LAST_UPDATE);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObject = jsonArray.optJSONObject(i);
						OnlineComic onlineComic = OnlineComic.parse(itemObject);

						// 只添加非18+内容
						if (onlineComic.rating < 18) {
							onlineComics.add(onlineComic);
						}
					}

					// 第一次加载时压缓存
					if (pageNum == 1) {
						// The raw text is stored, not the parsed list, so getCacheData repeats the
						// parsing at the next start.
						ComicSettings.getInstance(FreeComicFragment.this.mActivity).putFirstPage(response);
						// 刷新适配器 第一次强制刷新
						FreeComicFragment.this.mAdapter.setAdapterData(onlineComics, true);
					} else {
						// 刷新适配器
						FreeComicFragment.this.mAdapter.setAdapterData(onlineComics, false);
					}

					// On a page-1 success in the "Google Play" channel, read from the
					// UMENG_CHANNEL manifest metadata, this records loadGoogleSuccess, which
					// GoogleFreeComicFragment reads at start to skip its dialog.
					if (1 == pageNum) {
						try {
							ApplicationInfo appInfo = mActivity.getPackageManager()
									.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
							String cid = appInfo.metaData.getString("UMENG_CHANNEL");
							if ("Google Play".equalsIgnoreCase(cid)) {
								ComicKongApp.getApp().putBoolean("loadGoogleSuccess", true);
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

					}
					// A fresh page 1 (refresh) starts paging over.
					if (pageNum > mPageIndex || pageNum == 1) {
						mPageIndex = pageNum;
					}

					// 结束动画
					mRefresher.onRefreshComplete();
					// 隐藏footerView
					mFooterView.setVisibility(View.GONE);
					// 延时设置标记量,避免listview一次性加载多页
					mFooterView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAllowLoadMoreLock = true;
						}
					}, 500);

					// 滚动Gridview
					if (pageNum != 1) {
						scrollGridView();
					}

				}

				@Override
				public void onError(String error) {
					Toast.makeText(FreeComicFragment.this.mActivity, R.string.prompt_connect_fail, Toast.LENGTH_SHORT)
							.show();
					mRefresher.onRefreshComplete();
					mFooterView.setVisibility(View.GONE);
					// Unlike onResponse, the lock reopens at once here, so the next idle scroll
					// can retry.
					mAllowLoadMoreLock = true;
				}
			});

		}

		private void scrollGridView() {
		}

		@Override
		public int getCount() {
			// Also refreshes mShowAd from the ad fields. No books gives zero even with an ad
			// ready; otherwise the ad adds one slot, so 10 books with an ad give 11.
			int size = 0;
			if (mBody != null && mAdItemToShow != null) {
				mShowAd = true;
			} else {
				mShowAd = false;
			}
			if (mNetBooks == null || mNetBooks.size() == 0) {
				return size;
			}

			size = mNetBooks.size();
			if (mShowAd) {
				size++;
			}
			return size;

		}

		@Override
		public OnlineComic getItem(int position) {
			// With the ad shown, position 1 is the ad and later positions shift back by one:
			// position 5 returns book 4, position 0 returns book 0.
			if (!mShowAd) {
				return mNetBooks.get(position);
			}

			if (position == 0) {
				return mNetBooks.get(position);
			}

			// The second item is Ad, so we just return null
			if (position == 1) {
				return null;
			}

			return mNetBooks.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mLayoutInflater.inflate(R.layout.item_main_grid, parent, false);
			} else {
				view = convertView;
				// A recycled ad tile is not reused for a comic; a fresh view is inflated so the
				// ad's click listener and tag don't carry over.
				if ("Ad".equals(view.getTag())) {
					view = mLayoutInflater.inflate(R.layout.item_main_grid, parent, false);
				}
			}
			view.setLayoutParams(mImageViewLayoutParams);

			// Here we use LocalImageView to mimic NetworkImageView because we
			// also need to load Image locally
			CustomNetworkImageView iv = (CustomNetworkImageView) view.findViewById(R.id.img_item);
			// Clears both image sources first, since a recycled view may still show another item's
			// picture.
			iv.setImageBitmap(null);
			iv.setLocalImageBitmap(null);

			TextView tv = (TextView) view.findViewById(R.id.book_info);
			
			if (mShowAd && position == 1) {
				// Decoded once per ad and reused until it is recycled.
				if (mAdBitmap == null || mAdBitmap.isRecycled()) {
					mAdBitmap = PayloadParser.getPayloadBitmap(mBody, mAdItemToShow.filePath);
				} 
				iv.setLocalImageBitmap(mAdBitmap);
				tv.setText(mAdItemToShow.name);
				
				//Handle click on ad
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PayloadParser.onClick(mBody, mActivity, mAdItemToShow.filePath);
					}
				});
				
				// The tag lets the next getView call recognize this view as an ad tile when it
				// comes back for reuse.
				view.setTag("Ad");
			} else {
				// -------Load Normal OnlineComic Data----------//
				OnlineComic item = getItem(position);
				tv.setText(item.name);
				iv.setImageUrl(item.comicCover, ComicKongApp.getApp().getImageLoader(), 200, 200, TAG);
				view.setTag("OnlineComic");
			}

			return view;
		}
	}

	/**
	 * Picks one ad at random from the "category" list and parses its payload; only when both steps
	 * succeed are mBody and mAdItemToShow set, otherwise both are cleared and getCount drops the
	 * ad slot. Success also clears the cached bitmap so getView decodes the new ad.
	 */
	private void getAdData() {
		VolleyApi.getAdData("category", 166, 222, mActivity.getScreenInches(),
				new VolleyApi.OnAdDataResponseListener() {
					@Override
					public void onSuccess(List<AdItem2> adItems) {
						final AdItemToShow adItemToShow = AdParser2.getRandomAdItem(adItems);
						if (adItemToShow == null) {
							mBody = null;
							mAdItemToShow = null;
							return;
						}

						PayloadParser.parsePayload(getActivity(), adItemToShow.filePath,
								new PayloadParser.PayloadParserListener() {

							@Override
							public void onSuccess(Body body) {
								mBody = body;
								mAdItemToShow = adItemToShow;
								mAdapter.mAdBitmap = null;
							}

							@Override
							public void onFail(String error) {
								mBody = null;
								mAdItemToShow = null;
							}
						});
					}

					@Override
					public void onFail() {
						mBody = null;
						mAdItemToShow = null;
					}
				});
	}

}
