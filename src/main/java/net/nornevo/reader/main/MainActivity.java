/*
 * Hosts the main screen: a sliding side menu behind a content area that holds six MainFragment
 * pages and a title bar fragment. onCreate runs startup checks and config loading, sizes the menu
 * from the measured screen, and collects the pages in a fixed index order. It also registers a
 * download receiver, which onDestroy unregisters. The menu calls switchPage with grid positions,
 * and mCurIndex tracks the visible page for Back handling and getCurFragment.
 */
package net.nornevo.reader.main;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.download.DownloadReceiver;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.pwd.UnLockActivity;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.cache.DiskLruCache;
import net.nornevo.reader.utils.cache.ImageCache;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    // 需要把子Fragment加入List管理
    private List<MainFragment> mFragments = new ArrayList<MainFragment>();
    /**
     * Index of the visible page; switchPage only stores values already checked against the list
     * size.
     */
    private int mCurIndex = 0;
    private TitleFragment mTitleFragment;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    private DownloadReceiver mDownloadReceiver = new DownloadReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启动友盟更新
        UmengUpdateAgent.update(getApplicationContext());

        // 检测磁盘，内存是否不足
        checkMemory();

        // 初始化HttpUtils
        initConfig();

        // Must run before the menu is sized below, because the offset and width are computed from
        // the stored screen size.
        calcScreenSize();

        getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);

        getSlidingMenu().setBehindOffset(Consts.screenWidth/5);// 设置SlidingMenu菜单的偏移
        getSlidingMenu().setFadeDegree(0.35f);// 设置淡入淡出的比例
        boolean isPad = ComicUtil.isPad(this);
        // For a 1080-pixel-wide screen, a tablet gets int(356.4) = 356 pixels of menu and a phone
        // 864; the offset above is 1080/5 = 216.
        int behindWidth = (int)(isPad ? (Consts.screenWidth * 0.33) : (Consts.screenWidth * 0.80));
        getSlidingMenu().setBehindWidth(behindWidth);
        // 全屏可滑动
        getSlidingMenu().setTouchModeAbove(1);

        // The menu layout is set before the content layout, and the touch mode is switched to
        // edge-only right after, so the full-screen mode above does not outlast onCreate.
        setBehindContentView(R.layout.lyt_menu_main);
        setContentView(R.layout.activity_main);

        // 仅边缘可滑动
        getSlidingMenu().setTouchModeAbove(0);

        // The order of adding sets the page indexes; MenuFragment passes its grid positions
        // straight to switchPage, so this order must match its menu items.
        FragmentManager fm = getSupportFragmentManager();
        mTitleFragment = (TitleFragment)fm.findFragmentById(R.id.fragment_title);
        mFragments.add((MainFragment) fm.findFragmentById(R.id.freecomic_fragment));
        mFragments.add((MainFragment) fm.findFragmentById(R.id.mycomic_fragment));
        mFragments.add((MainFragment) fm.findFragmentById(R.id.favorites_fragment));
        mFragments.add((MainFragment) fm.findFragmentById(R.id.readhistory_fragment));
        mFragments.add((MainFragment)fm.findFragmentById(R.id.download_fragment));
        mFragments.add((MainFragment)fm.findFragmentById(R.id.settings_fragment));

        // 当应用启动时，显示图标锁密码界面
        String lockPwd = ComicSettings.getInstance(this).getLockPwd();
        // A null or empty password skips the lock screen; otherwise the unlock screen opens over
        // this activity each time it is created.
        if(!TextUtils.isEmpty(lockPwd)) {
            UnLockActivity.open(this);
        }

        // 注册广播接收器
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_ADD_DOWNLOAD");
        filter.addAction("net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mDownloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 注销广播接收器
        unregisterReceiver(mDownloadReceiver);
    }

    private void calcScreenSize() {
        Consts.screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        Consts.screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
    }

    public void disableSlideMenuTouchModeAbove() {
        // 不可滑动
        getSlidingMenu().setTouchModeAbove(2);
    }
    /**
     * Restores full-screen swiping, not the edge-only mode that onCreate leaves.
     */
    public void enableSlideMenuTouchModeAbove() {
        // 全屏可滑动
        getSlidingMenu().setTouchModeAbove(1);
    }

    /**
     * An out-of-range dstIndex is ignored. The source page is paused only when srcIndex is valid
     * and different, so switchPage(-1, 0) just shows page 0. The destination always gets
     * onResumeFragment, even if it was already visible. One transaction then shows it and hides
     * every other page.
     */
    public void switchPage(int srcIndex, final int dstIndex) {
        if (dstIndex < 0 || dstIndex >= mFragments.size()) {
            return;
        }
        mCurIndex = dstIndex;

        if (srcIndex >= 0 && srcIndex < mFragments.size() && srcIndex != dstIndex) {
            MainFragment srcFragment = mFragments.get(srcIndex);
            srcFragment.onPauseFragment();
        }

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.size(); i++) {
            MainFragment fragment = mFragments.get(i);
            if (i == dstIndex) {
                fragment.onResumeFragment();
                trans.show(fragment);
            } else {
                trans.hide(fragment);
            }
        }
        // The page callbacks have already run at this point; only the commit is skipped while
        // finishing.
        if (isFinishing()) {
            return;
        }
        trans.commitAllowingStateLoss();
    }

    /**
     * Time of the last hint-showing Back press; starting at 0 makes the first press always show
     * the hint.
     */
    private long exitTime = 0;
    /**
     * Back first closes an open menu, then lets the current page consume it, and only then applies
     * the double-press exit rule.
     */
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            MainFragment fragment = mFragments.get(mCurIndex);
            if (fragment != null && fragment.onBackPressed()) {
                // 如果当前Fragment已经拦截了onBackPressed消息，就不再往下传
                return;
            }
            // Example: a hint at time t, then a press at t+1500 ms exits the app, while a press at
            // t+2500 ms shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.toast_double_back),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                ComicKongApp.getApp().exit();
            }
        }
    }

    /**
     * The title-bar methods delegate to mTitleFragment, which is found in onCreate, so they may
     * only be called after it.
     */
    public void showRightBtn(boolean show) {
        mTitleFragment.showRightBtn(show);
    }

    public void showLeftBtn(boolean show) {
        mTitleFragment.showLeftBtn(show);
    }

    public void setRightBtn(int resId, View.OnClickListener onClickListener) {
        mTitleFragment.setRightBtn(resId, onClickListener);
    }

    public void setSecondRightBtn(int resId, View.OnClickListener onClickListener) {
        mTitleFragment.setSecondRightBtn(resId, onClickListener);
    }

    public void setRightBtnClickable(boolean isClick){
        mTitleFragment.setRightBtnClickable(isClick);
    }

    public void setRightImageResource(int resId){
        mTitleFragment.setRightImageResource(resId);
    }

    /**
     * Toggles the whole title fragment, using the same finishing check and state-loss commit as
     * switchPage.
     */
    public void showTitle(boolean show) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (show) {
            trans.show(mTitleFragment);
        } else {
            trans.hide(mTitleFragment);
        }
        if (isFinishing()) {
            return;
        }
        trans.commitAllowingStateLoss();

    }

    public void showSecondRightBtn(boolean show) {
        mTitleFragment.showSecondRightBtn(show);
    }

    public Fragment getCurFragment(){
        return mFragments.get(mCurIndex);
    }

    /**
     * Copies host name and version id from the raw config JSON into HttpUtils; a missing key
     * yields an empty string, and a malformed file is only logged, leaving both unset.
     */
    private void initConfig() {
        String json = FileUtil.getStringFromRawResource(this, R.raw.config);
        try {
            JSONObject jObj = new JSONObject(json);

            String host_name = jObj.optString("host_name");
            HttpUtils.setHostName(host_name);

            String version_id = jObj.optString("version_id");
            HttpUtils.setVersionId(version_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast when the disk cache cannot be opened or its directory has under 50 × 1024 ×
     * 1024 = 52428800 bytes free. A separate toast appears when the system root directory has
     * under 5 MiB free. Exceptions are printed and ignored, so startup continues.
     */
    private void checkMemory() {
        try {
            File cachePath = FileUtil.getCacheDir();
            DiskLruCache diskLruCache = DiskLruCache.open(cachePath, 1,
                    1, 50 * 1024 * 1024L);
            if (diskLruCache == null || ImageCache.getUsableSpace(cachePath) < 50 * 1024 * 1024L) {
                Toast.makeText(this, getString(R.string.prompt_disk_full),
                        Toast.LENGTH_SHORT).show();
            }

            long romLeft = ImageCache.getUsableSpace(Environment.getRootDirectory());
            if (romLeft < (5 * 1024 * 1024)) {
                Toast.makeText(this, "主人，您的内存空间不足了哦", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
