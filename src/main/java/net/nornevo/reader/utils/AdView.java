/*
 * Renders an ad payload body as a frame of scaled image layers and turns taps on action layers
 * into web-link intents. init picks the first layout for portrait or the second for horizontal,
 * derives width and height scale factors from the mode and screen size, then fillImageViewFrame
 * builds a positioned child for each resource layer and remembers each action layer. onTouchEvent
 * divides a tap position by the same scales to get back to layout units and matches it against the
 * remembered action layers and the body's actions. recycle, which init calls first, frees bitmaps
 * and views from the previous content.
 */
package net.nornevo.reader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.model.ad.Payload.Action;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.Layout;
import net.nornevo.reader.model.ad.Payload.LayoutLayer;
import net.nornevo.reader.model.ad.Payload.Resource;

public class AdView extends FrameLayout {

	/**
	 * Action-type layers collected by fillImageViewFrame; the touch handler hit-tests only these,
	 * in list order.
	 */
	private List<LayoutLayer> mActionLayers = new ArrayList<LayoutLayer>();
	/**
	 * Views that were given a bitmap, tracked so recycle can free those bitmaps.
	 */
	private List<ImageView> mImageViews = new ArrayList<ImageView>();
	private Body mBody;
	/**
	 * Where the current gesture went down; later positions are measured from here to tell a tap
	 * from a drag.
	 */
	private PointF mStartPointF = new PointF();
	/**
	 * Layout-unit to pixel factors set by init; they stay 0 until init computes them.
	 */
	private float mWidthScale;
	private float mHeightScale;
	/**
	 * Set once the finger moves more than 10 pixels from the down point, so the following up event
	 * is not taken as a tap.
	 */
	private boolean mCancel = false;
	private String mPayloadFilePath;
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("RtlHardcoded")
	public void init(Body body, String payloadFilePath, String mode, int screenWidth, int screenHeight, boolean horizontal, boolean hasCloseButton) {
		// Old content is cleared first so repeated calls do not stack views or keep earlier
		// bitmaps alive.
		recycle();
		if (body != null) {
			mBody = body;
			mPayloadFilePath = payloadFilePath;
			if (body.layouts != null && body.layouts.size() != 0) {
				// A horizontal request needs a second layout; with fewer than two the view stays
				// empty after recycle, though mBody and the path are still stored.
				if (!(body.layouts.size() < 2 && horizontal)) {
					Layout layout;
					if (!horizontal) {
						layout = body.layouts.get(0);
					} else {
						layout = body.layouts.get(1);
					}
					int originalWidth = layout.size.x;
					int originalHeight = layout.size.y;
					// 填充模式计算
					if (mode.equals("fill")) {
						float widthScale = screenWidth / (float) originalWidth;
						float heightScale = screenHeight / (float) originalHeight;
						float scale = widthScale > heightScale ? widthScale : heightScale;
						mHeightScale = scale;
						mWidthScale = scale;
					} else if (mode.equals("stretch")) {
						mWidthScale = screenWidth / (float) originalWidth;
						mHeightScale = screenHeight / (float) originalHeight;
					} else {
						float widthScale = screenWidth / (float) originalWidth;
						float heightScale = screenHeight / (float) originalHeight;
						float scale = widthScale > heightScale ? heightScale : widthScale;
						mHeightScale = scale;
						mWidthScale = scale;
					}
					// The view sizes itself only when the layout has layers: layout size times the
					// scales, centered.
					if (layout.layers != null && layout.layers.size() != 0) {
						fillImageViewFrame(layout, originalWidth, originalHeight);
						android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (originalWidth * mWidthScale), (int) (originalHeight * mHeightScale));
						layoutParams.gravity = Gravity.CENTER;
						setLayoutParams(layoutParams);
						// The close button is 60x60 raw pixels, not scaled, at the right edge and
						// vertically centered; it only hides the view and does not recycle it.
						if (hasCloseButton) {
							Button button = new Button(getContext());
							button.setText("");
							android.widget.FrameLayout.LayoutParams buttonLayoutParams = new LayoutParams(60, 60, Gravity.RIGHT + Gravity.CENTER_VERTICAL);
							button.setBackgroundResource(R.drawable.btn_ad_close);
							addView(button, buttonLayoutParams);
							button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									setVisibility(View.GONE);
								}
							});
						}
					}
				}
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN and ACTION_MOVE fall through to return true, which keeps the rest of the
		// gesture coming to this view; ACTION_UP always returns its own result.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartPointF.x = event.getX();
				mStartPointF.y = event.getY();
				mCancel = false;
				break;
			case MotionEvent.ACTION_MOVE:
				PointF endPointF = new PointF(event.getX(), event.getY());
				if (getDistance(mStartPointF, endPointF) > 10) {
					mCancel = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				PointF endPointF1 = new PointF(event.getX(), event.getY());
				// A tap needs the up point under 10 pixels from the down point and no earlier move
				// past 10; a distance of exactly 10 neither cancels nor counts.
				if (getDistance(mStartPointF, endPointF1) < 10 && !mCancel) {
					int rawX = (int) event.getX();
					int rawY = (int) event.getY();
					// Back to layout units, e.g. with scale 1.125 a tap at x 450 maps to 400.
					int x = (int) (rawX / mWidthScale);
					int y = (int) (rawY / mHeightScale);
					// frame element 0 is the origin and element 1 the width and height; the first
					// action layer containing the point decides the result.
					for (int i = 0; i < mActionLayers.size(); i ++) {
						LayoutLayer layer = mActionLayers.get(i);
						if (layer != null && layer.frame != null && layer.frame.size() == 2) {
							int layerX1 = layer.frame.get(0).x;
							int layerX2 = layerX1 + layer.frame.get(1).x;
							int layerY1 = layer.frame.get(0).y;
							int layerY2 = layerY1 + layer.frame.get(1).y;
							// If this hit layer has no matching jump_web action with a URL,
							// handling ends with false and later overlapping layers are not tried.
							if (between(x, layerX1, layerX2) && between(y, layerY1, layerY2)) {
								if (layer.content != null && !TextUtils.isEmpty(layer.content.actionId)) {
									if (mBody.actions != null) {
										for (int j = 0; j < mBody.actions.size(); j ++) {
											Action action = mBody.actions.get(j);
											if (action != null && !TextUtils.isEmpty(action.id) && action.id.equals(layer.content.actionId)) {
												// An action with the matching id but no behavior
												// type ends handling; other behavior types let the
												// loop go on to later actions with the same id.
												if (action.behavior == null || TextUtils.isEmpty(action.behavior.type)) {
													return false;
												}
												if (action.behavior.type.equals("jump_web")) {
													if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
														final Uri uri = Uri.parse(action.behavior.jumpUrl);
														final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														getContext().startActivity(intent);
														return true;
													}
													return false;
												}
											}
										}
									}
								}
								return false;
							}
						}
					}
				}
				return false;
		}
		return true;
	}
	
	@SuppressLint("FloatMath")
	private float getDistance(PointF p1, PointF p2) {
		float x = p1.x - p2.x;
		float y = p1.y - p2.y;
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Both ends are inclusive and the bounds may come in either order, so between(5, 8, 3) is true
	 * and a negative width still gives a usable range.
	 */
	private boolean between(int i, int min, int max) {
		boolean bool = false;
		if (min < max) {
			if (i >= min && i <= max) {
				bool = true;
			}
		} else {
			if (i >= max && i <= min) {
				bool = true;
			}
		}
		return bool;
	}
	
	/**
	 * Each resource layer gets a full-size child frame whose margins mark out its area. For a
	 * 640-wide layout at scale 1.125 and a frame at x 40 with width 200, the left margin is 45,
	 * the right margin 400*1.125 = 450 and the image width 720 - 495 = 225.
	 */
	private void fillImageViewFrame(Layout layout, int originalWidth, int originalHeight) {
		for (int i = 0; i < layout.layers.size(); i ++) {
			LayoutLayer layer = layout.layers.get(i);
			if (layer != null && layer.frame != null && layer.frame.size() == 2) {
				if (layer.content != null && !ComicUtil.isEmpty(layer.content.type)) {
					if (layer.content.type.equals("resource")) {
						FrameLayout frameLayout = new FrameLayout(getContext());
						FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						frameLayoutParams.leftMargin = (int) (layer.frame.get(0).x * mWidthScale);
						frameLayoutParams.topMargin = (int) (layer.frame.get(0).y * mHeightScale);
						// A right or bottom margin is set only when positive, so it never pushes
						// past the layout edge. As in the hit test, frame element 1 is the width
						// and height.
						if ((originalWidth - layer.frame.get(0).x - layer.frame.get(1).x) > 0) {
							frameLayoutParams.rightMargin = (int) ((originalWidth - layer.frame.get(0).x - layer.frame.get(1).x) * mWidthScale);
						}
						if ((originalHeight - layer.frame.get(0).y - layer.frame.get(1).y) > 0) {
							frameLayoutParams.bottomMargin = (int) ((originalHeight - layer.frame.get(0).y - layer.frame.get(1).y) * mHeightScale);
						}
						addView(frameLayout, frameLayoutParams);
						// When a frame reaches past the layout edge its far margin stays 0, so the
						// image runs to the view edge.
						int imageviewWidth = (int) (originalWidth * mWidthScale - (frameLayoutParams.leftMargin + frameLayoutParams.rightMargin));
						int imageviewHeight = (int) (originalHeight * mHeightScale - (frameLayoutParams.topMargin + frameLayoutParams.bottomMargin));
						FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(imageviewWidth, imageviewHeight);
						ImageView imageView = new ImageView(getContext());
						frameLayout.addView(imageView, imageViewLayoutParams);
						// Every fill_* mode maps to CENTER_CROP, so its direction is not used;
						// unknown or empty modes use FIT_CENTER.
						if (!TextUtils.isEmpty(layer.contentMode)) {
							if ("fit_top".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.FIT_START);
							} else if ("fit_bottom".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.FIT_END);
							} else if ("fit_center".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.FIT_CENTER);
							} else if ("fill_top".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.CENTER_CROP);
							} else if ("fill_left".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.CENTER_CROP);
							} else if ("fill_bottom".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.CENTER_CROP);
							} else if ("fill_right".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.CENTER_CROP);
							} else if ("fill_center".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.CENTER_CROP);
							} else if ("stretch".equals(layer.contentMode)) {
								imageView.setScaleType(ScaleType.FIT_XY);
							} else {
								imageView.setScaleType(ScaleType.FIT_CENTER);
							}
						} else {
							imageView.setScaleType(ScaleType.FIT_CENTER);
						}
						// Without a resource id the frame stays empty.
						if (!ComicUtil.isEmpty(layer.content.resourceId)) {
							fillImageView(imageView, layer.content.resourceId);
						}
					} else if (layer.content.type.equals("action")) {
						mActionLayers.add(layer);
					}
				}
			}
		}
	}
	
	/**
	 * The first resource whose id matches supplies the path, which is read from the payload file
	 * through FileUtil.getBitmapFromZip; the view is tracked whenever a path was found.
	 */
	private void fillImageView(ImageView imageView, String resourceId) {
		if (mBody.resources != null) {
			Resource resource;
			String path = null;
			for (int i = 0; i < mBody.resources.size(); i ++) {
				resource = mBody.resources.get(i);
				if (resource != null && resourceId.equals(resource.id)) {
					path = resource.url;
					break;
				}
			}
			if (!TextUtils.isEmpty(path)) {
				Bitmap bitmap = FileUtil.getBitmapFromZip(new File(mPayloadFilePath), path);
				imageView.setImageBitmap(bitmap);
				mImageViews.add(imageView);
			}
		}
	}
	
	/**
	 * Bitmaps are recycled and detached from their views before the views are removed; the action
	 * layers and image views of the old content are forgotten.
	 */
	public void recycle() {
		for (int i = 0; i < mImageViews.size(); i ++) {
			// The cast assumes each tracked view holds a BitmapDrawable, which setImageBitmap in
			// fillImageView provides.
			final BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageViews.get(i).getDrawable();
			if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
				bitmapDrawable.getBitmap().recycle();
			}
			mImageViews.get(i).setImageBitmap(null);
		}
		mImageViews.clear();
		mActionLayers.clear();
		// This also removes the close button, so init adds it again each time.
		removeAllViews();
	}
}
