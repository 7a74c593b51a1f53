/*
 * Binds a list of OnlineComic objects into grid cells and starts NetBookInfoActivity for the
 * tapped one. Unlike RecommendAdapter, no new comic is built: the listener passes the list's own
 * object after updating it.
 */
package net.nornevo.reader.comicstore;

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
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.utils.ComicUtil;

/**
 * A row of comics (cover and name, as in the free comics grid) for the hot or the new section.
 * Tapping one opens its detail page.
 */
public class StoreHotAndNewAdapter extends RecyclerView.Adapter<StoreHotAndNewAdapter.ViewHolder> {
    private static final String TAG = StoreHotAndNewAdapter.class.getName();
    private StoreMainFragment mFragment;
    /**
     * Starts empty; setData stores the caller's ArrayList itself, so that list is shared with
     * whoever built it.
     */
    private List<OnlineComic> mComics = new ArrayList<>();

    public StoreHotAndNewAdapter(StoreMainFragment fragment) {
        mFragment = fragment;
    }

    public void setData(ArrayList<OnlineComic> comics) {
        mComics = comics;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mComics.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches the view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OnlineComic comic = mComics.get(position);
        holder.name.setText(comic.name);
        holder.cover.setImageUrl(comic.comicCover, ComicKongApp.getApp().getImageLoader(), 200, 200, TAG);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These writes change the object held in mComics, so the list keeps the ONLINE
                // source and the tap time after the page opens; each tap overwrites the timestamp.
                comic.sourceType = SourceType.ONLINE;
                comic.timestamp = ComicUtil.getCurrentTime();
                Intent intent = new Intent(mFragment.getActivity(), NetBookInfoActivity.class);
                // Shares the "onlineComic" key with the other comic lists and starts the page
                // through the fragment.
                intent.putExtra("onlineComic", comic);
                mFragment.startActivity(intent);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CustomNetworkImageView cover;
        TextView name;

        ViewHolder(View view) {
            super(view);
            // Cell views come from item_main_grid, the same layout the recommendation row uses.
            cover = (CustomNetworkImageView) view.findViewById(R.id.img_item);
            name = (TextView) view.findViewById(R.id.book_info);
        }
    }
}
