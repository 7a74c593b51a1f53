/*
 * Shows the side menu as a grid of six entries whose positions are MainActivity's page indexes. On
 * startup it asks the activity to show page 0. Tapping another entry switches the page and records
 * the new index, then redraws the grid so the chosen entry is highlighted. Any tap closes the
 * menu. mCurIndex is the menu's own copy of the selection and is changed only by taps.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = MenuFragment.class.getName();

    private MainActivity mActivity;
    private int mCurIndex = 0;

    private MenuGridAdapter mMenuGridAdapter;
    private GridView mGridView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be attached to MainActivity.
        mActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // 检测设备是否为平板
        boolean isPad = ComicUtil.isPad(this.getActivity());
        // The same tablet check also decides the menu width in MainActivity.
        if (isPad)
            view.setBackgroundResource(R.drawable.fragment_menu_bg_hd);
        else
            view.setBackgroundResource(R.drawable.fragment_menu_bg_phone);

        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(TAG, "onActivityCreated");
        // Shows page 0 with nothing to pause; if the activity's page list is still empty,
        // switchPage does nothing because index 0 is out of range.
        mActivity.switchPage(-1, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    private void initView(View view){
        mGridView = (GridView) view.findViewById(R.id.fragment_menu_gridView);
        mGridView.setOnItemClickListener(this);
        mMenuGridAdapter = new MenuGridAdapter(getActivity(),getItems());
        mGridView.setAdapter(mMenuGridAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?>parent,View view,int position,long id) {
        // Tapping the current entry leaves the pages unchanged but still closes the menu.
        if (position != mCurIndex) {
            // 需要切换UI
            mActivity.switchPage(mCurIndex, position);
            // Updated after the switch so switchPage receives the old index to pause; e.g. moving
            // from 0 to 4 pauses page 0 and shows page 4.
            mCurIndex = position;
            // Rebuilds every cell so getView moves the highlight to the new mCurIndex.
            mMenuGridAdapter.notifyDataSetInvalidated();
        }
        mActivity.showContent();
    }

    /**
     * The order here fixes which page each entry opens; reordering needs the same change in
     * MainActivity's page list.
     */
    private List<GridItem> getItems(){
        List<GridItem> list = new ArrayList<MenuFragment.GridItem>();
        GridItem gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_comics);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_comics_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_comics_reversal_selector;
        list.add(gridItem);

        gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_bookshelf);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_shelf_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_shelf_reversal_selector;
        list.add(gridItem);

        gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_favorite);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_collection_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_collection_reversal_selector;
        list.add(gridItem);

        gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_history);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_history_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_history_reversal_selector;
        list.add(gridItem);

        gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_download);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_download_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_download_reversal_selector;
        list.add(gridItem);

        gridItem = new GridItem();
        gridItem.mIconName = getString(R.string.slide_menu_setting);
        gridItem.mIconRes = R.drawable.fragment_menu_btn_setting_selector;
        gridItem.mIconResReversal = R.drawable.fragment_menu_btn_setting_reversal_selector;
        list.add(gridItem);

        return list;
    }

    /**
     * One entry: its label, normal icon background, and the reversal background used while it is
     * selected.
     */
    public class GridItem{
        String mIconName;
        int mIconRes;
        int mIconResReversal;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own layout.
     */
    public class MenuGridAdapter extends ArrayAdapter<GridItem>{

        public MenuGridAdapter(Context context, List<GridItem>objects) {
            super(context, 0,objects);
       }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A new cell gets its views looked up and cached in a ViewHolder; a recycled cell
            // reuses the holder stored in its tag.
            if(null == convertView){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_menu, parent,false);
                viewHolder = new ViewHolder();
                viewHolder.mBtnName = (TextView) convertView.findViewById(R.id.fragment_menu_grid_item_tv);
                viewHolder.mBtnIcon = (Button) convertView.findViewById(R.id.fragment_menu_grid_item_btn);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            GridItem gridItem = getItem(position);

            viewHolder.mBtnName.setText(gridItem.mIconName);

            // Reads the enclosing fragment's mCurIndex, so a new highlight appears only after the
            // grid is invalidated.
            if (position == mCurIndex) {
                viewHolder.mBtnName.setTextColor(0xffe96852);
                viewHolder.mBtnIcon.setBackgroundResource(gridItem.mIconResReversal);
            } else {
                viewHolder.mBtnName.setTextColor(0xffffffff);
                viewHolder.mBtnIcon.setBackgroundResource(gridItem.mIconRes);
            }

            return convertView;
        }

        /**
         * Caches one cell's label and icon views to avoid repeated lookups.
         */
        class ViewHolder{
            TextView mBtnName;
            Button mBtnIcon;
        }
    }
}
