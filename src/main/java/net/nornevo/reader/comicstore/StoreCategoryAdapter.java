/*
 * Shows a row of drawable ids as pictures and, on a tap, opens SearchResultActivity in category
 * mode with the name getCategoryName maps that drawable to. setData replaces the list and redraws;
 * binding and clicks both read the drawable id stored at the position.
 */
package net.nornevo.reader.comicstore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.SearchResultActivity;

/**
 * A row of category pictures. Tapping one lists that category's comics.
 */
public class StoreCategoryAdapter extends RecyclerView.Adapter<StoreCategoryAdapter.ViewHolder> {
    private StoreMainFragment mFragment;
    /**
     * Empty until setData, so the row can be attached first; setData keeps the caller's list
     * reference.
     */
    private List<Integer> mDrawables = new ArrayList<>();

    public StoreCategoryAdapter(StoreMainFragment fragment) {
        mFragment = fragment;
    }

    public void setData(List<Integer> drawables) {
        mDrawables = drawables;
        notifyDataSetChanged();
    }

    /**
     * The category each picture stands for, as the server names it.
     */
    private static String getCategoryName(int drawable) {
        // Compared one by one because resource ids are plain ints; any drawable not listed yields
        // null.
        if (drawable == R.drawable.fragment_comic_store_category_xiju) {
            return "喜剧";
        } else if (drawable == R.drawable.fragment_comic_store_category_shaonian) {
            return "少年";
        } else if (drawable == R.drawable.fragment_comic_store_category_shaonv) {
            return "少女";
        } else if (drawable == R.drawable.fragment_comic_store_category_baihe) {
            return "百合";
        } else if (drawable == R.drawable.fragment_comic_store_category_tiyu) {
            return "体育";
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mDrawables.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // With adjustViewBounds and a wrap width, each picture is as wide as its image's aspect
        // ratio allows at the row's full height.
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as a final local so the listener keeps the id of this binding, not what the
        // position holds later.
        final int drawable = mDrawables.get(position);
        ((ImageView) holder.itemView).setImageResource(drawable);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time; a drawable without a name leaves the tap unanswered.
                String name = getCategoryName(drawable);
                if (name != null) {
                    SearchResultActivity.open(mFragment.getActivity(), name, SearchResultActivity.MODE_CATEGORIES);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }
}
