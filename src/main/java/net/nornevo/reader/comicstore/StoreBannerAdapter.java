/*
 * Feeds a ViewPager with one NetworkImageView per banner item, built in instantiateItem and
 * removed in destroyItem; the view itself is the page key, which isViewFromObject compares by
 * identity. Clicks start NetBookInfoActivity through the owning fragment.
 */
package net.nornevo.reader.comicstore;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.comicsotre.banner.BannerItem;

/**
 * One page per banner, showing its image. Tapping a banner that names a comic (objects.meta_id)
 * opens that comic's detail page.
 */
public class StoreBannerAdapter extends PagerAdapter {
    /**
     * Held by reference and read on every getCount and getItem call, so it must not be null.
     */
    private List<BannerItem> mBannerItems;
    private StoreMainFragment mFragment;

    public StoreBannerAdapter(List<BannerItem> bannerItems, StoreMainFragment fragment) {
        mBannerItems = bannerItems;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mBannerItems.size();
    }

    public BannerItem getItem(int position) {
        return mBannerItems.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the image view, so the object the pager hands back is that same
        // view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerItem item = getItem(position);
        NetworkImageView imageView = new NetworkImageView(container.getContext());
        // Center crop fills the whole page whatever the banner image's shape, cutting off the
        // overflow.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageUrl(item.imageUrl, ComicKongApp.getApp().getImageLoader());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.bannerObjects != null && item.bannerObjects.metaId > 0) {
                    // Only id, name and source are filled in; unlike the grids, no cover, author
                    // or timestamp travels with the comic.
                    OnlineComic comic = new OnlineComic();
                    comic.id = String.valueOf(item.bannerObjects.metaId);
                    comic.name = item.title;
                    comic.sourceType = SourceType.ONLINE;
                    Intent intent = new Intent(mFragment.getActivity(), NetBookInfoActivity.class);
                    intent.putExtra("onlineComic", comic);
                    // Started through the fragment rather than its activity, with the same
                    // "onlineComic" extra as the other comic lists.
                    mFragment.startActivity(intent);
                }
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
