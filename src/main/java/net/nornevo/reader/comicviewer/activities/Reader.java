package net.nornevo.reader.comicviewer.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.volley.toolbox.ImageRequest;
import com.seldarex.unarchiver.P7Zip;
import com.seldarex.unarchiver.P7Zip.OnPasswordCheckListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.api.VolleyApi.OnAdDataResponseListener;
import net.nornevo.reader.comicviewer.controler.Controler;
import net.nornevo.reader.comicviewer.landscreen.Controller;
import net.nornevo.reader.comicviewer.landscreen.LandScape;
import net.nornevo.reader.comicviewer.landscreen.LandScape.OnPageChangedListener;
import net.nornevo.reader.comicviewer.model.CurrentComicDataModel;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.comicviewer.model.SplitBitmapModel;
import net.nornevo.reader.comicviewer.view.ComicViewerChildViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager.ComicViewerAdapter;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.file.ScanDirectory;
import net.nornevo.reader.file.packageparser.PackFileParser;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.ad.Payload.PayloadParser.PayloadParserListener;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.net.SlideInfo;
import net.nornevo.reader.ui.NowifiTipsView;
import net.nornevo.reader.ui.TouchHorizontalScrollView;
import net.nornevo.reader.ui.ViewPager;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicDialog.CommDialogListener;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileNameComparator;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.NetworkManager;
import net.nornevo.reader.utils.SimOpratorUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.ScaleChangedListener;

public class Reader extends BaseActivity{
	public static final String TAG=Reader.class.getName();
	/**
	 * Milliseconds the overlay menu stays up after showReaderMenu starts the hide timer;
	 * restartHideMenuTimer restarts that same timer object, so it always uses this duration again.
	 */
	private static final long COUNT_DOWN_TIMER=5000;
	/**
	 * The brightness bar runs from 0 to BRIGHTNESS_MAX-BRIGHTNESS_MIN. The value written to the
	 * system is bar progress plus BRIGHTNESS_MIN, within the system setting's 0 to 255.
	 */
	private static final int BRIGHTNESS_MAX=255;
	private static final int BRIGHTNESS_MIN=20;

	/**
	 * While true the orientation listener ignores every sensor reading and the screen stays in
	 * mScreenOrientationn; the value is loaded from ComicSettings and saved back whenever the lock
	 * button toggles it.
	 */
	private boolean mScreenOrientationLock=true;
	private int mReaderBackground;
	private CountDownTimer mMenuHideTimer;
	private CountDownTimer mSingleTapTimer;
	private boolean isShownMenu=false;
	public ComicViewerViewPager mViewPager;
	/**
	 * Logical page index of the page on screen, kept apart from raw pager positions; both view
	 * modes update it, and startPortraitScreen and startLandscapeScreen use it as the start page
	 * after an orientation switch.
	 */
	private int mCorrectIndex;
	/**
	 * Shared zoom level applied to each portrait PhotoView when it becomes selected; setPhotoScale
	 * clamps it to 1.0–3.0 and guards it with mPhotoScaleLock.
	 */
	private float mPhotoScale=1.0f;
	private Object mPhotoScaleLock=new Object();
	/**
	 * Zoom listeners of pages; removeListenersOnDetach takes a page's listener out again when its
	 * view leaves the window.
	 */
	private List<ScaleChangedListener> mScaleChangedListeners=new ArrayList<ScaleChangedListener>();
	//下面是设置项
	private int mScreenOrientationn;
	/**
	 * These mirror ComicSettings: mSwitchSplitPagers is stored as the left-nail flag, plus divide
	 * mode and slide direction. Each menu toggle updates the field, saves it, and passes it on to
	 * mControler.
	 */
	private boolean mSwitchSplitPagers;
	private int mDivideMode;
	private int mSlideDirectionStatus;
	public boolean mShowThumb=false;
	/**
	 * Index 0–6 into mShadeColors. changeShadowColor steps it 0→1→…→6→0 and getShadeColor returns
	 * the entry at this index; entry 0 is zero and every entry is passed unchanged to the
	 * ShadeColorListener list.
	 */
	private int mShadowColorStatus=0;
	private int[] mShadeColors={
			0,1342234975,
			1358689024,
			1358927737,
			1357192220,
			1342227659,
			1350664577

	};
	/**
	 * Episode read from the launching intent, or from the episode list's result; its source type
	 * picks the loader in handleData and the page-count source in startPortraitScreen and
	 * startLandscapeScreen.
	 */
	public Episode mEpisode;

	/**
	 * unPackNormal also counts .cbz names as 1 and .cbr names as 2, matched by case-insensitive
	 * suffix.
	 */
	public int mPackageType=0;//0未知，1zip,2rar

	public int mUnpackMode=0;//解档场景，0初始未知，1普通解析，2P7Zip解析
	/**
	 * Entry names of the pictures in an uploaded archive, sorted with FileNameComparator; its size
	 * is the archive's page count in startPortraitScreen and startLandscapeScreen. unPackPlus
	 * replaces the whole list from a worker thread, while unPackNormal clears and refills it.
	 */
	public List<String> mPackEntries=new ArrayList<String>();
	private WifiManager mWifiManager=null;
	private TelephonyManager mTelephonyManager;
	private SignalChangeListener mSignalListener=new SignalChangeListener();
	public LinearLayout mLandscapeLayoutContainer;
	private LinearLayout mMenuProgressRightHandMode;
	private LinearLayout mMenuProgressLeftHandMode;
	public TouchHorizontalScrollView mHScrollView;
	public LandScape mLandScape;
	/**
	 * mHandler runs on the main thread and carries every view update; mBackHandler runs on
	 * mBackThread, where mStatusBarRefresher reschedules itself.
	 */
	private Handler mHandler;
	private Handler mBackHandler;
	private HandlerThread mBackThread;
	private ComicSettings mSetting;
	private ImageView mIvWifiSignal;
	private ImageView mIvMobileConnectType;
	private ImageView mIvMobileSignalStrength;
	private TextView mTvProgress;
	private ImageView mIvBattery;
	private TextView mTvTime;
	/**
	 * Last values drawn in the status bar: wifi level 1–3 from RSSI, mobile class and level from
	 * SimOpratorUtil, the ConnectivityManager type from NetworkManager (-1 is treated as no
	 * network), and battery percent.
	 */
	private int mWifiSignalLevel;
	private int mMobileConnectType;
	private int mMobileSignalLevel;
	private int mConnectifyType;
	private int mCurrBattery;

	//菜单view
	private RelativeLayout mMenuTopBar;
	private RelativeLayout mLayTopBarBack;
	private RelativeLayout mLayTopBarShare;
	private TextView mTvTopBarComicName;
	private LinearLayout mMenuFunctionLeft;
	private Button mBtnScreeenLock;
	private Button mBtnCoverShadow;
	private Button mBtnBrightness;
	private LinearLayout mMenuFunctionRight;
	private Button mBtnSlideDirection;
	private Button mBtnOrderSwitch;
	private Button mBtnDivideMode;
	private LinearLayout mMenuProgress;
	
	private TextView mTvProgressTotalRightHandMode;
	private SeekBar mSeekBarRightHandMode;
	private TextView mTvProgressTotalLeftHandMode;
	private SeekBar mSeekBarLeftHandMode;
	private PopupWindow mWinBrightness;
	private SeekBar mSeekBarBright;
	private ProgressDialog mProgressDialog;
	//当连接非wifi网络时的显示view
	private NowifiTipsView mNowifiTipsView;
	private OrientationEventListener mOrientationListener;
	private List<ShadeColorListener> mShadeColoListeners;
	/**
	 * Files of a downloaded episode's folder, from ScanDirectory; its length is the page count for
	 * SourceType.DOWN.
	 */
	public String mComicPathArr[];
	//横屏的数据处理
	public Controller mLandController;
	
	/**
	 * Last page reported by the landscape strip or set by a loader; setProgress uses it for the
	 * status text in landscape.
	 */
	private int mLandscapeIndex;
	public Controler mControler;
	/**
	 * Parsed slide list of an online episode: page count, URL prefix, request headers and full
	 * image URLs. It is created on the first successful getData response and reused for later
	 * ones.
	 */
	public SlideInfo mSlideInfo;
	private View mRootView;
	private CurrentComicDataModel mCurrentDataModel;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * False until a loader has built the pages; onPause saves history only when it is true, so a
	 * failed or still-running load never writes a page index.
	 */
	private boolean mDataHandled = false;
	/**
	 * Per pager position, whether an online page loaded. SparseBooleanArray returns false for
	 * positions with no entry, so onPageSelected shows the failure dialog for those too.
	 */
	public SparseBooleanArray mPortraitConnectResult=new SparseBooleanArray();


	/**
	 * Ad state. getAdData fills mAdItems, and setAdData picks one item and sets mAdPath, mAdBody
	 * and mPolicy after its payload parses; a non-null mAdPath adds one page to every page count.
	 */
	public Body mAdBody;
	public String mPolicy;
	public String mAdPath=null;
	public List<AdItem2> mAdItems;
	private TextView mTvProgressRightHandMode;
	private TextView mTvProgressLeftHandMode;
	/**
	 * onActivityResult reloads only for this request code combined with RESULT_OK.
	 */
	private final static int EPISODE_LIST_REQUEST_CODE=10001;

	/**
	 * Registered in onCreate for connectivity and battery broadcasts and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				checkNetworkState();
			}
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Battery percent is level scaled to 0–100, e.g. level 45 of scale 50 gives
				// 45*100/50 = 90; a missing level reads as 0 percent.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				mCurrBattery= (level * 100 / scale);
				setBattery();
			}

		}};


	/**
	 * Created on the first showLandScapeLoadFail call; later calls show the same dialog again
	 * instead of making a new one.
	 */
	Dialog mLandScapeLoadFailDialog;
	private int mMenuKeyHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: orientation is requested before the layout is set, the
		// handlers and screen size exist before the controllers and widgets are built, and
		// initSetting runs after initWidget because it styles the views found there. handleData
		// starts loading only after both controllers exist.
		super.onCreate(savedInstanceState);
		mSetting=ComicSettings.getInstance(this);
		mScreenOrientationLock=mSetting.getScreenOrientationLock();
		mScreenOrientationn=mSetting.getScreenMode();
		setRequestedOrientation(mScreenOrientationn);
		setContentView(R.layout.activity_reader);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mTelephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mHandler=new Handler();
		// The thread must be started before getLooper is read, since HandlerThread.getLooper
		// returns null for a thread that was never started.
		mBackThread=new HandlerThread("ReaderBackHandlerThread");
		mBackThread.start();
		mBackHandler=new Handler(mBackThread.getLooper());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Display size at creation, in whatever orientation the window has then;
		// setScreenOrientation swaps these later when the requested orientation disagrees.
		mScreenWidth=this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight=this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// Real display height minus the usable height gives the height taken by on-screen keys,
		// e.g. 1920-1794=126. If getRealScreenHeight fails it returns 0 and this value goes
		// negative.
		mMenuKeyHeight=getRealScreenHeight()-mScreenHeight;
		// mControler drives the portrait ViewPager and mLandController the landscape strip; both
		// receive this activity.
		mControler=new Controler(this);
		mLandController=new Controller(this);
		initWidget();
		initSetting();
		initOrientationListener();
		handleData(getIntent());
		// The receiver is registered only after handleData has set mEpisode, because
		// checkNetworkState, which the receiver calls, reads mEpisode's source type.
		IntentFilter filter=new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		this.registerReceiver(mReceiver, filter);
		checkNetworkState();
		// Starts the two-second status bar polling loop on the background thread; onDestroy
		// removes the pending run.
		mBackHandler.post(mStatusBarRefresher);
	}
	
	private void initOrientationListener(){
		// Sensor angle in degrees: 330–30 is upright portrait, 150–210 reverse portrait, 240–300
		// landscape and 60–120 reverse landscape. Angles in the gaps between these bands change
		// nothing, so small tilts near a boundary do not switch modes; -1, reported for a flat
		// device, also falls in no band.
		mOrientationListener=new OrientationEventListener(this) {		
			@Override
			public void onOrientationChanged(int orientation) {
				// Each band acts only when it differs from mScreenOrientationn, so one rotation
				// triggers exactly one rebuild.
				if(mScreenOrientationLock==false){
					if((orientation>=0 && orientation<=30) || orientation>=330){//竖直方向，切换为竖屏
						// Each switch hides both views, sets the pause flag of the mode being
						// left, rebuilds the new mode, persists the orientation, and then clears
						// the new mode's pause flag.
						if (mScreenOrientationn!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
							if(mLandScape!=null)
								mLandScape.setVisibility(View.GONE);
							if(mViewPager!=null)
								mViewPager.setVisibility(View.GONE);
							mLandscapePause=true;
							mScreenOrientationn=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							setScreenOrientation();
							startPortraitScreen();
							mSetting.setScreenMode(mScreenOrientationn);
							mPortraitPause = false;		
						}
					}else if(orientation>=240 && orientation<=300) {
						if (mScreenOrientationn!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
							if(mLandScape!=null)
								mLandScape.setVisibility(View.GONE);
							if(mViewPager!=null)
								mViewPager.setVisibility(View.GONE);
							mPortraitPause = true;		
							mScreenOrientationn=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							// Every branch calls this. It requests the orientation and swaps the
							// cached width and height before the new view is built from them.
							setScreenOrientation();
							startLandscapeScreen();
							mSetting.setScreenMode(mScreenOrientationn);
							mLandscapePause=false;

						}
					}else if(orientation>=60 && orientation<=120) {
						if (mScreenOrientationn!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
							if(mLandScape!=null)
								mLandScape.setVisibility(View.GONE);
							if(mViewPager!=null)
								mViewPager.setVisibility(View.GONE);
							mPortraitPause = true;		
							mScreenOrientationn=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							setScreenOrientation();
							startLandscapeScreen();
							mSetting.setScreenMode(mScreenOrientationn);
							mLandscapePause=false;
						}	
					}else if(orientation>=150 && orientation<=210){					
						if (mScreenOrientationn!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
							if(mLandScape!=null)
								mLandScape.setVisibility(View.GONE);
							if(mViewPager!=null)
								mViewPager.setVisibility(View.GONE);
							mLandscapePause=true;
							mScreenOrientationn=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							setScreenOrientation();
							startPortraitScreen();
							mSetting.setScreenMode(mScreenOrientationn);
							mPortraitPause = false;		
						}
					}
				}
			}
		};
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Sets mLandScape's mAllowIntent flag back to true every time the activity returns to the
		// foreground.
		mLandScape.mAllowIntent = true;
	}

	@Override
	protected void onPause() {
		// Saves the reading position once data is handled. In landscape the strip's mIndex is
		// already a page index; in portrait the pager position is mapped through
		// mControler.getCorrectIndex.
		super.onPause();

		if (mDataHandled) {			
			int currIndex=0;
			if (isLandscape()) {
				currIndex=mLandScape.mIndex;
				mCurrentDataModel.mPageIndex=currIndex;
			} else{
				currIndex=mControler.getCorrectIndex(mViewPager.getCurrentItem());
				mCurrentDataModel.mPageIndex=currIndex;
			}
			// The task receives the current model object, so a later handleData, which creates a
			// new model, does not change what this save writes.
			new SaveExitStatus(mCurrentDataModel).execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown: stops sensor, receiver and signal callbacks, calls recycle on every cached
		// RecycleBean, strips backgrounds and children from the layout, and removes pending status
		// bar polling before asking for a GC on the app's background thread.
		mOrientationListener.disable();
		unregisterReceiver(mReceiver);
		mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		recycleAllCache();
		mProgressDialog=null;
		unbindDrawables(this.findViewById(R.id.activity_reader_layout_container));
		mBackHandler.removeCallbacks(mStatusBarRefresher);
		ComicKongApp.getApp().runOnBackThread(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		});
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first: it detaches every background's callback, empties each
	 * ViewGroup after visiting its children, and clears the background of leaf views only. It is
	 * used on the whole layout in onDestroy and on mViewPager before switching to landscape.
	 */
	private void unbindDrawables(View view){
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}else{
			view.setBackgroundDrawable(null);
		}
	}

	/**
	 * Null slots left by initCache are skipped. The entries themselves stay in mCachedData until
	 * the next initCache clears them.
	 */
	private void recycleAllCache(){
		for (int i=0;i<mCachedData.size();i++) {
			RecycleBean data=mCachedData.valueAt(i);
			if (data!=null) {
				data.recycle();	
			}
		}

		ComicKongApp.getApp().runOnBackThread(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		});
	}


	/**
	 * Finds every view and wires the portrait pager and landscape strip listeners; only the view
	 * that matches the current orientation is left visible.
	 */
	private void initWidget(){
		mRootView=findViewById(R.id.activity_reader_layout_container);
		mNowifiTipsView=(NowifiTipsView) this.findViewById(R.id.nowifiTipsView);
		//初始化状态栏布局
		initStatusBarLayout();
		//初始化菜单布局
		initMenuLayout();
		mViewPager =(ComicViewerViewPager)this.findViewById(R.id.reader_viewpager);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// This state belongs to this listener only. An edge counts when two onPageScrolled
			// reports during a drag carry the same offset, which is treated as a pull against the
			// first or last position.
			private boolean mScrolling=false;
			private float mMovePercent=0;
			private boolean mEndHandled=false;
			private boolean mFirstHandled=false;
			@Override
			public void onPageSelected(int positon) {
				// Stores the logical page so that an orientation switch restarts at it.
				mCorrectIndex=mControler.getCorrectIndex(positon);
				// For an online episode, a selected page whose load result is not true gets a
				// retry dialog; showConnectFailDialog receives the raw pager position and maps it
				// to a page itself.
				if (mEpisode.getSourceType()==SourceType.ONLINE) {
					boolean success = mPortraitConnectResult.get(positon);
					if (!success) {
						showConnectFailDialog(positon);
					}

				}
				// The seek bars take the raw pager position; the right-hand row turns it into
				// total minus position for display.
				updateSeekBar(mControler.mTotalCount, positon);
				setProgress();
				// The shared zoom is applied to the newly selected PhotoView only when it differs,
				// and the view is then handed to mViewPager.moveToTop.
				ComicViewerAdapter adapter=(ComicViewerAdapter)mViewPager.getAdapter();
				View view=adapter.getItem(positon);
				if (view!=null) {
					if (view instanceof PhotoView) {
						PhotoView photoView=(PhotoView) view;
						if (photoView.getScale()!=mPhotoScale) {
							photoView.setScale(mPhotoScale);
						}
						mViewPager.moveToTop(photoView);
					}
				}
			}

			@Override
			public void onPageScrolled(int currIndex, float movePercent,
					int offsetPixels) {
				// Edge checks run only during a drag. Left mode opens the episode list at the last
				// position and right mode at position 0, each at most once per drag; the other two
				// combinations show a toast once per drag. mMovePercent starts at 0 and carries
				// over between drags, so a first report of 0.0 at the last page in left mode
				// already opens the list.
				if(mScrolling){
					if (mViewPager.getCurrentItem()==mControler.mTotalCount-1
							&& mSlideDirectionStatus==Consts.SLIDE_DIRECTION_LEFT_MODE) {
						if (mMovePercent==movePercent) {
							if(!mEndHandled){
								mEndHandled=true;
								intentToEpisodeList();
							}	
						}
						mMovePercent=movePercent;
					}else if (mViewPager.getCurrentItem()==0
							&& mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE) {
						if (mMovePercent==movePercent) {
							if(!mEndHandled){
								mEndHandled=true;
								intentToEpisodeList();
							}	
						}	
						mMovePercent=movePercent;
					}

					//处理末次页面或者第一页面
					if (mViewPager.getCurrentItem()==mControler.mTotalCount-1
							&& mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE) {
						if(mMovePercent==movePercent){
							if(!mFirstHandled){
								mFirstHandled=true;
								showShortToast("已经是第一页");
							}
						}
						mMovePercent=movePercent;

					}else if (mViewPager.getCurrentItem()==0
							&& mSlideDirectionStatus==Consts.SLIDE_DIRECTION_LEFT_MODE) {
						if(mMovePercent==movePercent){
							if(!mFirstHandled){
								mFirstHandled=true;
								showShortToast("已经是第一页");
							}
						}
						mMovePercent=movePercent;
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A new drag re-arms both one-shot edge
				// actions. Any other state stops edge detection, so settling or idle scrolls never
				// open the episode list.
				if (state==ViewPager.SCROLL_STATE_DRAGGING) {
					mEndHandled=false;
					mFirstHandled=false;
					mScrolling=true;
				}else {
					mScrolling=false;
				}
			}
		});

		mLandScape=(LandScape)findViewById(R.id.reader_scroll_view);
		mHScrollView=(TouchHorizontalScrollView)findViewById(R.id.horizontal_scroll_view);
		mLandscapeLayoutContainer=(LinearLayout)findViewById(R.id.scroll_view_layout);
		mLandScape.setChild(mHScrollView);
		mLandScape.setChildLay(mLandscapeLayoutContainer);
		mLandScape.setOnPageChangedListener(new OnPageChangedListener() {
			@Override
			public void onLoadPageIndex(int index) {
				mCorrectIndex=index;				
				mLandscapeIndex=index;
				setProgress();

				updateSeekBar(mLandScape.mAdapter.getPageCount(), index);
			}
		});

		//如果是横屏显示，展现横屏控件
		if(isLandscape()){//横屏
			mViewPager.setVisibility(View.GONE);
			mLandScape.setVisibility(View.VISIBLE);
		}else { //竖屏
			mLandScape.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Starts signal-strength callbacks into mSignalListener, which onDestroy stops with
	 * LISTEN_NONE, and reads an initial mobile network class.
	 */
	private void initStatusBarLayout(){
		mIvWifiSignal=(ImageView) findViewById(R.id.activity_reader_statusbar_iv_wifi_signal);
		mIvMobileConnectType=(ImageView) findViewById(R.id.activity_reader_statusbar_iv_mobile_connect_type);
		mIvMobileSignalStrength=(ImageView) findViewById(R.id.activity_reader_statusbar_iv_mobile_signal_strength);
		mTvProgress = (TextView) findViewById(R.id.activity_reader_statusbar_tv_progress);
		mIvBattery=(ImageView) findViewById(R.id.activity_reader_statusbar_iv_battery);
		mTvTime=(TextView) findViewById(R.id.activity_reader_statusbar_tv_time);
		mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		mMobileConnectType=SimOpratorUtil.getNetworkClass(mTelephonyManager.getNetworkType());

	}
	private void initMenuLayout(){
		//菜单布局项
		mMenuTopBar=(RelativeLayout) findViewById(R.id.activity_reader_top_bar_layout);
		mLayTopBarBack=(RelativeLayout) findViewById(R.id.activity_reader_topbar_back);
		mLayTopBarBack.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mLayTopBarShare=(RelativeLayout) findViewById(R.id.activity_reader_topbar_save_photo);
		mLayTopBarShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCurrentPhoto();
			}
		});
		mTvTopBarComicName=(TextView) findViewById(R.id.activity_reader_topbar_tv_title);
		mMenuFunctionLeft=(LinearLayout) findViewById(R.id.activity_reader_menu_line_function_btns_left);
		mBtnScreeenLock=(Button) findViewById(R.id.activity_reader_menu_line_function_btn_screen_rotate_lock);
		mBtnScreeenLock.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isShownMenu){
					mScreenOrientationLock=!mScreenOrientationLock;
					mSetting.setScreenOrientationLock(mScreenOrientationLock);
					mBtnScreeenLock.setBackgroundResource(mScreenOrientationLock?
							R.drawable.reader_orientation_land: R.drawable.reader_orientation_portrait);
					showShortToast(mScreenOrientationLock?getString(R.string.reader_screen_locked) : getString(R.string.reader_screen_unlocked));
				}
			}
		});
		mBtnBrightness=(Button) findViewById(R.id.activity_reader_menu_line_function_btn_light);
		mBtnBrightness.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {			
				restartHideMenuTimer();
				showBrightSettingsWindow();
			}
		});
		mBtnCoverShadow =(Button) findViewById(R.id.activity_reader_menu_line_function_btn_shadow);
		mBtnCoverShadow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				changeShadowColor();
				restartHideMenuTimer();
			}
		});
		mMenuFunctionRight=(LinearLayout) findViewById(R.id.activity_reader_menu_line_function_btns_right);
		mBtnSlideDirection=(Button) findViewById(R.id.activity_reader_menu_line_function_btn_left_right_mode);
		mBtnSlideDirection.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				restartHideMenuTimer();
				changeSlideDirection();
			}
		});
		mBtnOrderSwitch=(Button) findViewById(R.id.activity_reader_menu_line_function_btn_order_switch);
		mBtnOrderSwitch.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				restartHideMenuTimer();
				changeOrderSwitch();
			}
		});
		mBtnDivideMode=(Button) findViewById(R.id.activity_reader_menu_line_function_btn_divide);
		mBtnDivideMode.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				restartHideMenuTimer();
				changeDivideMode();
			}
		});
		mMenuProgress=(LinearLayout) findViewById(R.id.activity_reader_menu_rela_progress);
		mMenuProgressLeftHandMode=(LinearLayout) findViewById(R.id.activity_reader_menu_progress_line_lefthand_mode_layout);
		mTvProgressLeftHandMode=(TextView) findViewById(R.id.activity_reader_menu_progress_tv_lefthand_mode_index);
		mTvProgressTotalLeftHandMode=(TextView) findViewById(R.id.activity_reader_menu_progress_tv_lefthand_mode_total);
		mSeekBarLeftHandMode=(SeekBar) findViewById(R.id.activity_reader_menu_progress_seekbar_lefthand_mode);
		// Left-hand row: the progress value is the zero-based page and shows as progress+1, e.g.
		// progress 4 shows page 5. Pages move only when the finger lifts, so dragging updates the
		// labels alone, and the hide timer is paused while the finger is down.
		mSeekBarLeftHandMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(isLandscape()){
					mLandScape.jumpToIndex(seekBar.getProgress());
				}else {
					// Portrait jumps pass the bar value to mControler.scrollTo; landscape jumps
					// pass it to mLandScape.jumpToIndex.
					mControler.scrollTo(seekBar.getProgress());
				}
				restartHideMenuTimer();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				cancelHideMenuTimer();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isLandscape()){
					if (mLandScape.mAdapter!=null) {
						int progressToShow=progress+1;
						mTvProgressLeftHandMode.setText(getString(R.string.current_page_index,progressToShow));
						mTvProgressTotalLeftHandMode.setText(getString(R.string.total_page,mLandScape.mAdapter.getPageCount()));
					}
				}else {
					int progressToShow=progress+1;
					mTvProgressLeftHandMode.setText(getString(R.string.current_page_index,progressToShow));
					mTvProgressTotalLeftHandMode.setText(getString(R.string.total_page,mControler.mTotalCount));

				}
			}
		});
		mMenuProgressRightHandMode=(LinearLayout) findViewById(R.id.activity_reader_menu_progress_line_righthand_mode_layout);
		mTvProgressRightHandMode=(TextView) findViewById(R.id.activity_reader_menu_progress_tv_righthand_mode_index);
		mTvProgressTotalRightHandMode=(TextView) findViewById(R.id.activity_reader_menu_progress_tv_righthand_mode_total);
		mSeekBarRightHandMode=(SeekBar) findViewById(R.id.activity_reader_menu_progress_seekbar_righthand_mode);
		// Right-hand row: the same bar value is labelled from the other end as total minus
		// progress, so with 20 pages progress 0 shows 20 and progress 19 shows 1. A result of 0 is
		// shown as 1. Jumps still pass the raw progress, as on the left-hand row.
		mSeekBarRightHandMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(isLandscape()){
					mLandScape.jumpToIndex(seekBar.getProgress());
				}else {
					mControler.scrollTo(seekBar.getProgress());
				}
				restartHideMenuTimer();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				cancelHideMenuTimer();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isLandscape()){
					if (mLandScape.mAdapter!=null) {
						int progressToShow=mLandScape.mAdapter.getPageCount()-progress;
						if (progressToShow==0) {
							progressToShow =1;
						}
						mTvProgressRightHandMode.setText(getString(R.string.current_page_index,progressToShow));
						mTvProgressTotalRightHandMode.setText(getString(R.string.total_page,mLandScape.mAdapter.getPageCount()));
					}
				}else {
					int progressToShow=mControler.mTotalCount-progress;
					if (progressToShow==0) {
						progressToShow =1;
					}
					mTvProgressRightHandMode.setText(getString(R.string.current_page_index,progressToShow));
					mTvProgressTotalRightHandMode.setText(getString(R.string.total_page,mControler.mTotalCount));

				}
			}
		});
	}

	private void initSetting() {

		//navigation bar
		mShowThumb=mSetting.getNavigationChart();

		//锁屏状态
		if (mScreenOrientationLock) {
			mBtnScreeenLock.setBackgroundResource(R.drawable.reader_orientation_land);
		}else {
			mBtnScreeenLock.setBackgroundResource(R.drawable.reader_orientation_portrait);
		}
		//滤镜获取
		mShadowColorStatus=mSetting.getShadowColorStyle();
		switch (mShadowColorStatus) {
		case 0:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_none);
			break;
		case 1:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_one);
			break;
		case 2:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_two);
			break;
		case 3:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_three);
			break;
		case 4:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_four);
			break;
		case 5:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_five);
			break;
		case 6:
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_six);
			break;
		default:
			break;
		}	
		//左右模式获取
		mSlideDirectionStatus=mSetting.getSlideDirectionMode();
		switch (mSlideDirectionStatus) {
		case Consts.SLIDE_DIRECTION_RIGHT_MODE:
			mBtnSlideDirection.setBackgroundResource(R.drawable.btn_left_mode_selector);
			break;
		case Consts.SLIDE_DIRECTION_LEFT_MODE:
			mBtnSlideDirection.setBackgroundResource(R.drawable.btn_right_mode_selector);
			break;
		default:
			break;
		}	

		//左右钉设置
		mSwitchSplitPagers=mSetting.isLeftNail();
		if (mSwitchSplitPagers) {
			mBtnOrderSwitch.setBackgroundResource(R.drawable.btn_slide_direction_left);
		}else {
			mBtnOrderSwitch.setBackgroundResource(R.drawable.btn_slide_direction_right);
		}	
		//分页模式获取
		mDivideMode=mSetting.getDivideMode();
		switch (mDivideMode) {
		case Consts.DIVIDE_MODE_NONE:
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_no_div);
			break;
		case Consts.DIVIDE_MODE_AUTO:
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_auto_div);
			break;
		case Consts.DIVIDE_MODE_FORCE:
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_force_div);
			break;
		default:
			break;

		}
		// Only one progress row is visible at a time: the left-hand row for left mode and the
		// right-hand row for right mode. Any other stored value leaves both rows as the layout set
		// them.
		if (mSlideDirectionStatus == Consts.SLIDE_DIRECTION_LEFT_MODE) {
			mMenuProgressRightHandMode.setVisibility(View.GONE);
			mMenuProgressLeftHandMode.setVisibility(View.VISIBLE);	
		}else if(mSlideDirectionStatus == Consts.SLIDE_DIRECTION_RIGHT_MODE){
			mMenuProgressRightHandMode.setVisibility(View.VISIBLE);
			mMenuProgressLeftHandMode.setVisibility(View.GONE);
		}	
		
		//亮度条
		initBrightnessBar();
		//获取背景
		mReaderBackground=mSetting.getBackground();
		//背景色设置

		switch (mReaderBackground) {
		case Consts.READER_BACKGROUND_WHITE:
			mRootView.setBackgroundColor(0xffffffff);
			mViewPager.setPagerIndexColor(0xff000000);
			mViewPager.setProgressBarStyle(0xffffffff, 0xff000000, 8);
			break;
		case Consts.READER_BACKGROUND_BLACK:

			mRootView.setBackgroundColor(0xff000000);
			mViewPager.setPagerIndexColor(0xffffffff);
			mViewPager.setProgressBarStyle(0xff4d4d4d, 0xffffffff, 8);
			break;
		case Consts.READER_BACKGROUND_GRAY:
			mRootView.setBackgroundColor(0xff808080);
			mViewPager.setPagerIndexColor(0xffffffff);
			mViewPager.setProgressBarStyle(0xff4d4d4d, 0xffffffff, 8);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the brightness popup only once; later calls find mWinBrightness set and do nothing.
	 * The BitmapDrawable background is what lets a PopupWindow close on outside touches on older
	 * platforms.
	 */
	@SuppressLint("InflateParams") private void initBrightnessBar(){
		if (mWinBrightness==null) {
			LayoutInflater layoutInflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=layoutInflater.inflate(R.layout.popwin_brightness_setting,null);
			mWinBrightness=new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			mWinBrightness.setFocusable(true);
			mWinBrightness.setOutsideTouchable(true);
			mWinBrightness.setBackgroundDrawable(new BitmapDrawable());	
			mSeekBarBright=(SeekBar) view.findViewById(R.id.seekbar_brightness);
			mSeekBarBright.setMax(BRIGHTNESS_MAX-BRIGHTNESS_MIN);
			int normal;
			normal = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_MAX);
			// The bar position is the stored brightness minus BRIGHTNESS_MIN. If the setting
			// cannot be read, BRIGHTNESS_MAX is assumed, which puts the bar at its end.
			mSeekBarBright.setProgress(normal-BRIGHTNESS_MIN);

			mSeekBarBright.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// SeekBar progress is offset by BRIGHTNESS_MIN, so 0 maps to 20, never 0. The
					// system setting is written, read back, and scaled by BRIGHTNESS_MAX into the
					// window's 0–1 brightness. Example: progress 235 gives 255 and 1.0.
					int tmpInt=progress+BRIGHTNESS_MIN;
					Settings.System.putInt(Reader.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, tmpInt);
					// The value is read back from the system, so the window uses what was actually
					// stored. screenBrightness is set only for a result in (0, 1], and the
					// attributes are written back in either case.
					tmpInt=Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_MIN);
					LayoutParams wl = getWindow().getAttributes();   	
					float tmpFloat = tmpInt/(float)BRIGHTNESS_MAX;
					if(tmpFloat>0&&tmpFloat<=1)
						wl.screenBrightness =tmpFloat;
					getWindow().setAttributes(wl);
				}	
			});
		}
	}


	/**
	 * Loads the episode from the intent and also serves as the reload path after the episode list
	 * returns. getAdData stores its result in mAdItems through a callback, and setAdData reads
	 * mAdItems to choose an ad; a non-null mAdPath adds one page to each page count computed
	 * below.
	 */
	private void handleData(Intent intent){
		getAdData();

		setAdData();
		// Clearing mDataHandled keeps onPause from saving until the new episode has loaded, and
		// the fresh model leaves any pending save task with the old one.
		mDataHandled=false;
		mCurrentDataModel=new CurrentComicDataModel();
		mEpisode=(Episode) intent.getSerializableExtra("episode");
		// -1 means no saved position; it becomes page 0 here before any loader uses it as the
		// start page.
		if (mEpisode.pageIndex==-1) {
			mEpisode.pageIndex=0;
		}
		mCorrectIndex=mEpisode.pageIndex;
		// Drops the old pager adapter before any new one is built, which matters when this runs
		// again from onActivityResult.
		releasePortraitView();
		// Online episodes hide the landscape strip until getData's response shows the chosen view.
		// The slides URL is built from the host, API version, resource id and episode id, and
		// everything after the request happens in getData's callbacks.
		if(mEpisode.getSourceType()==SourceType.ONLINE){
			mLandScape.setVisibility(View.GONE);

			//获取配置信息
			mCurrentDataModel.mComicId=mEpisode.comicId;
			mCurrentDataModel.mEpisodeId=mEpisode.id;
			mCurrentDataModel.mResourceId=mEpisode.resId;
			mCurrentDataModel.mEpisodeName=mEpisode.name;
			mCurrentDataModel.mPageIndex=mEpisode.pageIndex;
			mTvTopBarComicName.setText(getComicName(mEpisode));
			StringBuffer strUrl=new StringBuffer();
			strUrl.append("https://").append(HttpUtils.getHostName())
			.append("/")
			.append(HttpUtils.getVersionID())
			.append("/resources/")
			.append(mEpisode.resId)
			.append("/episodes/")
			.append(String.valueOf(mEpisode.id))
			.append("/slides/?format=json");
			getData(strUrl.toString());
		}else if(mEpisode.getSourceType()==SourceType.DOWN){

			//获取配置信息
			mCurrentDataModel.mComicId=mEpisode.comicId;
			mCurrentDataModel.mEpisodeId=mEpisode.id;
			mCurrentDataModel.mResourceId=mEpisode.resId;
			mCurrentDataModel.mEpisodeName=mEpisode.name;
			mCurrentDataModel.mComicPath=mEpisode.path;
			mCurrentDataModel.mPageIndex=mEpisode.pageIndex;
			mTvTopBarComicName.setText(getComicName(mEpisode));
			mComicPathArr=ScanDirectory.getFilesInFolder(mEpisode.path);
			int pageSize=0;
			if(mAdPath!=null){
				pageSize=mComicPathArr.length+1;
			}else{
				pageSize=mComicPathArr.length;
			}
			initCache(pageSize);
			if(isLandscape()){
				mLandController.initScrollView(pageSize, mEpisode.pageIndex==-1 ? 0:mEpisode.pageIndex, this);
				updateSeekBar(mLandScape.mAdapter.getPageCount(), mLandScape.mIndex);
				mLandscapeIndex=mLandScape.mIndex;			
			}else {
				mControler.initViewPager(pageSize, 
						mEpisode.pageIndex==-1? 0:mEpisode.pageIndex,
						mDivideMode,mSwitchSplitPagers,mSlideDirectionStatus);
				updateSeekBar(mControler.mTotalCount, mViewPager.getCurrentItem());
			}
			setProgress();
			// The orientation listener is enabled a second after loading, on the main handler, so
			// no orientation switch can start while the first pages are still being built.
			mHandler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					mOrientationListener.enable();
				}
			}, 1000);
			mDataHandled= true;
		} else if (mEpisode.getSourceType()==SourceType.UPLOAD) {
			showProgressDialog();
			mCurrentDataModel.mComicPath=mEpisode.path;
			mCurrentDataModel.mPageIndex=mEpisode.pageIndex;

			P7Zip checkP7Zip;
			File comicPackageFile=new File(mEpisode.path);
			if(!ComicUtil.isEmpty(mEpisode.path) && comicPackageFile.exists()){
				mTvTopBarComicName.setText(getComicName(mEpisode));
				if(Consts.supportPackagePlus(mEpisode.path) || Consts.supportPackage(mEpisode.path)){

					try {
						checkP7Zip = new P7Zip(this,null,comicPackageFile);
						// The listener must be in place before entryPasswordCheckMode runs below,
						// because the result of that check is handled only in these callbacks.
						checkP7Zip.setOnPasswordCheckListener(new OnPasswordCheckListener() {
							@Override
							public void onFileNameEncrypt() {
								unPackPlus();
							}

							@Override
							public void onFileEncrypt() {
								unPackPlus();
							}

							@Override
							public void onNoEncrypt() {
								unPackNormal();
							} 
						});
					} catch (IOException e1) {
						// Opening the archive failed. finish() does not end this method, so the
						// return keeps the code below from using an unset checkP7Zip.
						e1.printStackTrace();
						showShortToast("解压出错");
						this.finish();
						return;
					}
				}else {
					showShortToast("暂不支持该压缩包");
					this.finish();

					return;
				}
			}else {
				showShortToast(R.string.parse_failed);
				this.finish();
				return;
			}
			setProgress();
			// supportPackagePlus archives always go to unPackPlus. Other supported archives use
			// unPackPlus when they contain a nested archive; otherwise the password check routes
			// encrypted names or contents to unPackPlus and unencrypted archives to unPackNormal.
			if(Consts.supportPackagePlus(mEpisode.path)){
				unPackPlus();
			}else {
				if(checkP7Zip.containSubPack()){ //压缩包中包含其他压缩包
					unPackPlus();
				}else{
					checkP7Zip.entryPasswordCheckMode();
				}
			}
		}

	}

	/**
	 * Lists pictures with P7Zip on a new thread, including those inside nested archives, and
	 * builds the pages on the UI thread afterwards. Looper.prepare lets code on this worker thread
	 * that requires a Looper run.
	 */
	private void unPackPlus(){
		mUnpackMode=2;
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				try{
					P7Zip p7Zip = new P7Zip(Reader.this,null,mEpisode.path);
					mPackEntries = p7Zip.getPicsWithSubPackage2();

					// When the episode belongs to a folder inside the archive, only entry names
					// containing folderBelong are kept, e.g. with "ch2", "ch2/01.jpg" stays and
					// "ch1/01.jpg" is dropped; the match is a plain substring test.
					if(!TextUtils.isEmpty(mEpisode.folderBelong) && mPackEntries!=null){
						List<String> tempEntries=new ArrayList<String>();
						for(int i=0;i<mPackEntries.size();i++){
							String name=mPackEntries.get(i);
							if(name.contains(mEpisode.folderBelong)){
								tempEntries.add(name);
							}
						}
						mPackEntries.clear();
						mPackEntries.addAll(tempEntries);
					}
				}catch (IOException e) {
					e.printStackTrace();
					showShortToast("解压出错");
					Reader.this.finish();
					return;
				}
				Reader.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An archive with no pictures left after filtering closes the reader.
						if(mPackEntries==null || mPackEntries.size()==0){						
							showShortToast(R.string.no_pic_in_pack);
							Reader.this.finish();
						}else{
							// Requests the legacy merge sort for Arrays sorting, which does not
							// throw on an inconsistent comparator the way TimSort can.
							System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
							Collections.sort(mPackEntries, new FileNameComparator());
							int pageSize=0;
							if(mAdPath!=null){
								pageSize=mPackEntries.size()+1;
							}else{
								pageSize=mPackEntries.size();
							}
							initCache(pageSize);
							if(isLandscape()){
								// mEpisode.pageIndex needs no -1 check here, because handleData
								// has already turned -1 into 0.
								mLandController.initScrollView(pageSize,mEpisode.pageIndex,Reader.this);
								updateSeekBar(mLandScape.mAdapter.getPageCount(), mLandScape.mIndex);
								mLandscapeIndex=mLandScape.mIndex;	

							}else {
								mControler.initViewPager(pageSize,  mEpisode.pageIndex,
										mDivideMode,
										mSwitchSplitPagers,mSlideDirectionStatus);
								updateSeekBar(mControler.mTotalCount, mViewPager.getCurrentItem());
							}
							setProgress();
							mHandler.postDelayed(new Runnable() {	
								@Override
								public void run() {
									mOrientationListener.enable();
								}
							}, 1000);
							mDataHandled= true;
							Reader.this.dismissProgressDialog();
						}

					}
				});
			};
		}.start();
	}

	/**
	 * Lists picture entries by file-name suffix: zip and cbz through java.util.zip, rar and cbr
	 * through PackFileParser. Any other suffix leaves the list empty and the reader closes below.
	 */
	private void unPackNormal(){
		mUnpackMode=1;
		mPackEntries.clear();
		String lowercasePacakgeName=mEpisode.path.toLowerCase(Locale.ROOT);
		//zip读取
		ZipFile zipFile = null;
		// The suffix test uses a ROOT-locale lowercase, so "Book.CBZ" counts as zip.
		if(lowercasePacakgeName.endsWith("zip")||lowercasePacakgeName.endsWith("cbz")){

			mPackageType=1;
			try{
				zipFile=new ZipFile(mEpisode.path);
				Enumeration<? extends ZipEntry> zipList=zipFile.entries();
				while (zipList.hasMoreElements()) {
					ZipEntry entry=zipList.nextElement();							
					String fileName=entry.getName();
					//跳过文件夹、隐藏文件和__MACOSX目录
					if ( entry.isDirectory()  || fileName.startsWith(".") || fileName.startsWith("__MACOSX") ){
						continue;
					}
					// Keeps supported picture files and files ending in "nornevo". Everything else
					// in the archive is ignored.
					if (Consts.supportPic(fileName)||fileName.toLowerCase(Locale.getDefault()).endsWith("nornevo")) {
						mPackEntries.add(fileName);
					}
				}
			}catch (IOException e) {
				e.printStackTrace();
				showShortToast(R.string.parse_failed);
				// A parse failure sets result code 1 for the caller before finishing; the
				// empty-archive path below finishes without setting it.
				this.setResult(1);
				this.finish();
				return;
			}finally{
				// Closing happens in finally, so the zip is closed both on success and on the
				// return after an IOException.
				if (zipFile!=null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else if(lowercasePacakgeName.endsWith("rar")||lowercasePacakgeName.endsWith("cbr")){
			mPackageType=2;
			PackFileParser packFileParser=new PackFileParser(mEpisode.path);
			if(!packFileParser.parseFile()){
				showShortToast(R.string.parse_failed);
				this.setResult(1);
				this.finish();
				return;
			}
			mPackEntries.addAll(packFileParser.getFileList());
		}

		if (mPackEntries.size()==0) {
			showShortToast(R.string.no_pic_in_pack);
			this.finish();
		}else{
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(mPackEntries, new FileNameComparator());
			int pageSize=0;
			if(mAdPath!=null){
				pageSize=mPackEntries.size()+1;
			}else{
				pageSize=mPackEntries.size();
			}
			initCache(pageSize);
			if(isLandscape()){
				mLandController.initScrollView(pageSize,mEpisode.pageIndex,this);

				updateSeekBar(mLandScape.mAdapter.getPageCount(), mLandScape.mIndex);
				mLandscapeIndex=mLandScape.mIndex;	
			}else {
				mControler.initViewPager(pageSize,  mEpisode.pageIndex,
						mDivideMode,
						mSwitchSplitPagers,mSlideDirectionStatus);
				updateSeekBar(mControler.mTotalCount, mViewPager.getCurrentItem());
			}

			setProgress();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mOrientationListener.enable();	
				}
			}, 1000);
			mDataHandled= true;
			dismissProgressDialog();
		}
	}

	

	/**
	 * Page cache keyed by page index. initCache puts a null slot for each page so size() equals
	 * the page count, recycleAllCache walks those slots, and savePhotoTask reads the bitmaps of
	 * the RecycleBean entries that have been filled in.
	 */
	public SparseArray<RecycleBean> mCachedData=new SparseArray<RecycleBean>();
	public List<ImageRequest> mImageRequests=new ArrayList<ImageRequest>();
	/**
	 * Pause flags for each view mode, both true until an orientation switch. The mode being left
	 * is marked paused, and the mode switched to is cleared after it is rebuilt.
	 */
	public boolean mLandscapePause=true;
	public boolean mPortraitPause=true;
	private void initCache(int pageSize){
		mCachedData.clear();
		for (int i = 0; i < pageSize; i++) {
			mCachedData.put(i, null);
		}
	}

	/**
	 * Refreshes connection type and status icons, then decides the no-wifi tip. Only online
	 * episodes show it, only off wifi, and only while the read-time prompt setting is on; type -1
	 * gets the no-network text and any other type the non-wifi text. The mobile case draws nothing
	 * here, and mStatusBarRefresher draws it on its next run.
	 */
	private void checkNetworkState(){

		mConnectifyType = NetworkManager.getType(this);
		switch (mConnectifyType) {
		case ConnectivityManager.TYPE_MOBILE:
		{
			break;
		}
		case ConnectivityManager.TYPE_WIFI:
		{
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// 获取接受信号强度指示
			int rssi = wifiInfo.getRssi();
			// RSSI in dBm maps to three bars: above -50 is 3, below -70 is 1, and -70 through -50
			// is 2, e.g. -65 gives 2.
			if(rssi>-50){
				mWifiSignalLevel=3;
			}else if(rssi<-70){
				mWifiSignalLevel=1;
			}else {
				mWifiSignalLevel=2;
			}
			setWifiConnect();

			break;
		}
		default:
		{
			setConnectTypeNone();
			break;
		}
		}
		if (mNowifiTipsView!=null) {
			if (mEpisode.getSourceType()==SourceType.ONLINE) {
				if ((mConnectifyType != ConnectivityManager.TYPE_WIFI)
						&& ComicSettings.getInstance(this).getPromtWhileReading()) {
					String message;
					if (mConnectifyType == -1) {
						message=this.getString(R.string.no_netlink);
					} else {
						message=this.getString(R.string.in_non_wifi_network_tips);
					}
					mNowifiTipsView.show(message);
				} else {
					mNowifiTipsView.dismiss();
				}
			}else {
				mNowifiTipsView.dismiss();
			}		
		}
	}

	/**
	 * Both the instance monitor and mPhotoScaleLock are held, so a reader on any thread sees the
	 * value last stored by setPhotoScale.
	 */
	public synchronized float getPhotoScale(){
		synchronized (mPhotoScaleLock) {
			return mPhotoScale;
		}
	}
	/**
	 * Clamps before storing and notifying, e.g. 4.2 becomes 3.0 and 0.5 becomes 1.0. Listeners run
	 * on the caller's thread while both locks are held.
	 */
	public synchronized void setPhotoScale(float scale){
		synchronized (mPhotoScaleLock) {
			if (scale>3.0f) {
				scale=3.0f;
			}
			if (scale<1.0f) {
				scale=1.0f;
			}
			mPhotoScale=scale;
			for (ScaleChangedListener listener :mScaleChangedListeners) {
				listener.onScaleChanged(scale);
			}

		}
	}

	public void addScaleChangedListener(ScaleChangedListener listener){
		mScaleChangedListeners.add(listener);
	}


	/**
	 * Toggles the popup. Before showing it the bar is re-read from the system setting, so changes
	 * made outside the reader appear, e.g. a stored 120 gives progress 100.
	 */
	private void showBrightSettingsWindow(){
		if (mWinBrightness.isShowing()) {
			mWinBrightness.dismiss();
		}else {
			int normal = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_MAX);
			mSeekBarBright.setProgress(normal-BRIGHTNESS_MIN);
			//在屏幕中央弹出
			mWinBrightness.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Keeps mScreenWidth and mScreenHeight in step with the requested orientation without waiting
	 * for a layout pass. E.g. landscape requested with width 1080 < height 1794 and key height 126
	 * gives width 1794+126 = 1920 and height 1080-126 = 954. If either cached size is 0, both are
	 * read from the display instead.
	 */
	public void setScreenOrientation(){
		this.setRequestedOrientation(mScreenOrientationn);
		if(mScreenWidth!=0 && mScreenHeight!=0 ){
			int temp = mScreenWidth;

			if(((mScreenOrientationn==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					|| mScreenOrientationn==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && mScreenWidth<mScreenHeight)
					|| ((mScreenOrientationn==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| mScreenOrientationn==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) && mScreenHeight < mScreenWidth)){
				mScreenWidth=mScreenHeight+mMenuKeyHeight;
				mScreenHeight=temp-mMenuKeyHeight;
			}
		}else{
			mScreenWidth=this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
			mScreenHeight=this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
	}


	//竖屏视图
	private void startPortraitScreen(){
		// Rebuilds the portrait pager at mCorrectIndex: the menu is hidden and marked closed, the
		// page count comes from whichever source the episode uses, the old adapter is released,
		// and one page is added for the ad when mAdPath is set.
		mMenuProgress.setVisibility(View.GONE);
		mMenuFunctionLeft.setVisibility(View.GONE);
		mMenuFunctionRight.setVisibility(View.GONE);
		mMenuTopBar.setVisibility(View.GONE);
		isShownMenu=false;
		int index=mCorrectIndex;

		// startLandscapeScreen switches right mode to the left-hand row, so the right-hand row is
		// restored here on the way back to portrait.
		if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE
				&& mMenuProgressRightHandMode.getVisibility()==View.GONE) {
			mMenuProgressRightHandMode.setVisibility(View.VISIBLE);
			mMenuProgressLeftHandMode.setVisibility(View.GONE);
		}
		int pageSize=0;
		if(mEpisode.getSourceType()==SourceType.ONLINE){
			pageSize=mSlideInfo.mPageCount;
		}else if (mEpisode.getSourceType()==SourceType.DOWN) {
			pageSize=mComicPathArr.length;
		}else {
			pageSize=mPackEntries.size();
		}
		releasePortraitView();
		mControler.initViewPager(mAdPath ==null? pageSize:pageSize+1, index, mDivideMode, mSwitchSplitPagers,mSlideDirectionStatus);
		mViewPager.setVisibility(View.VISIBLE);
		mLandScape.setVisibility(View.GONE);
	}

	//横屏视图
	private void startLandscapeScreen() {
		// Builds the landscape strip at mCorrectIndex. The pager's views are unbound and its
		// adapter released first, and one page is added for the ad when mAdPath is set.
		mMenuProgress.setVisibility(View.GONE);
		mMenuFunctionLeft.setVisibility(View.GONE);
		mMenuFunctionRight.setVisibility(View.GONE);
		mMenuTopBar.setVisibility(View.GONE);
		isShownMenu = false;
		this.unbindDrawables(mViewPager);


		int index = mCorrectIndex;
		// In landscape, right mode is switched to the left-hand progress row; startPortraitScreen
		// swaps it back.
		if (mMenuProgressRightHandMode.getVisibility() == View.VISIBLE && mSlideDirectionStatus == Consts.SLIDE_DIRECTION_RIGHT_MODE) {
			mMenuProgressRightHandMode.setVisibility(View.GONE);
			mMenuProgressLeftHandMode.setVisibility(View.VISIBLE);
		}

		int pageSize=0;
		if(mEpisode.getSourceType()==SourceType.ONLINE){
			pageSize=mSlideInfo.mPageCount;
		}else if(mEpisode.getSourceType()==SourceType.DOWN) {
			pageSize=mComicPathArr.length;
		}else {
			pageSize=mPackEntries.size();
		}
		releasePortraitView();
		mLandController.initScrollView(mAdPath ==null? pageSize:pageSize+1, index, this);
		mLandScape.setVisibility(View.VISIBLE);
		updateSeekBar(pageSize, index);
		mViewPager.setVisibility(View.GONE);
	}

	/**
	 * Flips left and right mode, swaps which progress row is shown, saves the new mode and has
	 * mControler apply it; the seek bar is then resized from the pager's new count and position.
	 */
	private void changeSlideDirection(){
		switch (mSlideDirectionStatus) {
		case Consts.SLIDE_DIRECTION_RIGHT_MODE:	
			mSlideDirectionStatus=Consts.SLIDE_DIRECTION_LEFT_MODE;
			mBtnSlideDirection.setBackgroundResource(R.drawable.btn_right_mode_selector);
			mMenuProgressRightHandMode.setVisibility(View.GONE);
			mMenuProgressLeftHandMode.setVisibility(View.VISIBLE);
			showShortToast(R.string.prompt_change_to_left_mode);		
			break;
		case Consts.SLIDE_DIRECTION_LEFT_MODE:
			mSlideDirectionStatus=Consts.SLIDE_DIRECTION_RIGHT_MODE;
			mBtnSlideDirection.setBackgroundResource(R.drawable.btn_left_mode_selector);
			mMenuProgressLeftHandMode.setVisibility(View.GONE);
			mMenuProgressRightHandMode.setVisibility(View.VISIBLE);
			showShortToast(R.string.prompt_change_to_right_mode);
			break;
		default:
			break;
		}
		mSetting.setSlideDirectionMode(mSlideDirectionStatus);
		mControler.changeSlideDirection(mSlideDirectionStatus,mDivideMode,mSwitchSplitPagers);
		updateSeekBar(mControler.mTotalCount,  mViewPager.getCurrentItem());
	}

	/**
	 * Toggles mSwitchSplitPagers, saves it as the left-nail setting, and passes it together with
	 * the divide mode to mControler.changeConfigs.
	 */
	private void changeOrderSwitch(){
		if(mSwitchSplitPagers){
			mSwitchSplitPagers=false;
			mBtnOrderSwitch.setBackgroundResource(R.drawable.btn_slide_direction_right);
			showShortToast(R.string.prompt_change_to_right_nail);	
		}else {
			mSwitchSplitPagers=true;
			mBtnOrderSwitch.setBackgroundResource(R.drawable.btn_slide_direction_left);
			showShortToast(R.string.prompt_change_to_lef_nail);	
		}	
		mSetting.setIsLeftNail(mSwitchSplitPagers);
		mControler.changeConfigs(mDivideMode, mSwitchSplitPagers);
	}

	/**
	 * Steps the shade index one forward, wrapping 6 back to 0, updates the button image, saves the
	 * index and sends the new mShadeColors entry to every registered listener.
	 */
	private void changeShadowColor(){
		switch (mShadowColorStatus) {
		case 0:
			mShadowColorStatus=1;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_one);
			break;
		case 1:
			mShadowColorStatus=2;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_two);
			break;
		case 2:
			mShadowColorStatus=3;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_three);
			break;
		case 3:
			mShadowColorStatus=4;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_four);
			break;
		case 4:
			mShadowColorStatus=5;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_five);
			break;
		case 5:
			mShadowColorStatus=6;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_six);
			break;
		case 6:
			mShadowColorStatus=0;
			mBtnCoverShadow.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_none);
			break;
		default:
			break;
		}
		mSetting.setShadowColor(mShadowColorStatus);
		int color=getShadeColor();
		changeShadeColor(color);
	}

	/**
	 * Cycles none → auto → force → none. Consts.isFirstInSetImageTaskEx is set before mControler
	 * rebuilds the pages with the new mode.
	 */
	private void changeDivideMode(){
		switch (mDivideMode) {
		case Consts.DIVIDE_MODE_NONE:
			mDivideMode=Consts.DIVIDE_MODE_AUTO;
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_auto_div);
			showShortToast(R.string.prompt_auto_div_mode);
			break;
		case Consts.DIVIDE_MODE_AUTO:
			mDivideMode=Consts.DIVIDE_MODE_FORCE;
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_force_div);
			showShortToast(R.string.prompt_force_div_mode);
			break;
		case Consts.DIVIDE_MODE_FORCE:
			mDivideMode=Consts.DIVIDE_MODE_NONE;
			mBtnDivideMode.setBackgroundResource(R.drawable.btn_no_div);
			showShortToast(R.string.prompt_no_div_mode);
			break;
		default:
			break;
		}
		mSetting.setDivideMode(mDivideMode);;
		Consts.isFirstInSetImageTaskEx = true;
		mControler.changeConfigs(mDivideMode, mSwitchSplitPagers);
	}

	/**
	 * With the interval equal to the duration, onFinish fires once after the delay. Any earlier
	 * timer is cancelled first, so only one hide is ever pending.
	 */
	private void startHideMenuTimer(long millisInterval){
		if (mMenuHideTimer!=null) {
			mMenuHideTimer.cancel();
		}
		mMenuHideTimer = new CountDownTimer(millisInterval, millisInterval) {
			@Override
			public void onTick(long arg0) {

			}			
			@Override
			public void onFinish() {
				hideMenu();
			}
		};
		mMenuHideTimer.start();
	}

	/**
	 * Restarts the existing timer from its full duration; it does nothing before the first
	 * showReaderMenu has created a timer.
	 */
	private void restartHideMenuTimer(){
		if (mMenuHideTimer!=null) {
			mMenuHideTimer.cancel();
			mMenuHideTimer.start();

		}
	}
	private void cancelHideMenuTimer(){
		if (mMenuHideTimer!=null) {
			mMenuHideTimer.cancel();
		}
	}

	/**
	 * Adds FLAG_FULLSCREEN to the window flags; nothing in this class removes it again.
	 */
	private void hideSystemStatusBar(){
		LayoutParams attrs = getWindow().getAttributes(); 
		attrs.flags |= LayoutParams.FLAG_FULLSCREEN; 
		getWindow().setAttributes(attrs); 
	}

	/**
	 * mShowThumb is cleared while the menu is up and restored from settings by hideMenu. The right
	 * function column is shown only in portrait, and the seek bar is refreshed from whichever view
	 * is active.
	 */
	private void showReaderMenu(){
		mShowThumb=false;
		if (!isShownMenu){
			startHideMenuTimer(COUNT_DOWN_TIMER);
			hideSystemStatusBar();
			mMenuProgress.setVisibility(View.VISIBLE);
			mMenuProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_menu_show));
			mMenuTopBar.setVisibility(View.VISIBLE);
			mMenuTopBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_menu_show));
			mMenuFunctionLeft.setVisibility(View.VISIBLE);
			mMenuFunctionLeft.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_left_in));
			if(!isLandscape()){
				mMenuFunctionRight.setVisibility(View.VISIBLE);
				mMenuFunctionRight.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_in));
			}else{
				mMenuFunctionRight.setVisibility(View.GONE);
			}
			isShownMenu=true;
			if (isLandscape()) {
				updateSeekBar(mLandScape.mAdapter.getPageCount(), mLandScape.mIndex);
			}else {
				updateSeekBar(mControler.mTotalCount, mViewPager.getCurrentItem());
			}

		}
	}

	/**
	 * The views become GONE at once and the exit animations play on them. While the bottom
	 * animation runs, initWidgetClickable(false) keeps taps off the menu buttons, and they become
	 * clickable again when it ends.
	 */
	private void hideMenu(){
		mShowThumb=mSetting.getNavigationChart();
		if(isShownMenu){
			cancelHideMenuTimer();
			hideSystemStatusBar();
			Animation anim=AnimationUtils.loadAnimation(this, R.anim.bottom_menu_hide);
			anim.setAnimationListener(new AnimationListener() {	
				@Override
				public void onAnimationStart(Animation arg0) {
					initWidgetClickable(false);
				}	
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}	
				@Override
				public void onAnimationEnd(Animation arg0) {
					initWidgetClickable(true);
				}
			});
			mMenuProgress.setVisibility(View.GONE);
			mMenuProgress.startAnimation(anim);
			mMenuFunctionLeft.setVisibility(View.GONE);
			mMenuFunctionLeft.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_left_out));
			mMenuFunctionRight.setVisibility(View.GONE);
			mMenuFunctionRight.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_out));
			mMenuTopBar.setVisibility(View.GONE);
			mMenuTopBar.startAnimation(AnimationUtils.loadAnimation(this,  R.anim.top_menu_hide));
			isShownMenu=false;
		}
	}

	private void initWidgetClickable(boolean sattus){
		mLayTopBarBack.setClickable(sattus);
		mBtnScreeenLock.setClickable(sattus);
		mBtnBrightness.setClickable(sattus);
		mBtnCoverShadow.setClickable(sattus);
		mBtnSlideDirection.setClickable(sattus);
		mBtnOrderSwitch.setClickable(sattus);
		mBtnDivideMode.setClickable(sattus);
		mMenuProgress.setClickable(sattus);
	}

	/**
	 * Both rows share max = count-1 and progress = index; only the labels differ. E.g. 12 pages at
	 * index 2 show page 3 on the left-hand row and 12-2 = 10 on the right-hand row.
	 */
	public void updateSeekBar(int max,int index){
		mSeekBarLeftHandMode.setMax(max-1);
		mSeekBarLeftHandMode.setProgress(index);;
		mTvProgressLeftHandMode.setText(getString(R.string.current_page_index,index+1));
		mTvProgressTotalLeftHandMode.setText(getString(R.string.total_page,max));

		mSeekBarRightHandMode.setMax(max-1);
		mSeekBarRightHandMode.setProgress(index);
		mTvProgressRightHandMode.setText(getString(R.string.current_page_index,max-index));
		mTvProgressTotalRightHandMode.setText(getString(R.string.total_page,max));
	}



	/**
	 * Online load: the response must be JSON with a non-zero page_count and a non-empty prefix, or
	 * the reader closes. Each slide URL is prefix plus slide_url. A slide that is not an object is
	 * skipped, so mUrls can be shorter than mPageCount, and mPageCount alone sets the page count.
	 */
	private void getData(String EpisodeUrl){
		showProgressDialog();
		VolleyApi.getStringRequest(EpisodeUrl, new VolleyApi.OnResponseListener() {
			@Override
			public void onResponse(String response) {
				dismissProgressDialog();
				if(TextUtils.isEmpty(response)){
					showShortToast(R.string.fetch_data_failed);
					Reader.this.finish();
				}else{
					JSONObject object= null;
					try {
						object = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						showShortToast(R.string.fetch_data_failed);
						Reader.this.finish();
						return;
					}
					if(mSlideInfo==null){
						mSlideInfo=new SlideInfo();
					}
					mSlideInfo.mEndFlag=object.optInt("end");
					mSlideInfo.mPageCount=object.optInt("page_count");
					mSlideInfo.mPrefix=object.optString("prefix");
					if(mSlideInfo.mPageCount==0 || ComicUtil.isEmpty(mSlideInfo.mPrefix)){
						showShortToast(R.string.fetch_data_failed);
						Reader.this.finish();
						return;
					}
					// Every key of the headers object is copied as a string into a new mHeader
					// map, which replaces any earlier one.
					JSONObject headObject=object.optJSONObject("headers");
					mSlideInfo.mHeader=new HashMap<String,String>();
					Iterator<String> iterator=headObject.keys();
					while(iterator.hasNext()){
						String key=iterator.next();
						String value=headObject.optString(key);
						mSlideInfo.mHeader.put(key, value);
					}

					JSONArray slideItemArray=object.optJSONArray("slides");
					mSlideInfo.mUrls=new ArrayList<String>();
					for(int i=0;i<slideItemArray.length();i++){
						JSONObject itemObject=null;
						try {
							itemObject=slideItemArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						mSlideInfo.mUrls.add(new StringBuilder().append(mSlideInfo.mPrefix).append(itemObject.optString("slide_url")).toString());
					}
					int pageSize=0;
					if(mAdPath!=null){
						pageSize=mSlideInfo.mPageCount+1;
					}else{
						pageSize=mSlideInfo.mPageCount;
					}
					initCache(pageSize);
					if(isLandscape()){
						// mCurrentDataModel.mPageIndex was set from mEpisode.pageIndex in
						// handleData, after -1 had already become 0.
						mLandController.initScrollView(pageSize, mCurrentDataModel.mPageIndex == -1 ? 0:mCurrentDataModel.mPageIndex,
								Reader.this);
						updateSeekBar(mLandScape.mAdapter.getPageCount(), mLandScape.mIndex);
						mLandScape.setVisibility(View.VISIBLE);
						mLandscapeIndex=mLandScape.mIndex;	
					}else {
						mControler.initViewPager(pageSize,  mCurrentDataModel.mPageIndex == -1 ? 0:mCurrentDataModel.mPageIndex,
								mDivideMode,
								mSwitchSplitPagers,mSlideDirectionStatus);
						updateSeekBar(mControler.mTotalCount, mViewPager.getCurrentItem());
					}
					setProgress();
					mHandler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							mOrientationListener.enable();
						}
					}, 1000);
					mDataHandled= true;
				}
			}

			@Override
			public void onError(String error) {
				dismissProgressDialog();
				showShortToast(R.string.fetch_data_failed);
				Reader.this.finish();
			}
		});
	}

	public void showOrHideMenu(){
		if (isShownMenu) {
			hideMenu();
		}else{
			showReaderMenu();
		}
	}

	/**
	 * A single dialog is created lazily and reused. Its content is replaced by the loading layout
	 * right after ProgressDialog.show has displayed it, and later calls only show it again.
	 */
	public void showProgressDialog() throws RuntimeException{
		if (mProgressDialog==null) {
			mProgressDialog=ProgressDialog.show(this, null, null);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setContentView(R.layout.dialog_loading);
		}
		mProgressDialog.show();

	}
	public void dismissProgressDialog(){
		// An IllegalArgumentException from dismiss is caught and only logged, so callers on every
		// load path can call this without a guard.
		try {
			if (mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public void onScrollSingleTap(){
		showOrHideMenu();
	}

	/**
	 * Does nothing until a listener has been registered; addShadeColorListener creates the list on
	 * first use.
	 */
	public void changeShadeColor(int color){
		if (mShadeColoListeners!=null) {
			for (ShadeColorListener l: mShadeColoListeners) {
				l.onColorChanged(color);
			}
		}
	}
	public void addShadeColorListener(ShadeColorListener listener){
		if (mShadeColoListeners==null) {
			mShadeColoListeners=new ArrayList<ShadeColorListener>();
		}
		mShadeColoListeners.add(listener);
	}
	/**
	 * A page's zoom and shade listeners leave the reader when the page leaves the window (the
	 * pager destroyed it).
	 */
	public void removeListenersOnDetach(View page, final ScaleChangedListener scaleListener,
			final ShadeColorListener shadeListener){
		page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				mScaleChangedListeners.remove(scaleListener);
				if (mShadeColoListeners!=null) {
					mShadeColoListeners.remove(shadeListener);
				}
			}
		});
	}
	public int getShadeColor(){				
		return mShadeColors[mShadowColorStatus];
	}
	/**
	 * The display width is split into quarters, e.g. 1080 gives 270 and 810. Taps left of 270 call
	 * checkLeft and taps right of 810 call checkRight, and a false result marks an edge, where the
	 * slide direction decides between opening the episode list and a toast. Taps between the two
	 * toggle the menu after a timer, and taps exactly on 270 or 810 do nothing.
	 */
	public void onViewTap(PointF pointF) {
		int centerLeft=this.getWindow().getWindowManager().getDefaultDisplay().getWidth()/4;
		int centerRight=this.getWindow().getWindowManager().getDefaultDisplay().getWidth()*3/4;
		if (pointF.x<centerLeft) {
			boolean notEnd=mControler.checkLeft();
			if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE 
					&& !notEnd) {
				intentToEpisodeList();
			}else if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_LEFT_MODE 
					&& !notEnd) {
				showShortToast("已经是第一页");
			}
		}else if(pointF.x>centerRight){
			boolean notEnd=mControler.checkRight();
			if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_LEFT_MODE
					&& !notEnd) {
				intentToEpisodeList();
			}else if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE 
					&& !notEnd) {
				showShortToast("已经是第一页");
			}
		}else if((pointF.x>centerLeft && pointF.x<centerRight)){
			// The timer is created once and reused; each middle tap starts it, and its onFinish
			// toggles the menu.
			if (mSingleTapTimer==null) {
				mSingleTapTimer=new CountDownTimer(0, 300) {

					@Override
					public void onTick(long millisUntilFinished) {}

					@Override
					public void onFinish() {
						showOrHideMenu();
					}
				};
			}
			mSingleTapTimer.start();
		}
	}

	/**
	 * Before clearing the pager's adapter, each child pager held at a position is detached from
	 * its own adapter. When no adapter is set yet, as on first load, the loop stops at once.
	 */
	public void releasePortraitView(){
		for(int i=0;i<mControler.mTotalCount;i++){
			ComicViewerAdapter adapter=(ComicViewerAdapter)mViewPager.getAdapter();
			if(adapter==null){
				break;
			}
			View view=adapter.getItem(i);
			if(view!=null){
				if(view instanceof ComicViewerChildViewPager){
					((ComicViewerChildViewPager)view).setAdapter(null);
				}
			}
		}
		mViewPager.setAdapter(null);
	}

	/**
	 * Uploaded files use their file name without the last extension, e.g. "dir/Book.cbz" gives
	 * "Book". Other sources join the comic's name and the episode name with an underscore, and
	 * keep the default title when the comic is missing or has no name.
	 */
	private String getComicName(Episode episode){
		String comicName="漫画控";
		if(SourceType.UPLOAD==episode.getSourceType()){
			if(!TextUtils.isEmpty(episode.path)){
				int index = episode.path.lastIndexOf(".");
				if(index!=-1){
					comicName = episode.path.substring(episode.path.lastIndexOf("/") + 1, index);
				}else{
					comicName = episode.path.substring(episode.path.lastIndexOf("/") + 1);
				}
			}
		}else{
			Comic comic=TableMetaComic.getComicById(this, episode.comicId);
			if(comic!=null && !TextUtils.isEmpty(comic.name)){
				comicName = new StringBuilder(comic.name).append("_").append(episode.name).toString();
			}
		}
		return comicName;
	}

	/**
	 * Non-empty only for online episodes whose comic exists in the metadata table; setProgress
	 * puts it before the page counter.
	 */
	private String getEpisodeName(){
		String episodeName="";
		if(mEpisode.getSourceType()==SourceType.ONLINE){
			Comic comic=TableMetaComic.getComicById(this, mEpisode.comicId);
			if(comic!=null){
				episodeName=mEpisode.name;
			}
		}
		return episodeName;
	}

	/**
	 * Nothing starts when the app's current activity already is the episode list, so repeated edge
	 * triggers while it is open do not start it twice. The list receives direction, orientation,
	 * lock state and the current episode.
	 */
	public void intentToEpisodeList(){
		if(ComicKongApp.getApp().getCurrActivity()==null || !(ComicKongApp.getApp().getCurrActivity() instanceof EpisodeListActivity)){
			Intent intent=new Intent();
			intent.setClass(this, EpisodeListActivity.class);
			intent.putExtra(EpisodeListActivity.EXTRA_SLIDING_MODE, mSlideDirectionStatus);
			intent.putExtra(EpisodeListActivity.EXTRA_SCREEN_ORIENTATION, mScreenOrientationn);
			intent.putExtra(EpisodeListActivity.EXTRA_SCREEN_ORIENTATION_LOCKE, mScreenOrientationLock);
			intent.putExtra("episode", mEpisode);
			this.startActivityForResult(intent, EPISODE_LIST_REQUEST_CODE);	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==EPISODE_LIST_REQUEST_CODE &&  resultCode==RESULT_OK) {	
			mOrientationListener.disable();
			recycleAllCache();
			handleData(data);
		}
	}

	/**
	 * Posted to mHandler because mStatusBarRefresher calls this from the background thread and
	 * views must be changed on the main thread. Levels outside 1–3 show the full-strength icon.
	 */
	private void setWifiConnect(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIvWifiSignal.setVisibility(View.VISIBLE);
				mIvMobileConnectType.setVisibility(View.GONE);
				mIvMobileSignalStrength.setVisibility(View.GONE);
				switch (mWifiSignalLevel) {
				case 1:
					mIvWifiSignal.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_1);	
					break;
				case 2:
					mIvWifiSignal.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_2);	
					break;
				case 3:
					mIvWifiSignal.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_3);	
					break;
				default:
					mIvWifiSignal.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_3);	
					break;
				}
			}
		});	
	}

	/**
	 * Network class 1, 2 and 3 pick the 2G, 3G and 4G icons, and any other class the 2G icon;
	 * signal levels 0–4 map to their own icons and any other level to level 0.
	 */
	private void setMobileConnect(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIvWifiSignal.setVisibility(View.GONE);
				mIvMobileConnectType.setVisibility(View.VISIBLE);
				mIvMobileSignalStrength.setVisibility(View.VISIBLE);
				switch (mMobileConnectType) {
				case 1:
					mIvMobileConnectType.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_2g);	
					break;
				case 2:
					mIvMobileConnectType.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_3g);	
					break;
				case 3:
					mIvMobileConnectType.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_4g);	
					break;
				default:
					mIvMobileConnectType.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_2g);	
					break;
				}
				switch (mMobileSignalLevel) {
				case 0:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_0);	
					break;
				case 1:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_1);	
					break;
				case 2:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_2);	
					break;
				case 3:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_3);	
					break;
				case 4:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_4);	
					break;
				default:
					mIvMobileSignalStrength.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_0);	
					break;
				}

			}
		});		
	}

	/**
	 * In right mode the pager position is counted from the other end: position p of n shows as
	 * page n-p, e.g. position 0 of 20 reads 20/20. Landscape shows mLandscapeIndex+1 over the
	 * strip's page count.
	 */
	private void setProgress(){
		if(mTvProgress!=null){
			if(isLandscape()){
				if(mLandScape!=null && mLandScape.mAdapter!=null){
					mTvProgress.setText(new StringBuilder(getEpisodeName()).append(" ").append(mLandscapeIndex+1).append("/").append(mLandScape.mAdapter.getPageCount()).toString());
				}
			}else{
				int correctPosition=mViewPager.getCurrentItem();
				if (mSlideDirectionStatus==Consts.SLIDE_DIRECTION_RIGHT_MODE) {
					correctPosition=mControler.mTotalCount-1-correctPosition;
				}
				mTvProgress.setText(new StringBuilder(getEpisodeName()).append(" ").append(correctPosition+1).append("/").append(mControler.mTotalCount).toString());
			}
		}
	}

	/**
	 * Percent bands: below 5, 5–19, 20–39, 40–59, 60–89, and 90 or more, each with its own icon;
	 * e.g. 75 shows the 80-percent icon.
	 */
	private void setBattery(){
		if(mCurrBattery<5){
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_5_percent);
		}else if(mCurrBattery>=5 && mCurrBattery<20){
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_20_percent);
		}else if(mCurrBattery>=20 && mCurrBattery<40){
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_40_percent);
		}else if(mCurrBattery>=40 && mCurrBattery<60){
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_60_percent);
		}else if(mCurrBattery>=60 && mCurrBattery<90){
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_80_percent);
		}else{
			mIvBattery.setImageResource(R.drawable.activity_reader_statusbar_battery_100_percent);
		}	
	}

	private void setConnectTypeNone(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIvWifiSignal.setVisibility(View.GONE);
				mIvMobileConnectType.setVisibility(View.GONE);
				mIvMobileSignalStrength.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Runs on mBackThread every two seconds from its first post in onCreate. It re-reads wifi RSSI
	 * or the mobile network class for the last known connection type, then posts icon and clock
	 * updates to the main thread; the mobile signal level comes from SignalChangeListener instead.
	 */
	private Runnable mStatusBarRefresher=new Runnable() {
		@Override
		public void run() {
			if (mConnectifyType==ConnectivityManager.TYPE_WIFI) {
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				// 获取接受信号强度指示
				int rssi = wifiInfo.getRssi();
				if(rssi>-50){
					mWifiSignalLevel=3;
				}else if(rssi<-70){
					mWifiSignalLevel=1;
				}else {
					mWifiSignalLevel=2;
				}
				setWifiConnect();
			}else if(mConnectifyType==ConnectivityManager.TYPE_MOBILE){
				mMobileConnectType=SimOpratorUtil.getNetworkClass(mTelephonyManager.getNetworkType());
				setMobileConnect();
			}else {
				setConnectTypeNone();
			}
			setTime();
			mBackHandler.postDelayed(mStatusBarRefresher, 2000);
		}
	};

	protected class SignalChangeListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Signal changes that arrive while another connection type is active are ignored;
			// setMobileConnect draws the stored level on the next refresh.
			if (mConnectifyType == ConnectivityManager.TYPE_MOBILE) {
				mMobileSignalLevel = SimOpratorUtil.getLevel(signalStrength);
			}
		}
	}

	protected void setTime() {
		// Formats a 24-hour HH:mm time in the default locale on the calling thread and posts only
		// the text change to the main thread.
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		final String time=sdf.format(new Date());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mTvTime!=null){
					mTvTime.setText(time);
				}
			}
		});
	}


	public interface ShadeColorListener{
		/**
		 * Receives the value from getShadeColor each time changeShadowColor steps the shade.
		 */
		public void onColorChanged(int color);
	}

	/**
	 * Returns the size as last adjusted by setScreenOrientation, without reading the display
	 * again.
	 */
	public int getScreenWidth() {
		return mScreenWidth;
	}	

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Decided by the requested orientation in mScreenOrientationn rather than the actual window
	 * shape, so it changes as soon as the listener picks a new orientation.
	 */
	public boolean isLandscape() {
		return mScreenOrientationn == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
				|| mScreenOrientationn == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/**
	 * Asks for confirmation first; the save itself runs in savePhotoTask.
	 */
	private void saveCurrentPhoto() {
		ComicDialog.showOperationDialog(Reader.this, getString(R.string.reader_save_photo_tip),
				new CommDialogListener() {

					@Override
					public void onConfirmClick() {
						new savePhotoTask().execute();
					}

					@Override
					public void onCancelClick() {

					}
				});
	}

	public void showLandScapeLoadFail() {
		if (mLandScapeLoadFailDialog==null) {
			mLandScapeLoadFailDialog=ComicDialog.showLandScapeLoadFailDialog(Reader.this);
		}else {
			mLandScapeLoadFailDialog.show();
		}
	}

	/**
	 * Every connection-failure dialog that was shown is kept here until dismissDialogs cancels the
	 * ones still showing and empties the list.
	 */
	private List<Dialog> mConnectFailDialogs = new ArrayList<Dialog>();

	//退出时保存阅读记录
	private class SaveExitStatus extends AsyncTask<Void, Void, Boolean> {
		private CurrentComicDataModel mDataModel;

		public SaveExitStatus(CurrentComicDataModel model) {
			mDataModel = model;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HistoryComic history = new HistoryComic();
			if (mEpisode.getSourceType() == SourceType.ONLINE
					|| mEpisode.getSourceType() == SourceType.DOWN) {
				if (TextUtils.isEmpty(mDataModel.mComicId)) {
					return false;
				}
				history.id = mDataModel.mComicId;
				history.resId = mDataModel.mResourceId;
				history.episodeId = mDataModel.mEpisodeId;
				history.episodeName = mDataModel.mEpisodeName;
				history.pageIndex = mDataModel.mPageIndex;
				history.timestamp = ComicUtil.getCurrentTime();
				history.sourceType = mEpisode.getSourceType();
				history.source = mDataModel.mComicPath;
				TableHistoryBook.insert(Reader.this, history);
			} else if (mEpisode.getSourceType() == SourceType.UPLOAD) {
				if (TextUtils.isEmpty(mDataModel.mComicPath)) {
					return false;
				}
				Comic comic = TableMetaComic.queryComicBySource(Reader.this, mDataModel.mComicPath);
				if (comic == null) {
					return false;
				}
				history.id = comic.id;
				history.pageIndex = mDataModel.mPageIndex;
				history.timestamp = ComicUtil.getCurrentTime();
				history.sourceType = SourceType.UPLOAD;
				history.source = mDataModel.mComicPath;
				TableHistoryBook.insert(Reader.this, history);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Only a record that was actually written announces the history change.
				sendBroadcast(new Intent("net.nornevo.reader.ACTION_HISTORY_CHANGED"));
			}
		}
	}

	private class savePhotoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			if(mEpisode ==null || mCachedData==null){
				return ret;
			}

			int correctPosition = 0;
			Bitmap saveBitmap = null;
			if(isLandscape()){
				if (mLandScape == null) {
					return ret;
				}
				correctPosition = mLandScape.mIndex;
				if(mCachedData.get(correctPosition)==null){
					return ret;
				}
				SplitBitmapModel splitBitmapModel = mCachedData.get(correctPosition).mDataModel;
				if(splitBitmapModel==null){
					return ret;
				}
				saveBitmap = splitBitmapModel.mResBitmap;
			}else{
				if (mViewPager == null) {
					return ret;
				}
				correctPosition =mControler.getCorrectIndex(mViewPager.getCurrentItem());
				RecycleBean recycleBean = mCachedData.get(correctPosition);
				if(recycleBean == null){
					return ret;
				}
				SplitBitmapModel splitBitmapModel = recycleBean.mDataModel;
				if(splitBitmapModel==null){
					return ret;
				}
				boolean isDivide = false;
				if ((mDivideMode==Consts.DIVIDE_MODE_AUTO && splitBitmapModel.mAutoSplit)
						|| (mDivideMode==Consts.DIVIDE_MODE_FORCE)) {//自动分割或强制分割
					isDivide = true;
				}	
				if(!isDivide){
					saveBitmap = mCachedData.get(correctPosition).mDataModel.mResBitmap;
				}else{
					ComicViewerChildViewPager.ComicViewerAdapter childAdapter = null;
					ComicViewerAdapter adapter = (ComicViewerAdapter) mViewPager.getAdapter();
					View view = adapter.getItem(mControler.getShowIndex(correctPosition));
					if (view != null) {
						if (view instanceof ComicViewerChildViewPager) {
							childAdapter = (ComicViewerChildViewPager.ComicViewerAdapter)((ComicViewerChildViewPager)view).getAdapter();
							if(childAdapter!=null){
								if (((ComicViewerChildViewPager) view).getCurrentItem() == 0) {								
									saveBitmap = mCachedData.get(correctPosition).mDataModel.mLeftBitmap;
								}else{
									saveBitmap = mCachedData.get(correctPosition).mDataModel.mRightBitmap;
								}
							}
						}
					}
				}	
			}

			if(saveBitmap!=null && !saveBitmap.isRecycled()){
				StringBuilder filePath=new StringBuilder(ComicUtil.getDownDir(Reader.this));
				filePath=filePath.append(File.separator).append("photo");
				File file=new File(filePath.toString());
				if(!file.exists()){
					file.mkdirs();
				}
				// The file name is the archive's file name or the episode id, followed by the page
				// index, e.g. episode 57 at page 3 gives "573.png".
				if(mEpisode.getSourceType()==SourceType.UPLOAD){
					if(!TextUtils.isEmpty(mEpisode.path)){
						String path=mEpisode.path.substring(mEpisode.path.lastIndexOf("/") + 1);
						filePath=filePath.append(File.separator).append(path).append(correctPosition).append(".png");			
					}
				}else{
					filePath=filePath.append(File.separator).append(mEpisode.id).append(correctPosition).append(".png");	
				}
				if(saveBitmap!=null && !TextUtils.isEmpty(filePath.toString())){
					FileUtil.saveBitmap2File(saveBitmap, new File(filePath.toString()));
					ret=true;
				}					
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				showShortToast("保存成功");
			}else{
				showShortToast("保存失败");
			}

		}

	}

	/**
	 * index is a pager position in portrait and a page index in landscape; the message shows the
	 * one-based page. Retry rebuilds the whole current view at that page with the online page
	 * count, plus one for the ad. The dialog ignores back and outside touches, is 80% of the
	 * display width (864 of 1080), and is tracked only if it was actually shown.
	 */
	@SuppressLint("InflateParams") public void showConnectFailDialog(int index){
		final int correctPosition = !isLandscape() ? mControler.getCorrectIndex(index):index;
		final Dialog dialog = new Dialog(this, R.style.dialog_select_download_time);
		View contentView=LayoutInflater.from(this).inflate(R.layout.activity_reader_connect_fail_dialog_layout,null);
		TextView lblContent=(TextView)contentView.findViewById(R.id.textView_delete_message);
		lblContent.setText("第"+(correctPosition+1)+"页加载失败，请检查连接");
		TextView lblConfirm=(TextView)contentView.findViewById(R.id.delete_dailog_ok);
		lblConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isLandscape()){
					mLandController.initScrollView(mAdPath ==null? mSlideInfo.mPageCount:mSlideInfo.mPageCount+1, correctPosition, Reader.this);
				}else{
					mControler.initViewPager(mAdPath ==null? mSlideInfo.mPageCount:mSlideInfo.mPageCount+1, correctPosition, mDivideMode, mSwitchSplitPagers,mSlideDirectionStatus);
				}
				dialog.dismiss(); 
			}
		});
		TextView lblCancel=(TextView)contentView.findViewById(R.id.delete_dailog_cancel);
		lblCancel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss(); 
			}
		});
		dialog.setContentView(contentView);
		int width=getWindowManager().getDefaultDisplay().getWidth();
		Window dialogWindow = dialog.getWindow(); 
		WindowManager.LayoutParams params= dialogWindow.getAttributes();
		params.width=(int) (width*0.8);
		dialogWindow.setAttributes(params);
		dialog.setCancelable(false);	
		if (!this.isFinishing()) {
			dialog.show();
			mConnectFailDialogs.add(dialog);
		}
	}

	public void dismissDialogs(){
		for(int i=0;i<mConnectFailDialogs.size();i++){
			Dialog dialog = mConnectFailDialogs.get(i);
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
		mConnectFailDialogs.clear();
	}

	/**
	 * Chooses a random item from mAdItems when the list is set. The ad path, body and policy are
	 * set only when its payload parses, and cleared when parsing fails or no item is picked; with
	 * mAdItems null the previous values stay as they are.
	 */
	private void setAdData(){
		if(mAdItems!=null){
			final AdItemToShow adItemToShow =AdParser2.getRandomAdItem(mAdItems);
			if(adItemToShow!=null){
				PayloadParser.parsePayload(Reader.this, adItemToShow.filePath, new PayloadParserListener(){

					@Override
					public void onSuccess(Body body) {
						mAdPath=adItemToShow.filePath;
						mAdBody=body;
						mPolicy=adItemToShow.policy;
					}
					@Override
					public void onFail(String message) {
						mAdPath=null;
						mAdBody=null;
						mPolicy=null;
					}			
				});
			}else{
				mAdPath=null;
				mAdBody=null;
				mPolicy=null;
			}
		}
	}


	/**
	 * Requests slide-end ads sized to the cached screen width, height and inches; the result only
	 * replaces mAdItems, which setAdData reads.
	 */
	private void getAdData(){	
		VolleyApi.getAdData("slide_end",getScreenWidth(), getScreenHeight(), getScreenInches(), new OnAdDataResponseListener() {	

			@Override
			public void onSuccess(List<AdItem2> adItems) {
				mAdItems=adItems;
			}

			@Override
			public void onFail() {
				mAdItems=null;
			}
		});
	}

	/**
	 * Calls Display.getRealMetrics through reflection and returns its height in pixels; any
	 * failure, including a missing method, is logged and yields 0.
	 */
	private int getRealScreenHeight(){ 
		int realHeight = 0; 
		Display display = getWindowManager().getDefaultDisplay(); 
		Class<?> c; 
		try { 
			c = Class.forName("android.view.Display"); 
			Method method = c.getMethod("getRealMetrics",DisplayMetrics.class); 
			DisplayMetrics dm = new DisplayMetrics(); 
			method.invoke(display, dm); 
			realHeight=dm.heightPixels;
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		return realHeight; 
	} 
}
