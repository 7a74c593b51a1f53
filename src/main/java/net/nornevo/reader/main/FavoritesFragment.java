/*
 * Lists the favorite comics stored in the database and lets the user open one, delete one, or
 * select several for deletion. Rows come from DBUtil.getAllFavoriteComic into mComics, which
 * RecyclerAdapter reads directly, so each refreshList clears and refills that shared list in
 * place. In edit mode mSelcetedComicIds maps each comic id to its checked state. That map is
 * rebuilt on entering edit mode, changed by row clicks, checkboxes and the select buttons, and
 * read both by delete and by refreshButtons. While the fragment is resumed, an
 * ACTION_FAVORITE_CHANGED broadcast reloads the list, and deletions run in DeleteFavoriteTask and
 * reload when done. The right title button, reached through MainActivity, toggles edit mode.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableFavorite;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.BookshelfPopListener;
import net.nornevo.reader.utils.ComicDialog.CommDialogListener;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;

public class FavoritesFragment extends MainFragment implements OnItemClickListener, OnItemLongClickListener {
	
	private static final String TAG = FavoritesFragment.class.getName();
	
	/**
	 * Built from this class's package name; a broadcast with this action reloads the list only
	 * while the receiver is registered, between onResumeFragment and onPauseFragment.
	 */
	public static final String ACTION_FAVORITE_CHANGED = FavoritesFragment.class.getPackage().getName() + ".ACTION_FAVORITE_CHANGED";
	
	private View mLytEdit;
	private ImageTextView btnSelectAll;
	private ImageTextView btnDelete;
	private ImageTextView btnReSelect;
	private PageTipView mPageTipView;

	private RecyclerView mRecyclerView;
	private RecyclerAdapter mListAdapter;

	/**
	 * Shared by reference with the adapter as its mDatas, so it must be changed in place (clear,
	 * addAll) and never reassigned.
	 */
	private List<OnlineComic> mComics = new ArrayList<OnlineComic>();
	private Map<String, Boolean> mSelcetedComicIds = new HashMap<String, Boolean>();
	/** is edit mode now */
	private boolean isEditMode = false;

	private MainActivity mActivity;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host other than MainActivity throws ClassCastException here.
		mActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mLytEdit = view.findViewById(R.id.lyt_edit);
		btnSelectAll = (ImageTextView) view.findViewById(R.id.btn_select_all);
		btnDelete = (ImageTextView) view.findViewById(R.id.btn_delete);
		btnReSelect = (ImageTextView) view.findViewById(R.id.btn_re_select);
		
		btnSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelcetedComicIds.clear();
				for (OnlineComic comic : mComics) {
					// One true entry per listed comic makes the map size match mComics, so
					// refreshButtons then shows the deselect-all button.
					mSelcetedComicIds.put(comic.id, true);
				}
				refreshList();
				refreshButtons();
			}
		});
		
		btnReSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelcetedComicIds.clear();
				for (OnlineComic comic : mComics) {
					mSelcetedComicIds.put(comic.id, false);
				}
				refreshList();
				refreshButtons();
			}
		});
		
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> deleteComicIds = getDeleteComics();
				if(deleteComicIds.size() > 0){
					deleteDialog(deleteComicIds);
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.bookshelf_no_choose), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mPageTipView = (PageTipView) view.findViewById(R.id.page_tip_view);
        //初始化RecyclerView
		mRecyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
		//创建默认的线性LayoutManager
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mListAdapter = new RecyclerAdapter(getActivity(), mComics);
		mRecyclerView.setAdapter(mListAdapter);
		
		mListAdapter.setOnItemClickLitener(this);
		mListAdapter.setOnItemLongClickListener(this);
	}
	
	private void deleteDialog(final List<String> comicIds){
		ComicDialog.showOperationDialog(getActivity(), getString(R.string.bookshelf_dialog_content), new CommDialogListener(){
			@Override
			public void onConfirmClick() {
				
				if (comicIds.size()>0){
					// Matching counts, for example 3 selected of 3 listed, take the no-argument
					// task, which hands a null id list to TableFavorite.deleteByComicIds instead
					// of the ids.
					if (comicIds.size()==mComics.size()){
						new DeleteFavoriteTask().execute();
					}else{
						new DeleteFavoriteTask(comicIds).execute();
					}
					// Deleted ids leave the selection, so they no longer count in the next delete.
					mSelcetedComicIds.keySet().removeAll(comicIds);
				}
			}
			@Override
			public void onCancelClick() {
			}
		});
	}
	
	/**
	 * the comic ids you select.
	 * @return
	 */
	private List<String> getDeleteComics(){
		// Keeps keys whose value is true and skips null or empty ids; for {a:true, b:false,
		// "":true} the result is [a]. The order follows HashMap iteration and is unspecified.
		Iterator<Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator();
		List<String> ret = new ArrayList<String>();
		while (iter.hasNext()) {
			Entry<String, Boolean> entry = iter.next();
			Boolean val = entry.getValue();
			String key = entry.getKey();
			if (val != null && val && !TextUtils.isEmpty(key)) {
				ret.add(key);
			}
		}
		return ret;
	}
	
	/**
	 * Refresh the state of select buttons
	 */
	private void refreshButtons() {
		
		boolean isAllSelected = true;
		
		// Counts as all selected only when the map has as many entries as listed comics and every
		// value is true; with 3 comics and {a:true, b:true} the sizes differ, so select-all stays
		// shown. With no comics and an empty map, the sizes match, the loop never runs, and
		// deselect-all is shown.
		if(mSelcetedComicIds.size() != mComics.size()){
			isAllSelected = false;
		} else {
			Iterator<Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Boolean> entry = iter.next();
				Boolean val = entry.getValue();
				if(val == null||val==false){
					isAllSelected = false;
					break;
				}
			}
		}
		if(isAllSelected){
			btnReSelect.setVisibility(View.VISIBLE);
			btnSelectAll.setVisibility(View.GONE);
		}else{
			btnReSelect.setVisibility(View.GONE);
			btnSelectAll.setVisibility(View.VISIBLE);
		}
	}
	
	private void openComicDetail(OnlineComic item){
		Intent intent=new Intent(getActivity(),NetBookInfoActivity.class);
		// NetBookInfoActivity has to read the comic back under this same key.
		intent.putExtra("onlineComic", item);
		startActivity(intent);
	}
	
	@Override
	public void onPauseFragment() {
		Log.i(TAG, "onPauseFragment");
		// Must pair with the registration in onResumeFragment; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mReceiver);
	}
		
	@Override
	public void onResumeFragment() {
		Log.i(TAG, "onResumeFragment");
		getActivity().setTitle(getString(R.string.slide_menu_favorite));
		getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_FAVORITE_CHANGED));
		// Each resume installs a fresh listener on MainActivity's right button, replacing the one
		// any other fragment set there.
		mActivity.setRightBtn(R.drawable.btn_title_right_edit_selector , new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditMode==true) {
					quitEditMode();
				}else{
					enterEditMode();
				}
			}
		});
		refreshList();
	}
	
	private void enterEditMode(){
		isEditMode=true;
		// The left button is hidden while editing and the slide menu is locked below, so the menu
		// cannot open in the middle of a selection.
		mActivity.showLeftBtn(!isEditMode);
		mActivity.setRightImageResource(R.drawable.btn_title_right_back_selector);
		mLytEdit.setVisibility(View.VISIBLE);
		//disable this sildemenu is able to open
		mActivity.disableSlideMenuTouchModeAbove();
		// Every listed comic starts unchecked, so refreshButtons sees a full map and shows
		// select-all.
		mSelcetedComicIds.clear();
		for (OnlineComic comic : mComics) {
			mSelcetedComicIds.put(comic.id, false);
		}
		refreshList();
		refreshButtons();
	}
	
	private void quitEditMode(){
		isEditMode=false;
		mActivity.showLeftBtn(!isEditMode);
		mActivity.setRightImageResource(R.drawable.btn_title_right_edit_selector);
		mLytEdit.setVisibility(View.GONE);
		
		mActivity.enableSlideMenuTouchModeAbove(); 
		refreshList();
	}
	
	private synchronized void refreshList(){
		// Runs the database read on the calling thread, which is the UI thread for clicks, resume
		// and the receiver.
		List<OnlineComic> list = DBUtil.getAllFavoriteComic(getActivity());
		mComics.clear();
		// The adapter is told about the cleared list before the result is checked, so an empty
		// result leaves no stale rows.
		mListAdapter.notifyDataSetChanged();
		if(list == null || list.size() == 0){
			mPageTipView.setVisibility(View.VISIBLE);
			// quitEditMode calls refreshList again; by then isEditMode is false, so the nested
			// call goes no deeper.
			if(isEditMode) quitEditMode();
			//no data, disable right button
			mActivity.setRightBtnClickable(false);
		}else{
			mComics.addAll(list);
			mListAdapter.notifyDataSetChanged();
			mPageTipView.setVisibility(View.GONE);
			//has data, enable right button
			mActivity.setRightBtnClickable(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem returns null for out-of-range positions, which this guard skips.
		OnlineComic item = mListAdapter.getItem(position);
		if (item != null) {
			if(isEditMode){
				Boolean value = mSelcetedComicIds.get(item.id);
				if (value == null) {
					value = false;
				}
				mSelcetedComicIds.put(item.id, !value);
				// Rebinding re-applies every checkbox from the map; only the select buttons need a
				// separate refresh.
				refreshList();
				refreshButtons();
				
			}else{
				openComicDetail(item);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		final OnlineComic item = mListAdapter.getItem(position);
		// The pop-up menu appears only outside edit mode; returning false in edit mode leaves the
		// long press unconsumed.
		if(item != null && !isEditMode){
			ComicDialog.showBookshelfPop(getActivity(), item, new BookshelfPopListener() {
				@Override
				public void onDetailClick() {
					openComicDetail(item);
				}

				@Override
				public void onDeleteClick() {
					new DeleteFavoriteTask(item.id).execute();
				}
			});
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Deletes favorites off the UI thread; a null id list comes from the no-argument constructor
	 * used for "all selected".
	 */
	private class DeleteFavoriteTask extends AsyncTask<Void, Void, Boolean> {
		private List<String> deleteComicIds;

		public DeleteFavoriteTask() {
			deleteComicIds = null;
		}
		
		public DeleteFavoriteTask(List<String> comicIds) {
			deleteComicIds = comicIds;
		}
		
		public DeleteFavoriteTask(String comicId) {
			deleteComicIds = new ArrayList<String>();
			deleteComicIds.add(comicId);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TableFavorite.deleteByComicIds(getActivity(), deleteComicIds);
			// Always reports success, so onPostExecute always reloads the list.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				refreshList();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true to say the back press was consumed by leaving edit mode.
		if (isEditMode) {
			quitEditMode();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reuses the AdapterView listener interfaces, always passing null as the parent, so listeners
	 * must not use that argument; the ones in this class do not.
	 */
	public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {
		private OnItemClickListener mOnItemClickLitener;
		private OnItemLongClickListener mOnItemLongClickListener;
		
		public void setOnItemClickLitener(OnItemClickListener mOnItemClickLitener)
		{
			this.mOnItemClickLitener = mOnItemClickLitener;
		}
		
		public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener)
		{
			this.mOnItemLongClickListener = mOnItemLongClickListener;
		}
		
		/**
		 * Keeps the caller's list itself, which is why the fragment mutates mComics in place.
		 */
		public RecyclerAdapter(Context context, List<OnlineComic> comics) {
			mInflater = LayoutInflater.from(context);
			mDatas = comics;
			
		}
		private List<OnlineComic> mDatas;
		private LayoutInflater mInflater;

		@Override
		public int getItemCount() {
			return mDatas.size();
		}
		
		
		public OnlineComic getItem(int location) {
			// Returns null for a null list or a position below 0 or at or past the size.
			return mDatas != null && location < mDatas.size() && location >= 0 ? mDatas.get(location) : null;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = mInflater.inflate(R.layout.item_favorite_frag_new, viewGroup, false);
			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.imgComicCover = (CustomNetworkImageView) view.findViewById(R.id.img_comic_cover);
			viewHolder.lblComicName = (TextView) view.findViewById(R.id.lbl_comic_name);
			viewHolder.lblComicAuthor = (TextView) view.findViewById(R.id.lbl_comic_author);
			viewHolder.imgMore = (ImageView) view.findViewById(R.id.img_more);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int i) {
			final OnlineComic item = mDatas.get(i);
			Drawable drawable = holder.imgComicCover.getDrawable();
			// The old drawable's callback is cleared before a recycled view gets a new bitmap, so
			// the old drawable no longer points back at this view.
			if(drawable != null )
				drawable.setCallback(null);
			   holder.imgComicCover.setLocalImageBitmap(FileUtil.decodeFileToBitmap(item.coverPath));
			holder.lblComicName.setText(item.name);	
			holder.lblComicAuthor.setText(item.author);	
			
			// The tag carries the row's id so the listener reads the id from the view it fires on.
			holder.checkBox.setTag(item.id);
			// The listener is attached before setChecked below, so a bind that changes the box's
			// state writes the value back into the map and calls refreshButtons; outside edit mode
			// this records false for the id.
			holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSelcetedComicIds.put((String) buttonView.getTag(), isChecked);
					refreshButtons();
				}
			});
			
			if(isEditMode){
				Boolean isSelceted = mSelcetedComicIds.get(item.id);
				holder.checkBox.setChecked(isSelceted == null ? false : isSelceted);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.imgMore.setVisibility(View.INVISIBLE);
			}else{
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.imgMore.setVisibility(View.VISIBLE);
			}
			
			
			//click listener
			if(mOnItemClickLitener!=null){
				holder.itemView.setOnClickListener(new OnClickListener(){
				
					@Override
					public void onClick(View v) {
						// `i` is the position captured at bind time, and the row is rebound on
						// each notifyDataSetChanged.
						mOnItemClickLitener.onItemClick(null, holder.itemView, i, getItemId(i));
					}
				});
			}
			//long click listener
			if(mOnItemLongClickListener != null){
				holder.itemView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return mOnItemLongClickListener.onItemLongClick(null, holder.itemView, i, getItemId(i));
					}
				});
			}

		}
		
}
	
	/**
	 * Holds the row views that onCreateViewHolder looks up once; the private fields are still
	 * reachable from the enclosing fragment's adapter.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private CustomNetworkImageView imgComicCover;
		private TextView lblComicName;
		private TextView lblComicAuthor;
		public ImageView imgMore;
		private CheckBox checkBox;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
