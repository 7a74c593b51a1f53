/*
 * Shows a translucent list of the current comic's episodes beside a transparent strip that closes
 * the screen when tapped. The current episode comes from the "episode" extra. Its resId loads the
 * episode list from TableResEpisode, and the matching row is drawn in red and scrolled to
 * mid-screen. Picking a row returns that episode through setResult, with its page index set from
 * the sliding mode and its comicId copied from the current episode. An orientation listener,
 * enabled in onResume and disabled in onPause, switches the requested orientation from the sensor
 * angle unless the lock extra is set.
 */
package net.nornevo.reader.comicviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.Consts;

public class EpisodeListActivity extends BaseActivity {
    /**
     * Each row is a FrameLayout wrapping one TextView; the TextView is stored as the row's tag so
     * recycled rows reuse it without a lookup.
     */
    private class EpisodeListAdapter extends ArrayAdapter<Episode> {
        private FrameLayout.LayoutParams mTextViewParams;

        public EpisodeListAdapter(Context ctx, List<Episode> episodes) {
            super(ctx, 0, episodes);
            // A single LayoutParams instance is shared by every row's TextView.
            mTextViewParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL);
            mTextViewParams.setMargins(6, 6, 6, 6);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                convertView = new FrameLayout(parent.getContext());
                textView = new TextView(convertView.getContext());
                textView.setTextSize(18);
                ((FrameLayout)convertView).addView(textView, mTextViewParams);
                convertView.setTag(textView);
            } else {
                textView = (TextView)convertView.getTag();
            }

            Episode episode = getItem(position);
            textView.setText(episode.name);
            // Matches on id against the activity's mCurEpisode, which onCreate sets before the
            // adapter is attached.
            if (episode.id == mCurEpisode.id) {
                textView.setTextColor(0xFFFF0000); // Red
            } else {
                textView.setTextColor(0xFFFFFFFF); // White
            }

            return convertView;
        }
    }

    public static final String EXTRA_SLIDING_MODE = "sliding_mode";
    public static final String EXTRA_SCREEN_ORIENTATION = "screen_orientation";
    public static final String EXTRA_SCREEN_ORIENTATION_LOCKE = "screen_orientation_lock";

    /**
     * Index of the current episode in the queried list; stays 0 if no id matches.
     */
    private int mCurrPosition;
    private Episode mCurEpisode;
    private OrientationEventListener mOrientationListener;
    private boolean mScreenLock;
    /**
     * Remembers the last orientation requested by the listener, so setRequestedOrientation is
     * called only on a change. ORIENTATION_UNKNOWN is -1, which differs from all four orientation
     * constants used below, so the first reading inside a range always applies.
     */
    private int mScreenOrientationn = OrientationEventListener.ORIENTATION_UNKNOWN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, -1 is passed, which is the value of
        // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.
        setRequestedOrientation(getIntent().getIntExtra(EXTRA_SCREEN_ORIENTATION,
                OrientationEventListener.ORIENTATION_UNKNOWN));

        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setBackgroundColor(0x00000000);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 on both children splits the row's width equally between the tap
        // strip and the list.
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        final View view = new View(parentLayout.getContext());
        view.setBackgroundColor(0x00000000);
        view.setLayoutParams(childParams);

        final ListView listView = new ListView(parentLayout.getContext());
        listView.setBackgroundColor(0xbf000000);
        listView.setLayoutParams(childParams);

        setContentView(parentLayout);
        final int slidingMode = getIntent().getIntExtra(EXTRA_SLIDING_MODE, 1);
        mCurEpisode = (Episode)getIntent().getSerializableExtra("episode");

        // In SLIDE_DIRECTION_RIGHT_MODE the list is added first and fills the left half; in any
        // other mode it fills the right half.
        if (slidingMode == Consts.SLIDE_DIRECTION_RIGHT_MODE) {
            parentLayout.addView(listView);
            parentLayout.addView(view);
        } else {
            parentLayout.addView(view);
            parentLayout.addView(listView);
        }
        // Tapping the transparent half closes the screen without setting a result.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<Episode> episodes = TableResEpisode.queryEpisodesByResId(this, mCurEpisode.resId);
        // With no episodes the screen shows a toast and closes; the return skips the adapter, the
        // click handler and the orientation listener setup.
        if (null == episodes || 0 == episodes.size()) {
            Toast.makeText(this, "目前在本书最后一页，没有发现相关集数", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        for (int i = 0; i < episodes.size(); ++i) {
            if (episodes.get(i).id == mCurEpisode.id) {
                mCurrPosition = i;
                break;
            }
        }

        // The adapter holds the queried list, and the click handler later reads items back from
        // it.
        listView.setAdapter(new EpisodeListAdapter(this, episodes));
        // Posted so it runs once the list has been laid out. setSelectionFromTop places the
        // current row's top half a screen height below the list's top; on a 1920-pixel-high
        // display that offset is 960.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll the current item to the middle of the screen
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                listView.setSelectionFromTop(mCurrPosition, dm.heightPixels / 2);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Episode episode = (Episode)parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                // In SLIDE_DIRECTION_LEFT_MODE the returned episode gets pageIndex 0; in every
                // other mode it gets -1.
                episode.pageIndex = slidingMode == Consts.SLIDE_DIRECTION_LEFT_MODE ? 0 : -1;
                // The chosen Episode object from the adapter list is changed in place before it is
                // put into the result intent.
                episode.comicId = mCurEpisode.comicId;
                intent.putExtra("episode", episode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The lock flag is read when each sensor event arrives, so it only has to be set before
        // the listener is enabled in onResume.
        mScreenLock = getIntent().getBooleanExtra(EXTRA_SCREEN_ORIENTATION_LOCKE, false); // 读取键值中是否锁定屏幕
        initOrientationListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor updates arrive only between onResume and onPause.
        mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationListener.disable();
    }

    private void initOrientationListener() {
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 条件：是否方向锁定
                if (!mScreenLock) {
                    // Angle ranges: 0–30 or 330 and above give portrait, 240–300 landscape, 60–120
                    // reverse landscape, 150–210 reverse portrait. Angles in the gaps (for example
                    // 45) and -1 for an unknown angle change nothing, so the orientation switches
                    // only after the device clearly turns. For example, a reading of 270 requests
                    // landscape once, and later readings in that range do nothing.
                    if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                        if (mScreenOrientationn != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {// 如果沒有改变过，则不改变
                            mScreenOrientationn = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            setRequestedOrientation(mScreenOrientationn);
                        }
                    } else if (orientation >= 240 && orientation <= 300) {
                        if (mScreenOrientationn != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            mScreenOrientationn = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            setRequestedOrientation(mScreenOrientationn);
                        }
                    } else if (orientation >= 60 && orientation <= 120) {
                        if (mScreenOrientationn != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            mScreenOrientationn = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            setRequestedOrientation(mScreenOrientationn);
                        }
                    } else if (orientation >= 150 && orientation <= 210) {
                        if (mScreenOrientationn != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {// 如果沒有改变过，则不改变
                            mScreenOrientationn = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            setRequestedOrientation(mScreenOrientationn);
                        }
                    }
                }
            }
        };
    }

    /**
     * 逐个字符比较两个字符串（区分大小写）
     */
    public int compareString(String str1, String str2) {
        int len1 = str1.length();
        int len2 = str2.length();
        // Only the first min(len1, len2) characters are compared. The first mismatch returns the
        // difference of the two char codes, so "abc" against "abd" gives 'c' - 'd' = -1. With no
        // mismatch the result is the length difference, so "ab" against "abc" gives -1 and equal
        // strings give 0.
        int n = Math.min(len1, len2);
        char v1[] = str1.toCharArray();
        char v2[] = str2.toCharArray();
        int i = 0;
        // The post-decrement runs the loop body exactly n times; with n = 0 the loop is skipped.
        while (n-- != 0) {
            char c1 = v1[i];
            char c2 = v2[i];
            if (c1 != c2) {
                return (c1 - c2);
            }
            i++;
        }
        return len1 - len2;
    }
}
