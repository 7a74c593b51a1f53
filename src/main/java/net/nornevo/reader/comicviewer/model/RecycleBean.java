/*
 * Holds the views and bitmaps that one parent page of the reader creates, so that they can all be
 * released together. recycle() goes through the portrait image views, the split-bitmap model, the
 * landscape view, the thumbnail list and the two bitmap lists. For each bitmap that is not yet
 * recycled it recycles it, then drops the references. Finally it asks the app to run a garbage
 * collection on a background thread. ComicViewerChildViewPager adds entries to mPortraitViews and
 * mThumbBitmaps, and sets mChildAdapterList to its adapter's own list.
 */
package net.nornevo.reader.comicviewer.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.comicviewer.landscreen.ShaderImageView;

public class RecycleBean{
	
	/**垂直显示的图片**/
	public List<ImageView> mPortraitViews = new ArrayList<ImageView>();
	
	/**横屏显示的视图**/
	public SplitBitmapModel mDataModel;
	public ShaderImageView mLandscapeView;
	
	/**缩略图的Bitmap**/
	public List<Bitmap> mThumbBitmaps = new ArrayList<Bitmap>();
	
	/**固定适应组件显示的Bitmap**/
	public List<Bitmap> mChildViewList;
	
	public List<Bitmap> mChildAdapterList;

	/**
	 * Each drawable on a listed view is cast to BitmapDrawable, so a view holding any other
	 * drawable type makes this throw ClassCastException.
	 */
	public void recycle(){
		int len = mPortraitViews.size();
		//释放垂直显示的图片资源
		for(int i = 0; i < len; i++){
			ImageView view = mPortraitViews.get(i);
			if(view != null){
				BitmapDrawable drawable = (BitmapDrawable)view.getDrawable();
				if(drawable != null){
					Bitmap bitmap = drawable.getBitmap();
					if(bitmap != null && !bitmap.isRecycled()){
						bitmap.recycle();
					}
					// Clearing the callback unlinks the drawable from the view it was drawn in.
					view.getDrawable().setCallback(null);
				}
			}
			mPortraitViews.set(i, null);
		}
		mPortraitViews.clear();
		
		if(mDataModel != null){
			mDataModel.recycle();
		}
		
		//释放占满全屏的背景资源。
		if(mLandscapeView != null){
			BitmapDrawable drawable = (BitmapDrawable)mLandscapeView.getDrawable();
			if(drawable != null){
				Bitmap bitmap = drawable.getBitmap();
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
				drawable.setCallback(null);
			}
			mLandscapeView.setImageBitmap(null);
		}
				
		len = mThumbBitmaps.size();
		for(int i = 0; i < len; i++){
			Bitmap bitmap = mThumbBitmaps.get(i);
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
				// Only slots whose bitmap was just recycled are nulled here, and the clear below
				// empties the list anyway.
				mThumbBitmaps.set(i, null);
			}
		}
		mThumbBitmaps.clear();
		
		//释放固定适应组件显示的Bitmap
		if(mChildViewList != null){
			int _len = mChildViewList.size();	
			for(int i = 0; i < _len; i++){
				Bitmap bitmap = mChildViewList.get(i);
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
				mChildViewList.set(i, null);
			}
			mChildViewList.clear();
			// Nulling the field means a later page setup must assign a new list rather than append
			// to this one.
			mChildViewList = null;
		}
		
		
		//释放子适配器中的Bitmap
		if(mChildAdapterList != null){
			int _len = mChildAdapterList.size();
			for(int i = 0; i < _len; i++){
				Bitmap bitmap = mChildAdapterList.get(i);
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
				mChildAdapterList.set(i, null);
			}
			// This is the same list object the pager's adapter uses as its data, so clearing it
			// here also leaves that adapter with a count of zero.
			mChildAdapterList.clear();
			mChildAdapterList = null;
		}
		

		// The collection request runs on the app's background thread, not on the caller's thread.
		ComicKongApp.getApp().runOnBackThread(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		});
	}
}
