package net.nornevo.reader.feedback;

import android.os.Bundle;

import java.io.File;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.Log;

public class FeedBackActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        needSwipeFinish();
        init();
    }

    private void init() {
        File path = getDatabasePath("nornevo");
        String dstFile = getExternalCacheDir() + File.separator + "nornevo.db";

        Log.e(TAG, path.getAbsolutePath());
        Log.e(TAG, dstFile);
    }
}
