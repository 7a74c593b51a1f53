/*
 * Supplies page bitmaps for the landscape reader and works on state held by the Reader activity:
 * the per-page request list, the cache of loaded pages and the episode's source data.
 * initScrollView sizes the request list and starts the scroll view. getBitmap then serves a page
 * from one of three places: the ad on the last page, a still-valid cached bitmap, or a fresh load
 * from the network, a downloaded file or an uploaded archive. Fresh loads go through callbackData,
 * which stores the bitmap, works out the auto-split flag and hands it to the listener on the UI
 * thread. After each delivery, releaseAndRecycleList recycles cached pages more than two away from
 * the delivered one.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.ProcessListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.cache.ImageFetcher;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.comicviewer.model.SplitBitmapModel;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;
import net.kervala.comicsreader.RarFile;

/**
 * 横屏实现的控制类
 */
public class Controller {

    /**
     * All state read and written here lives on this activity, and the controller keeps none of its
     * own.
     */
    private Reader mActivity;

    public Controller(Reader activity) {
        mActivity = activity;
    }


    /**
     * 实现屏幕初始化方法
     *
     * @param totalSize 总页数
     * @param position  初始页数
     */
    public void initScrollView(int totalSize, int position, Reader reader) {
        //初始化图片请求列表
        mActivity.mImageRequests.clear();
        // One null slot per page lets getBitmap store a request at its index, because List.set on
        // a missing index throws.
        for (int i = 0; i < totalSize; i++) {
            mActivity.mImageRequests.add(null);
        }

        mActivity.mLandScape.initScroll(totalSize, position, this, reader);
    }

    /**
     * 加载数据
     */
    public void getBitmap(final OnBitmapListener bitmapListener, final int index, final ProcessListener processListener) {
        // The last page is the ad page whenever an ad payload path is set. Its bitmap is decoded
        // on the calling thread and handed to the listener directly, without being stored in the
        // cache.
        if (index == mActivity.mLandScape.getPageCount() - 1 && mActivity.mAdPath != null) {
            RecycleBean recycleBean = mActivity.mCachedData.get(index);
            if (recycleBean == null) {
                recycleBean = new RecycleBean();
            }

            if (recycleBean.mDataModel == null) {
                recycleBean.mDataModel = new SplitBitmapModel();
            }

            // mPolicy is the fit mode that AdDataParsser's scale methods compare against.
            AdDataParsser adDataParsser = new AdDataParsser(mActivity.mAdBody, mActivity.mAdPath, mActivity.mPolicy, mActivity.getScreenWidth(), mActivity.getScreenHeight());
            Bitmap bitmap = adDataParsser.getAdBitmap();
            Log.e("Controller", "bitmap:" + (bitmap == null));
            bitmapListener.setBitmapResource(index, bitmap);
            releaseAndRecycleList(index);
        } else {
            RecycleBean recycledData = mActivity.mCachedData.get(index);
            // A cached bitmap is reused only if it has not been recycled. A missing or recycled
            // entry is cleared and the page is loaded again.
            if (recycledData != null && recycledData.mDataModel != null && recycledData.mDataModel.mResBitmap != null && !recycledData.mDataModel.mResBitmap.isRecycled()) {
                bitmapListener.setBitmapResource(index, recycledData.mDataModel.mResBitmap);
                releaseAndRecycleList(index);
            } else {
                if (recycledData != null) {
                    recycledData.recycle();
                    mActivity.mCachedData.setValueAt(index, null);
                }
                if (mActivity.mEpisode.getSourceType() == SourceType.ONLINE) {
                    String url = "";
                    if (mActivity.mSlideInfo != null) {
                        // Without a URL for this index, url stays empty and nothing is loaded, so
                        // the listener is not called.
                        if (mActivity.mSlideInfo.mUrls != null && mActivity.mSlideInfo.mUrls.size() > 0 && index < mActivity.mSlideInfo.mUrls.size()) {
                            url = mActivity.mSlideInfo.mUrls.get(index);
                            try {
                                // If encoding fails, url keeps the raw value read above.
                                url = ImageFetcher.encode(url, "utf-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (!TextUtils.isEmpty(url)) {
                            final String finalUrl = url;
                            // The cache key joins the reader tag, page index and encoded URL, so
                            // the same image on two pages is cached twice.
                            Bitmap cacheLruBitmap = ComicKongApp.getApp().getBitmapCache().getBitmap(Reader.TAG + "-" + index + "-" + finalUrl);
                            if (cacheLruBitmap != null) {
                                //从缓存中获得
                                callbackData(index, bitmapListener, cacheLruBitmap);
                            } else {
                                // A request is made only when the slide info carries headers.
                                // getHeaders reads them again when the request is sent.
                                if (mActivity.mSlideInfo.mHeader != null) {
                                    processListener.update(0);
                                    // maxWidth and maxHeight of 0 make Volley decode at full size,
                                    // and RGB_565 uses two bytes per pixel instead of ARGB_8888's
                                    // four.
                                    ImageRequest request = new ImageRequest(finalUrl, new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap response) {
                                            // A null or recycled response shows the load error
                                            // without calling the listener.
                                            if (response == null || response.isRecycled()) {
                                                //加载获得的是已破损的Bitmap
                                                mActivity.showLandScapeLoadFail();
                                                return;
                                            }

                                            callbackData(index, bitmapListener, response);
                                            ComicKongApp.getApp().getBitmapCache().putToDiskLrucache(Reader.TAG + "-" + index + "-" + finalUrl, response);
                                            processListener.update(100);
                                        }
                                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            releaseAndRecycleList(index);
                                            mActivity.showLandScapeLoadFail();
                                        }
                                    }) {
                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                            return (mActivity.mSlideInfo != null && mActivity.mSlideInfo.mHeader != null) ? mActivity.mSlideInfo.mHeader : null;
                                        }
                                    };
                                    //取消当前页前后两页以外的请求
                                    for (int i = 0; i < mActivity.mImageRequests.size(); i++) {
                                        // This keeps the same five-page window as
                                        // releaseAndRecycleList: at index 5, requests 3 to 7 stay
                                        // and all others are cancelled.
                                        if (i > index + 2 || i < index - 2) {
                                            if (mActivity.mImageRequests.get(i) != null) {
                                                mActivity.mImageRequests.get(i).cancel();
                                            }
                                        }
                                    }
                                    ComicKongApp.getApp().getRequestQueue().add(request);
                                    // This guard skips tracking the request when initScrollView
                                    // has not sized the list to cover this page.
                                    if (index < mActivity.mImageRequests.size()) {
                                        mActivity.mImageRequests.set(index, request);
                                    }
                                }
                            }
                        }
                    }
                } else if (mActivity.mEpisode.getSourceType() == SourceType.DOWN) {
                    // Downloaded pages are decoded from mComicPathArr on a background thread. An
                    // index past the end of the array skips the callback but still reports
                    // progress 100.
                    ComicKongApp.getApp().runOnBackThread(new Runnable() {
                        @Override
                        public void run() {
                            processListener.update(30);
                            if (mActivity.mComicPathArr != null && mActivity.mComicPathArr.length > 0 && mActivity.mComicPathArr.length > index) {
                                String path = mActivity.mComicPathArr[index];
                                callbackData(index, bitmapListener, FileUtil.decodeFileToBitmap(path));
                            }
                            processListener.update(100);
                        }
                    });
                } else if (mActivity.mEpisode.getSourceType() == SourceType.UPLOAD) {
                    processListener.update(30);
                    ComicKongApp.getApp().runOnBackThread(new Runnable() {
                        @Override
                        public void run() {
                            // The requested size is three times the screen on each axis, for
                            // example 3240x5760 for a 1080x1920 screen. It is passed to the file
                            // and RAR decoders, while the zip decoder takes no size.
                            int reqWidth = 3 * mActivity.getScreenWidth();
                            int reqHeight = 3 * mActivity.getScreenHeight();
                            Bitmap bitmap = null;
                            // mUnpackMode 2 reads an entry that has already been extracted to a
                            // path. Mode 1 reads the entry from the episode archive, with
                            // mPackageType 1 meaning zip and 2 meaning RAR.
                            if (mActivity.mUnpackMode == 2) {
                                bitmap = FileUtil.decodeFileToBitmap(mActivity.mPackEntries.get(index), reqWidth, reqHeight);
                            } else if (mActivity.mUnpackMode == 1) {
                                if (mActivity.mPackageType == 1) {
                                    bitmap = FileUtil.getBitmapFromZip(new File(mActivity.mEpisode.path), mActivity.mPackEntries.get(index));
                                } else if (mActivity.mPackageType == 2) {
                                    try {
                                        RarFile rarFile = new RarFile(mActivity.mEpisode.path);
                                        // On an IOException, bitmap stays null and the listener
                                        // still receives null.
                                        bitmap = rarFile.getBitmap(mActivity.mPackEntries.get(index), reqWidth, reqHeight);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            callbackData(index, bitmapListener, bitmap);
                            processListener.update(100);
                        }
                    });
                }
            }
        }
    }

    /**
     * 获得Bitmap后进行数据回调，并将计算分帧的最佳开关写入缓存数组
     *
     * @param index          与回调绑定的index
     * @param bitmapListener 监听回调的监听器
     * @param bitmap         位图
     */
    synchronized private void callbackData(final int index, final OnBitmapListener bitmapListener, final Bitmap bitmap) {
        // Called from background loaders and from the UI thread. Because it is synchronized
        // together with releaseAndRecycleList, the two never interleave on the same controller.
        RecycleBean recycleBean = mActivity.mCachedData.get(index);
        if (recycleBean == null) {
            recycleBean = new RecycleBean();
            mActivity.mCachedData.put(index, recycleBean);
        }
        if (recycleBean.mDataModel == null) {
            recycleBean.mDataModel = new SplitBitmapModel();
        }
        // A null bitmap is still stored and delivered, and in that case mAutoSplit keeps its
        // previous value.
        recycleBean.mDataModel.mResBitmap = bitmap;
        if (bitmap != null) {
            //根据长宽比获得最优的分帧判定
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int half = width / 2;
            // Half the width over the height must lie in 0.6 to 0.8, as for a two-page spread.
            // 2400x1500 gives 1200/1500 = 0.8 and splits, while 1000x1500 gives 0.33 and does not.
            recycleBean.mDataModel.mAutoSplit = (float) half / height >= 0.6 && (float) half / height <= 0.8;
        }

        // The listener is always called on the UI thread, and the cache is then trimmed around
        // this index.
        ComicKongApp.getApp().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bitmapListener.setBitmapResource(index, bitmap);
                releaseAndRecycleList(index);
            }
        });

    }

    /**
     * 及时回收已经完全不可容纳的Bitmap，防止OOM
     */
    synchronized private void releaseAndRecycleList(int position) {
        if (mActivity.mCachedData == null) {
            return;
        }
        //回收策略：仅保存最近的5个对象
        for (int i = 0; i < mActivity.mCachedData.size(); i++) {
            // Entries more than two pages from position are recycled and their slots cleared, so
            // at position 5 only pages 3 to 7 keep their bitmaps.
            if (i < position - 2 || i > position + 2) {
                RecycleBean dataBean = mActivity.mCachedData.get(i);
                if (dataBean != null) {
                    dataBean.recycle();
                    mActivity.mCachedData.setValueAt(i, null);
                }
            }
        }
    }
}
