/*
 * Builds the comic store home screen: a banner pager with one dot per page and a title/subtitle,
 * two horizontal comic rows and a horizontal category row. onCreateView inflates the layout,
 * initLayout finds the views and attaches empty adapters, and only then does getData fill them.
 * getData fills them first from raw strings cached in app preferences, then from three network
 * requests whose successful parses replace what is shown and overwrite the cache. Banner page
 * changes go to setNavigation, which keeps the checked dot and the title text on the selected
 * page.
 */
package net.nornevo.reader.comicstore;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchEntryActivity;
import net.nornevo.reader.SearchResultActivity;
import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.MainFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.comicsotre.StoreParser;
import net.nornevo.reader.model.comicsotre.banner.BannerItem;
import net.nornevo.reader.model.comicsotre.banner.BannerParser;
import net.nornevo.reader.model.comicsotre.banner.BannerResult;
import net.nornevo.reader.ui.ViewPager;
import net.nornevo.reader.utils.Consts;

public class StoreMainFragment extends MainFragment {
    /**
     * Stays null until the first setBannerData call, which is why setNavigation checks it before
     * touching the dots.
     */
    private StoreBannerAdapter mBannerAdapter;
    private StoreHotAndNewAdapter mHotAdapter;
    private StoreHotAndNewAdapter mNewAdapter;
    private StoreCategoryAdapter mCategoryAdapter;

    private ViewPager mBannerViewPager;
    private TextView mTopTitle;
    private TextView mTopSecondTitle;
    private RecyclerView mHotRecyclerView;
    private RecyclerView mNewRecyclerView;
    private RecyclerView mCategoryRecyclerView;

    /**
     * Holds one CheckBox per banner item, with child index equal to page index; setNavigation
     * casts children by that index.
     */
    private LinearLayout mNavigationContainer;

    private ScrollView mContainer;
    /**
     * Assigned in onCreateView, so onResumeFragment relies on the view having been created first.
     */
    private MainActivity mActivity;

    @Override
    public void onResumeFragment() {
        mActivity.setTitle(getString(R.string.slide_menu_store));
        mActivity.setRightBtn(R.drawable.btn_freecomic_title_right_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, SearchEntryActivity.class));
            }
        });
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = (MainActivity) getActivity();
        // When the sliding menu closes while this fragment is the current one, the child views of
        // both comic rows are dropped and the adapters notified so the rows are rebuilt from their
        // data; the instanceof guard keeps this from running while another fragment is shown.
        mActivity.getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                if (mActivity.getCurFragment() instanceof StoreMainFragment) {
                    mHotRecyclerView.removeAllViews();
                    mHotAdapter.notifyDataSetChanged();
                    mNewRecyclerView.removeAllViews();
                    mNewAdapter.notifyDataSetChanged();
                }
            }
        });

        // The root is the ScrollView itself; initLayout and the refresh view look up every child
        // inside it, so this must run before initLayout.
        mContainer = (ScrollView) inflater.inflate(R.layout.fragment_comic_store_layout, container, false);

        initLayout();

        // Must follow initLayout, because the category data and the cached parse callbacks call
        // methods on the adapters created there.
        getData();

        return mContainer;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initLayout() {
        mBannerViewPager = (ViewPager) mContainer.findViewById(R.id.fragment_comic_store_top_viewpager);
        // Only page selection matters here; it moves the checked dot and the titles to the new
        // page.
        mBannerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTopTitle = (TextView) mContainer.findViewById(R.id.fragment_comic_store_top_title);
        mTopSecondTitle = (TextView) mContainer.findViewById(R.id.fragment_comic_store_top_second_title);

        mHotRecyclerView = (RecyclerView) mContainer.findViewById(R.id.fragment_comic_store_hot_recycler_view);
        mNewRecyclerView = (RecyclerView) mContainer.findViewById(R.id.fragment_comic_store_new_recycler_view);

        mCategoryRecyclerView = (RecyclerView) mContainer.findViewById(R.id.fragment_comic_store_category_recycler_view);

        mNavigationContainer = (LinearLayout) mContainer.findViewById(R.id.fragment_comic_store_navigation_points_parent);

        CustomRefreshView refreshView = new CustomRefreshView(mActivity);
        refreshView.init(mActivity, mContainer.findViewById(R.id.fragment_comic_store_hot_and_new_parent), mContainer);

        mContainer.findViewById(R.id.fragment_comic_store_hot_tv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each "more" link opens SearchResultActivity in category mode with a fixed title
                // string.
                SearchResultActivity.open(mActivity, "最近更新", SearchResultActivity.MODE_CATEGORIES);
            }
        });
        mContainer.findViewById(R.id.fragment_comic_store_new_tv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchResultActivity.open(mActivity, "本周排行", SearchResultActivity.MODE_CATEGORIES);
            }
        });

        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getActivity());
        categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCategoryRecyclerView.setLayoutManager(categoryLayoutManager);

        mCategoryAdapter = new StoreCategoryAdapter(this);
        mCategoryRecyclerView.setAdapter(mCategoryAdapter);

        LinearLayoutManager hotLayoutManager = new LinearLayoutManager(getActivity());
        hotLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mHotRecyclerView.setLayoutManager(hotLayoutManager);

        // The hot and new rows use the same adapter class but separate instances, so each keeps
        // its own list.
        mHotAdapter = new StoreHotAndNewAdapter(this);
        mHotRecyclerView.setAdapter(mHotAdapter);

        LinearLayoutManager newLayoutManager = new LinearLayoutManager(getActivity());
        newLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mNewRecyclerView.setLayoutManager(newLayoutManager);

        mNewAdapter = new StoreHotAndNewAdapter(this);
        mNewRecyclerView.setAdapter(mNewAdapter);
    }

    private void getData() {
        // The category row comes from five fixed local drawables and needs no network or cache.
        List<Integer> categoryDrawables = new ArrayList<>();
        categoryDrawables.add(R.drawable.fragment_comic_store_category_xiju);
        categoryDrawables.add(R.drawable.fragment_comic_store_category_shaonian);
        categoryDrawables.add(R.drawable.fragment_comic_store_category_shaonv);
        categoryDrawables.add(R.drawable.fragment_comic_store_category_baihe);
        categoryDrawables.add(R.drawable.fragment_comic_store_category_tiyu);
        setCategoryData(categoryDrawables);


        // Passes the cached banner string, or null when nothing has been cached, to the parser;
        // the failure callbacks here do nothing, so the banner stays unset until a later parse
        // succeeds.
        BannerParser.parseBanner(ComicKongApp.getApp().getString(Consts.PREF_KEY_STORE_BANNER_DATA, null),
                new BannerParser.BannerParserListener() {
            @Override
            public void onSuccess(BannerResult bannerResult) {
                setBannerData(bannerResult.bannerItems);
            }

            @Override
            public void onFail(String errorMsg) {

            }
        });

        StoreParser.parseHot(ComicKongApp.getApp().getString(Consts.PREF_KEY_STORE_HOT_DATA, null),
                new StoreParser.StoreDataParserListener() {
            @Override
            public void onSuccess(ArrayList<OnlineComic> onlineComics) {
                setHotData(onlineComics);
            }

            @Override
            public void onFail(String errorMsg) {

            }
        });

        StoreParser.parseNew(ComicKongApp.getApp().getString(Consts.PREF_KEY_STORE_NEW_DATA, null),
                new StoreParser.StoreDataParserListener() {
            @Override
            public void onSuccess(ArrayList<OnlineComic> onlineComics) {
                setNewData(onlineComics);
            }

            @Override
            public void onFail(String errorMsg) {

            }
        });

        // Each network result is shown and cached only after it parses with non-null items, so a
        // failed request or a bad response leaves both the screen and the stored copy unchanged.
        // The raw response, not the parsed list, is stored, and the cache path above parses that
        // string again on the next creation.
        VolleyApi.getStoreBanner(new VolleyApi.OnResponseListener() {
            @Override
            public void onResponse(final String response) {
                BannerParser.parseBanner(response, new BannerParser.BannerParserListener() {
                    @Override
                    public void onSuccess(BannerResult bannerResult) {
                        if (bannerResult != null && bannerResult.bannerItems != null) {
                            setBannerData(bannerResult.bannerItems);
                            ComicKongApp.getApp().putString(Consts.PREF_KEY_STORE_BANNER_DATA, response);
                        }
                    }

                    @Override
                    public void onFail(String errorMsg) {

                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });

        // Same pattern as the banner: on a non-null parsed list the hot row is replaced and the
        // raw response becomes the new cached copy.
        VolleyApi.getStoreHot(new VolleyApi.OnResponseListener() {
            @Override
            public void onResponse(final String response) {
                StoreParser.parseHot(response, new StoreParser.StoreDataParserListener() {
                    @Override
                    public void onSuccess(ArrayList<OnlineComic> onlineComics) {
                        if (onlineComics != null) {
                            setHotData(onlineComics);
                            ComicKongApp.getApp().putString(Consts.PREF_KEY_STORE_HOT_DATA, response);
                        }
                    }

                    @Override
                    public void onFail(String errorMsg) {

                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });

        // Same pattern for the new row and its cache key.
        VolleyApi.getStoreNew(new VolleyApi.OnResponseListener() {
            @Override
            public void onResponse(final String response) {
                StoreParser.parseNew(response, new StoreParser.StoreDataParserListener() {
                    @Override
                    public void onSuccess(ArrayList<OnlineComic> onlineComics) {
                        if (onlineComics != null) {
                            setNewData(onlineComics);
                            ComicKongApp.getApp().putString(Consts.PREF_KEY_STORE_NEW_DATA, response);
                        }
                    }

                    @Override
                    public void onFail(String errorMsg) {

                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Creates a new adapter on every call, so the cached result and the network result each
     * replace the pager's contents. The dots are then rebuilt around the pager's current item: for
     * 3 items with current item 1, three CheckBoxes are added and only the second is checked, and
     * the titles come from item 1.
     */
    private void setBannerData(List<BannerItem> bannerItems) {
        mBannerAdapter = new StoreBannerAdapter(bannerItems, this);
        mBannerViewPager.setAdapter(mBannerAdapter);

        int position = mBannerViewPager.getCurrentItem();
        // 清除旧的
        mNavigationContainer.removeAllViews();
        for (int i = 0; i < bannerItems.size(); i++) {
            CheckBox checkBox = new CheckBox(mActivity);
            // The padding is in raw pixels, not density-independent units.
            checkBox.setPadding(2, 0, 2, 0);
            checkBox.setButtonDrawable(R.drawable.navigation_selector);
            if (i == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            mNavigationContainer.addView(checkBox);
        }
        // Concatenating with "" turns the field into a String; a null field shows as the text
        // "null".
        mTopTitle.setText("" + mBannerAdapter.getItem(position).title);
        mTopSecondTitle.setText("" + mBannerAdapter.getItem(position).desc);
    }

    private void setHotData(ArrayList<OnlineComic> onlineComics) {
        mHotAdapter.setData(onlineComics);

        // The scroll is posted to the UI thread's queue so it runs after the new data has been
        // set, returning the row to its first item.
        mHotRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mHotRecyclerView.scrollToPosition(0);
            }
        });
    }

    private void setCategoryData(List<Integer> categoryDrawables) {
        mCategoryAdapter.setData(categoryDrawables);
    }

    private void setNewData(ArrayList<OnlineComic> onlineComics) {
        mNewAdapter.setData(onlineComics);

        mNewRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mNewRecyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Loops over the adapter count and casts container children by index; this holds because
     * setBannerData adds exactly one CheckBox per item from the same list.
     */
    private void setNavigation(int position) {
        if (mBannerAdapter != null) {
            for (int i = 0; i < mBannerAdapter.getCount(); i++) {
                ((CheckBox)mNavigationContainer.getChildAt(i)).setChecked(i == position);
            }
            mTopTitle.setText("" + mBannerAdapter.getItem(position).title);
            mTopSecondTitle.setText("" + mBannerAdapter.getItem(position).desc);
        }
    }
}
