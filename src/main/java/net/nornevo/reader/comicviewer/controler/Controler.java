/*
 * Drives the reader's pager and loads page bitmaps for it. It keeps the page count, split mode and
 * slide direction, and maps between pager positions and page indices, which are reversed in
 * right-slide mode. getBitmap serves a page from the activity's cache if possible. Otherwise it
 * loads the page from the network (Volley with custom headers, plus the app bitmap cache), from
 * downloaded files, or from uploaded archives or extracted files on a background HandlerThread.
 * Each loaded bitmap is wrapped in a SplitBitmapModel, and cached pages more than two away are
 * released. State is shared through the Reader activity, so initViewPager must run before
 * getBitmap to size the request list.
 */
package net.nornevo.reader.comicviewer.controler;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;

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
import net.nornevo.reader.comicviewer.interfaces.OnBitmapLoadedListener;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.comicviewer.model.SplitBitmapModel;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileUtil;
import net.kervala.comicsreader.RarFile;

import uk.co.senab.photoview.PhotoView;

public class Controler {

    private Reader mActivity;

    /**
     * Page count from the last initViewPager call; the index mirroring and the slide-direction
     * flip depend on it.
     */
    public int mTotalCount;

    private int mDivideMode, mSlideDirectionMode;

    /**
     * The thread is started in the constructor, and its handler queues decoding jobs one after
     * another off the UI thread.
     */
    private HandlerThread mBackThread;
    private Handler mBackHandler;

    public Controler(Reader activity) {
        mActivity = activity;
        mBackThread = new HandlerThread("ComicViewerControlerBackThread");
        mBackThread.start();
        mBackHandler = new Handler(mBackThread.getLooper());
    }

    public void initViewPager(int count, int position, int divideStatus, boolean switchSplitPagers, int direction) {
        // One null slot per page lets getBitmap later call set(correctPosition, ...) without going
        // out of range.
        mActivity.mImageRequests.clear();

        for (int i = 0; i < count; i++) {
            mActivity.mImageRequests.add(null);
        }
        mTotalCount = count;
        mSlideDirectionMode = direction;
        mDivideMode = divideStatus;

        mActivity.releasePortraitView();

        // Direction is stored first because getShowIndex reads it to turn the page index into a
        // pager position.
        mActivity.mViewPager.initViewPager(count, getShowIndex(position), divideStatus, switchSplitPagers, mSlideDirectionMode);
    }

    public void changeConfigs(int divideStatus, boolean switchSplitPagers) {
        mDivideMode = divideStatus;
        // The direction is unchanged, so the current pager item still points at the same page and
        // can be reused as is.
        int curItem = mActivity.mViewPager.getCurrentItem();

        mActivity.releasePortraitView();

        mActivity.mViewPager.initViewPager(mTotalCount, curItem, divideStatus, switchSplitPagers, mSlideDirectionMode);
    }

    public void changeSlideDirection(int direction, int divideStatus, boolean switchSplitPagers) {
        // Mirrors the current item so the same page stays shown after the order flips; with 10
        // pages, item 2 becomes item 7.
        int curItem = mTotalCount - 1 - mActivity.mViewPager.getCurrentItem();

        mActivity.releasePortraitView();

        mSlideDirectionMode = direction;
        mDivideMode = divideStatus;
        mActivity.mViewPager.initViewPager(mTotalCount, curItem, divideStatus, switchSplitPagers, mSlideDirectionMode);
    }

    public boolean checkRight() {
        return mActivity.mViewPager.checkRight();
    }

    public boolean checkLeft() {
        return mActivity.mViewPager.checkLeft();
    }

    public void scrollTo(int displayIndex) {
        mActivity.mViewPager.setCurrentItem(displayIndex, false);
    }

    public int getShowIndex(int correctPosition) {
        // In right-slide mode the pager is reversed: with 10 pages, page 0 sits at item 9 and page
        // 3 at item 6; other modes map one to one.
        return mSlideDirectionMode==Consts.SLIDE_DIRECTION_RIGHT_MODE ? (mTotalCount-1-correctPosition) : correctPosition;
    }

    public int getCorrectIndex(int displayPosition) {
        // The mirror is its own inverse, so getCorrectIndex(getShowIndex(p)) returns p.
        return mSlideDirectionMode==Consts.SLIDE_DIRECTION_RIGHT_MODE ? (mTotalCount-1-displayPosition) : displayPosition;
    }

    /**
     * 根据position获取Bitmap，并回调给OnBitmapLoadedListener
     * @param listener 回调监听
     * @param displayPosition view的position
     */
    public synchronized void getBitmap(final OnBitmapLoadedListener listener, int displayPosition, final ProcessListener pListener) {
        //此处cached为最终要展示的bitmap，从RecycleBean中获取
        final int correctPosition = getCorrectIndex(displayPosition);
        RecycleBean cached = mActivity.mCachedData.get(correctPosition);
        //此处isCached仅仅为标志位，表示此时是否有图片数据被缓存
        boolean isCached = false;
        // A cached page counts only if its full bitmap is alive and, when it will be shown split
        // (auto mode with an auto-split page, or forced mode), both halves are alive too.
        if (null != cached && null != cached.mDataModel && null != cached.mDataModel.mResBitmap
                && !cached.mDataModel.mResBitmap.isRecycled()) {
            isCached = true;
            //如果是自动拆分模式或者是双页模式，但是分割后的图片是空或者已被回收，则设置isCached为false
            if ((mDivideMode == Consts.DIVIDE_MODE_AUTO && cached.mDataModel.mAutoSplit)
                    || (mDivideMode == Consts.DIVIDE_MODE_FORCE)) {
                if (cached.mDataModel.mLeftBitmap == null
                        || cached.mDataModel.mRightBitmap == null
                        || cached.mDataModel.mLeftBitmap.isRecycled()
                        || cached.mDataModel.mRightBitmap.isRecycled()) {
                    isCached = false;
                }
            }
        }
        if (isCached) {
            // A cache hit calls back at once on the calling thread and jumps progress to 100.
            listener.onLoaded(cached.mDataModel);
            pListener.update(100);
            //当此处图片呈现后，释放其他图片数据
            releaseAndRecycleList(correctPosition);
            return;
        }

        if (null != cached) {
            // A partial or recycled entry is dropped so the page is loaded from scratch.
            cached.recycle();
            mActivity.mCachedData.setValueAt(correctPosition, null);
        }

        if (mActivity.mEpisode.getSourceType() == SourceType.ONLINE) {
            //网络图片加载
            String tempUrls = null;

            if (mActivity.mSlideInfo != null) {
                // A position beyond the URL list leaves the URL null; if mSlideInfo is null,
                // nothing is loaded and the listener is not called.
                if (mActivity.mSlideInfo.mUrls != null && mActivity.mSlideInfo.mUrls.size() > 0 && correctPosition < mActivity.mSlideInfo.mUrls.size()) {
                    tempUrls = mActivity.mSlideInfo.mUrls.get(correctPosition);

                    try {
                        // If encoding fails, the exception is printed and the raw URL is used.
                        tempUrls = ImageFetcher.encode(tempUrls, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                mActivity.mPortraitConnectResult.put(correctPosition, true);

                final String finalUrl = tempUrls;

                // The key joins the tag, page index and encoded URL, for example TAG-3-<url>, so
                // the same URL at another index is cached separately.
                Bitmap cachedBitmap = ComicKongApp.getApp().getBitmapCache().getBitmap(Reader.TAG + "-" + correctPosition + "-" + finalUrl);
                if (cachedBitmap == null || cachedBitmap.isRecycled()) {
                    // A request is issued only when headers exist; otherwise nothing is loaded for
                    // this page.
                    if (mActivity.mSlideInfo.mHeader != null) {
                        ImageRequest ir = new ImageRequest(finalUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(final Bitmap response) {
                                // Volley delivers the response on its delivery thread, so
                                // splitting, caching and release are moved to the background
                                // thread, where the listener is then called.
                                mBackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pListener.update(100);
                                        if (response == null) {
                                            listener.onLoaded(null);
                                        } else if (response.isRecycled()) {
                                            listener.onLoaded(null);
                                        } else {
                                            callBackBitmap(response,listener);
                                            ComicKongApp.getApp().getBitmapCache().putToDiskLrucache(Reader.TAG + "-" + correctPosition + "-" + finalUrl, response);

                                            releaseAndRecycleList(correctPosition);
                                        }
                                    }
                                });
                            }
                        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Unlike success, the error path calls the listener on Volley's
                                // delivery thread.
                                listener.onLoaded(null);
                                //当发生错误的时候，释放除此之外的bitmap
                                releaseAndRecycleList(correctPosition);
                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                return mActivity.mSlideInfo.mHeader;
                            }
                        };

                        for (int i = 0; i < mActivity.mImageRequests.size(); i++) {
                            // Requests more than two pages away are cancelled; for page 5, slots
                            // 0-2 and 8 onward are cancelled, while 3-7 keep running.
                            if (i>correctPosition+2 || i < correctPosition-2) {
                                if (mActivity.mImageRequests.get(i) != null) {
                                    mActivity.mImageRequests.get(i).cancel();
                                }
                            }
                        }

                        ComicKongApp.getApp().getRequestQueue().add(ir);

                        // The request is kept so a later call for a distant page can cancel it.
                        mActivity.mImageRequests.set(correctPosition, ir);
                    }
                } else {
                    callBackBitmap(cachedBitmap, listener);
                    pListener.update(100);
                }
            }
        } else if (mActivity.mEpisode.getSourceType() == SourceType.DOWN) {
            mBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    pListener.update(30);
                    // Progress goes to 30 before the synchronous decode and 100 after; a null
                    // decode result makes callBackBitmap skip the listener.
                    final String comicPath = mActivity.mComicPathArr[correctPosition];
                    final Bitmap resBitmap = FileUtil.decodeFileToBitmap(comicPath);

                    pListener.update(100);

                    callBackBitmap(resBitmap,listener);

                    releaseAndRecycleList(correctPosition);
                }
            });
        } else if (mActivity.mEpisode.getSourceType() == SourceType.UPLOAD) {
            mBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    pListener.update(30);
                    // Decoding targets at least three times the screen size, leaving detail for
                    // zooming.
                    final int suggestedMinWidth = mActivity.getScreenWidth()*3;
                    final int suggestedMinHeight = mActivity.getScreenHeight()*3;
                    Bitmap bitmap = null;
                    // 解压模式：2 逐个已解压的文件，1 从压缩包中动态读取
                    if (mActivity.mUnpackMode == 2) {
                        // An unpack mode other than 1 or 2, or an unknown package type, leaves the
                        // bitmap null, so no callback happens.
                        bitmap = FileUtil.decodeFileToBitmap(mActivity.mPackEntries.get(correctPosition), suggestedMinWidth, suggestedMinHeight);
                    } else if (mActivity.mUnpackMode == 1) {
                        // 压缩包类型：1 zip，2 rar
                        if (mActivity.mPackageType == 1) {
                            bitmap = FileUtil.getBitmapFromZip(new File(mActivity.mEpisode.path), mActivity.mPackEntries.get(correctPosition));
                        } else if (mActivity.mPackageType == 2) {
                            try {
                                // The archive is opened again for every page request.
                                RarFile rar = new RarFile(mActivity.mEpisode.path);

                                bitmap = rar.getBitmap(mActivity.mPackEntries.get(correctPosition), suggestedMinWidth, suggestedMinHeight);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    pListener.update(100);

                    callBackBitmap(bitmap,listener);

                    releaseAndRecycleList(correctPosition);
                }
            });
        }
    }

    //检测list中一定范围以外的RecycleBean是不是有值，如果有值就recycle()
    private synchronized void releaseAndRecycleList(int correctPosition) {
        //不管怎么样都要保留0，1两个布局的bitmap
        int positionInPager = getShowIndex(correctPosition);

        if (positionInPager != 0 && positionInPager != 1) {
            for (int i = 0; i < mActivity.mCachedData.size(); i++) {
                // Only pages within two of the current one are kept; for page 10, entries 0-7 and
                // 13 onward are released.
                if (i >= correctPosition-2 && i <= correctPosition+2) {
                    continue;
                }

                final RecycleBean recycleBean = mActivity.mCachedData.get(i);

                if (recycleBean == null) {
                    continue;
                }
                // The slot is cleared under the lock right away, so a concurrent getBitmap sees no
                // entry, while the recycle itself runs later on the UI thread.
                mActivity.mCachedData.setValueAt(i,null);
                ComicKongApp.getApp().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recycleBean.recycle();
                    }
                });
            }
        }
    }

    /**
     * 将获得的bitmap传回给listener
     * @param resBitmap Bitmap
     */
    private void callBackBitmap(Bitmap resBitmap, OnBitmapLoadedListener listener) {
        // A null bitmap produces no callback at all.
        if (resBitmap != null) {
            //处理获得的bitmap
            SplitBitmapModel resSplitBitmap = processBitmap(resBitmap, mActivity.getScreenWidth(), mActivity.getScreenHeight());
            if (listener != null && resSplitBitmap != null) {
                listener.onLoaded(resSplitBitmap);
            }
        }
    }

    /**
     * 对已获得的资源进行一部分加工，如果半边的宽高比在一定范围内，设为自动拆分
     * @param screenWidth 屏幕宽度
     * @param screenHeight 屏幕高度
     * @return SplitBitmapModel
     */
    private SplitBitmapModel processBitmap(Bitmap resBitmap, int screenWidth, int screenHeight) {
        SplitBitmapModel resSplitBitmap = null;
        if (resBitmap == null) {
            return resSplitBitmap;
        }

        int w = resBitmap.getWidth();
        int h = resBitmap.getHeight();

        //半边的宽度比，如果在0.6-0.8之间，算作自动拆分模式
        boolean autoSplit = false;

        // Half the width over the height decides auto split: 1600x1200 gives 800/1200 ≈ 0.67, so
        // it is split; 800x1200 gives 0.33, so it is not.
        int halfWidth = w / 2;

        float autoRate = (float) halfWidth / h;
        if (autoRate >= 0.6 && autoRate <= 0.8) {
            autoSplit = true;
        } else {
            autoSplit = false;
        }

        // Only the flag and the full bitmap are set here; the left and right halves are left for
        // other code to fill.
        resSplitBitmap = new SplitBitmapModel();
        if (autoSplit) {
            resSplitBitmap.mAutoSplit = true;
        } else {
            resSplitBitmap.mAutoSplit = false;
        }

        resSplitBitmap.mResBitmap = resBitmap;

        return resSplitBitmap;
    }

    /**
     * 根据传进来的photoview的大小计算其中间缩放和最大缩放
     * @param photoView PhotoView
     */
    public void calculateScale(final PhotoView photoView) {
        if (photoView != null) {
            // Posting waits until the view has laid out its drawable, so the bounds read below are
            // current.
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    final Drawable drawable = photoView.getDrawable();
                    if (drawable != null) {
                        //比例 图片的宽/屏幕的宽
                        final int cdw = drawable.getBounds().width();
                        final int cdh = drawable.getBounds().height();

                        float widthRatio = (float)cdw / mActivity.getScreenWidth() ;
                        float heightRatio = (float)cdh / mActivity.getScreenHeight();

                        // Using the larger ratio fits the image inside the screen; on a 1080x1920
                        // screen, a 2160x1920 image has ratios 2 and 1 and fits to 1080x960.
                        float defaultRatio = widthRatio > heightRatio ? widthRatio : heightRatio;

                        float defaultWidth = cdw / defaultRatio;
                        float defaultHeight = cdh / defaultRatio;

                        // The medium scale is the zoom that fills the screen along the other axis:
                        // max(1080/1080, 1920/960) = 2, so the maximum scale becomes 4.
                        float medium = mActivity.getScreenWidth()/defaultWidth > mActivity.getScreenHeight()/defaultHeight ? mActivity.getScreenWidth()/defaultWidth : mActivity.getScreenHeight()/defaultHeight;

                        if (medium < 1) {
                            // Clamping to 1 keeps medium zoom from shrinking an image that already
                            // fills the screen.
                            medium = 1;
                        }

                        float large = medium * 2;

                        photoView.setMediumScale(medium);
                        photoView.setMaximumScale(large);
                    }
                }
            });
        }
    }
}
