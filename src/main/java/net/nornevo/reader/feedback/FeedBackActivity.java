/*
 * Opens the feedback screen. On creation it copies the app's nornevo database file into the cache
 * directory and the whole database directory into the files directory, logging both paths.
 */
package net.nornevo.reader.feedback;

import android.os.Bundle;

import java.io.File;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.FileUtil;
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
        // The copies stay in the app's private folders.
        String dstFile = getCacheDir() + File.separator + "nornevo.db";
        FileUtil.copyFile(path.getAbsolutePath(), dstFile);

        // path.getParent() is the databases folder, so every file beside the database is copied
        // too.
        FileUtil.copyFolder(path.getParent(), this.getFilesDir() + File.separator);

        Log.e(TAG, path.getAbsolutePath());
        Log.e(TAG, dstFile);
    }
}
