package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a locally decoded bitmap, and that loads its URL with a
 * size bound. It does its own loading, so NetworkImageView's layout pass never clears a local
 * bitmap.
 */
public class CustomNetworkImageView extends NetworkImageView {

	private String mUrl;
	private int mMaxWidth;
	private int mMaxHeight;
	private ImageLoader mImageLoader;
	private ImageContainer mImageContainer;

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows bitmap (null clears the view) and drops any URL set before.
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		cancelRequest();
		mUrl = null;
		setImageBitmap(bitmap);
	}

	public void setImageUrl(String url, ImageLoader imageLoader, Object tag) {
		setImageUrl(url, imageLoader, 0, 0, tag);
	}

	/**
	 * Loads url scaled down to fit maxWidth by maxHeight (0 means no bound). tag names the
	 * caller; the served ImageLoader takes no request tag, so it is not passed on.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, int maxWidth, int maxHeight, Object tag) {
		mUrl = url;
		mImageLoader = imageLoader;
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		if (TextUtils.isEmpty(url)) {
			cancelRequest();
			setImageBitmap(null);
			return;
		}
		loadImageIfNecessary(false);
	}

	private void loadImageIfNecessary(final boolean isInLayoutPass) {
		if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
			return;
		}
		if (mImageContainer != null) {
			if (mUrl.equals(mImageContainer.getRequestUrl())) {
				return;
			}
			cancelRequest();
			setImageBitmap(null);
		}
		mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				// A cached bitmap arriving during layout is set after the pass, as Volley requires.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, mMaxWidth, mMaxHeight);
	}

	private void cancelRequest() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView.onLayout is skipped on purpose: with no URL of its own it would clear
		// the image. ImageView has no onLayout of its own.
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			cancelRequest();
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}
}
