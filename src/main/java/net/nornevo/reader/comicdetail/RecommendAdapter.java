/*
 * Binds a list of RecommendItem into grid-style cells and turns a tapped item into an OnlineComic
 * for NetBookInfoActivity. setData swaps in the list and redraws; getItemCount and
 * onBindViewHolder read that same list, and each bind sets a fresh click listener that captures
 * the item at that position.
 */
package net.nornevo.reader.comicdetail;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.recommend.RecommendItem;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.utils.ComicUtil;

/**
 * The row of recommended comics on the detail page (cover and name, as in the free comics grid).
 * Tapping one opens its own detail page.
 */
public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.ViewHolder> {
    private static final String TAG = RecommendAdapter.class.getName();
    private Context mContext;
    /**
     * Starts empty so the adapter can be attached before setData; setData stores the caller's list
     * reference, so later changes to that list show only after another notify.
     */
    private List<RecommendItem> mItems = new ArrayList<>();

    public RecommendAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<RecommendItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_main_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RecommendItem item = mItems.get(position);
        holder.name.setText(item.comic_name);
        holder.cover.setImageUrl(item.comic_cover, ComicKongApp.getApp().getImageLoader(), 200, 200, TAG);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the recommendation's fields into a new OnlineComic: comic_id becomes the
                // string id OnlineComic uses, and the source is marked ONLINE with the current
                // time as timestamp.
                OnlineComic comic = new OnlineComic();
                comic.id = String.valueOf(item.comic_id);
                comic.name = item.comic_name;
                comic.author = item.comic_author;
                comic.description = item.description;
                comic.comicCover = item.comic_cover;
                comic.rating = item.rating;
                comic.resourceCount = item.unauthorized_resource_count;
                comic.sourceType = SourceType.ONLINE;
                comic.timestamp = ComicUtil.getCurrentTime();
                Intent intent = new Intent(mContext, NetBookInfoActivity.class);
                // The key "onlineComic" is shared with StoreBannerAdapter and
                // StoreHotAndNewAdapter, which open the same page the same way.
                intent.putExtra("onlineComic", comic);
                mContext.startActivity(intent);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CustomNetworkImageView cover;
        TextView name;

        ViewHolder(View view) {
            super(view);
            // Both ids come from item_main_grid, the layout inflated in onCreateViewHolder.
            cover = (CustomNetworkImageView) view.findViewById(R.id.img_item);
            name = (TextView) view.findViewById(R.id.book_info);
        }
    }
}
