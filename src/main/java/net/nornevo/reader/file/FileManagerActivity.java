/*
 * Browses device storage, lists folders and supported comic archives, and imports chosen files
 * into the local comic table. Opening a folder goes through browseTo, which sets currentDirectory;
 * refreshList then starts a DirectoryScanner thread, and that thread posts its result to
 * currentHandler, where showDirectoryContents rebuilds the list on the UI thread. In normal mode,
 * refresh starts a ScanDirectory thread filtered to zip formats; its start and finish messages
 * show a scanning dialog and then switch the list into multi-select mode (mSelectMode 251) for
 * batch import. Imports run in BatInsertDBTask off the UI thread and then call a listener that
 * opens the reader or leaves multi-select. The tags on btnInside and btnSdcard mark the two
 * storage roots, and upOneLevel never climbs past them.
 */
package net.nornevo.reader.file;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ImageAgent;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.file.packageparser.PackFileParser;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.StorageUtil;

/**
 * The inflate-without-parent lint check is suppressed because the popup and dialog layouts are
 * inflated with a null root, in initTopWindow and showFileInfoDialog.
 */
@SuppressLint("InflateParams")
public class FileManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this activity. It guards the creation of
     * mDirectoryScanner and both the creation and the stopping of mScanDirectory.
     */
    private static final Object DirectoryScannerLock = new Object();
    /**
     * Set to this activity in onCreate. It is used for adapters, dialogs and database calls,
     * including the calls made from BatInsertDBTask's background thread.
     */
    private Context mContext;

    private PopupWindow mPopupWindow;
    /**
     * mShadowView dims the list while the folder popup is open; the popup's dismiss listener hides
     * it again.
     */
    private View mShadowView, mMultiSelectedPanel, mFolderInfoPanel, btnSdcard, btnInside;
    private TextView mBtnMulSel, mBtnImport, mBtnUp, mEmptyText;
    private Button mBtnFolder;
    private PageTipView mNoDataTip;
    private ProgressDialog mProgressDialog;

    /**
     * Path of the folder on screen. It is set from the root folder at start and reset from
     * currentDirectory after each listing arrives.
     */
    private String mCurrentFolder;
    /**
     * The single list every adapter is given. It holds folders first, then files; emptyList clears
     * it, and showDirectoryContents refills it under lock.
     */
    private ArrayList<IconifiedText> mDirectoryEntries = new ArrayList<IconifiedText>();
    /**
     * Replaced by the scanner's result lists on each listing and cleared whenever a scan is
     * stopped.
     */
    private List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    private List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    private IconifiedTextListAdapter mFileListAdapter = null;
    /**
     * Recursive archive scan started by refresh; it is null when no scan is running.
     */
    private ScanDirectory mScanDirectory = null;
    /**
     * The folder left on the last browseTo. After the next listing, selectInList scrolls to the
     * row with its name, so going up keeps the child folder in view.
     */
    private File mPreviousDirectory;

    /**
     * Stays an empty path until initFolder finds mounted external storage; otherwise it is set by
     * browseTo.
     */
    private File currentDirectory = new File("");
    /**
     * The row last long-pressed. The dialog actions read this field at click time rather than a
     * captured local.
     */
    private File mContextFile = new File("");
    // 250: normal mode, 251: multi-select mode
    private int mSelectMode = 250;
    private ListView mListView;
    /**
     * Listing thread for currentDirectory. It is set to null when stopped or once its results have
     * been shown.
     */
    private DirectoryScanner mDirectoryScanner;
    /**
     * Paths behind the two popup entries. Index 0 is the default download folder; index 1 is the
     * external storage root, or null if that storage is not mounted.
     */
    private String[] currentDirs;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_file_manager);
        initWidgets();
        initFolder();
        needSwipeFinish();
    }

    /**
     * Looks up the views and registers this activity as click handler for the six buttons.
     * setFileViewAdapter binds an adapter at once, so later casts of getAdapter find an
     * IconifiedTextListAdapter.
     */
    private void initWidgets() {
        mEmptyText = (TextView) findViewById(R.id.empty_text);

        mBtnFolder = (Button) findViewById(R.id.btn_fl_path);
        mBtnFolder.setOnClickListener(this);
        mBtnUp = (TextView) findViewById(R.id.btn_fl_uplevel);
        mBtnUp.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.file_list);
        setFileViewAdapter();

        mMultiSelectedPanel = findViewById(R.id.multi_select_panel);
        mFolderInfoPanel = findViewById(R.id.show_folder_view);

        mBtnMulSel = (TextView) findViewById(R.id.btn_multi_select);
        mBtnMulSel.setOnClickListener(this);
        mBtnImport = (TextView) findViewById(R.id.btn_into_lib);
        mBtnImport.setOnClickListener(this);

        mShadowView = findViewById(R.id.file_list_shadow_view);
        mNoDataTip = (PageTipView) findViewById(R.id.file_manager_tip);

        btnInside = findViewById(R.id.btn_inside);
        btnInside.setOnClickListener(this);
        btnSdcard = findViewById(R.id.btn_sdcard);
        btnSdcard.setOnClickListener(this);
    }

    /**
     * Sets up the two storage roots. If external storage is mounted, its root becomes the current
     * folder and btnInside's tag, and listing starts; otherwise btnInside is disabled and nothing
     * is listed.
     */
    private void initFolder() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            mCurrentFolder = path;
            currentDirectory = new File(mCurrentFolder);
            browseTo(currentDirectory);
            btnInside.setTag(path);
            btnInside.setSelected(true);
        } else {
            btnInside.setEnabled(false);
        }

        // When StorageUtil returns no path, the SD button is disabled and no folder is probed.
        String rootDir = StorageUtil.getSDcardPath(this);
        if (!TextUtils.isEmpty(rootDir)) {
            // For example, a root of "/storage/sdcard1" is probed first as
            // "/storage/sdcard1/nornevo".
            String downDir = rootDir + File.separator + "nornevo";
            File downFile = new File(downDir);
            // Tries three places in turn and stops at the first "nornevo" folder that exists or
            // can be created. If none works, the SD button is disabled and the space check below
            // is skipped.
            if (downFile.exists() || downFile.mkdirs()) {
            } else {
                downDir = rootDir + "/Android/data/net.nornevo.reader" + File.separator + "nornevo";
                downFile = new File(downDir);
                if (downFile.exists() || downFile.mkdirs()) {
                } else {
                    downDir = "/mnt/sdcard" + File.separator + "nornevo";
                    downFile = new File(downDir);
                    if (downFile.exists() || downFile.mkdirs()) {
                    } else {
                        btnSdcard.setEnabled(false);
                        return;
                    }
                }
            }
            // Both total and usable space must match the primary external storage for the two to
            // count as the same volume. In that case the SD button is disabled. Otherwise its tag
            // is set to the parent of the "nornevo" folder, which onClick later browses to.
            if (downFile.getParentFile().getTotalSpace() == Environment.getExternalStorageDirectory()
                    .getTotalSpace()
                    && downFile.getParentFile().getUsableSpace() == Environment
                            .getExternalStorageDirectory()
                            .getUsableSpace()) {
                btnSdcard.setEnabled(false);
            } else {
                btnSdcard.setTag(downFile.getParent());
            }
        } else {
            btnSdcard.setEnabled(false);
        }
    }

    /**
     * Dispatches by view identity. The two root buttons act only when not already selected, so
     * tapping the active root does not reload; their tags come from initFolder.
     */
    public void onClick(View v) {
        if (mBtnFolder == v) {
            mShadowView.setVisibility(View.VISIBLE);
            showFolderViewDialog();
        } else if (mBtnUp == v) {
            upOneLevel();
        } else if (mBtnMulSel == v) {
            // Select-all and import each log an analytics event before acting.
            MobclickAgent.onEvent(getApplicationContext(), "pushSelectAll");
            allCheckUncheck();
        } else if (mBtnImport == v) {
            MobclickAgent.onEvent(getApplicationContext(), "pushImport");
            importAllBooks();
        } else if (btnInside == v) {
            if (!btnInside.isSelected()) {
                mCurrentFolder = (String) v.getTag();
                currentDirectory = new File(mCurrentFolder);
                browseTo(currentDirectory);
                btnInside.setSelected(true);
                btnSdcard.setSelected(false);
            }
        } else if (btnSdcard == v) {
            if (!btnSdcard.isSelected()) {
                mCurrentFolder = (String) v.getTag();
                currentDirectory = new File(mCurrentFolder);
                browseTo(currentDirectory);
                btnSdcard.setSelected(true);
                btnInside.setSelected(false);
            }
        }

    }

    /**
     * The adapter wraps mDirectoryEntries, so later clears of that list reach the screen after
     * notifyDataSetChanged.
     */
    private void setFileViewAdapter() {
        mFileListAdapter = new IconifiedTextListAdapter(this.mContext);
        mFileListAdapter.setListItems(mDirectoryEntries, mListView.hasTextFilter());
        mListView.setAdapter(mFileListAdapter);
    }

    /**
     * The button label doubles as state. If it shows the unselect-all text, every row is unchecked
     * and the label is reset; otherwise all rows are checked and the label flips. Either way,
     * updateMultiPanel enables import only when the adapter reports a selection.
     */
    private void allCheckUncheck() {
        if (mBtnMulSel.getText().equals(getString(R.string.btn_all_unsel))) {
            ((IconifiedTextListAdapter) mListView.getAdapter()).unSelectAll();
            updateMultiPanel();
            mBtnMulSel.setText(R.string.btn_all_sel);
        } else {
            mBtnMulSel.setText(R.string.btn_all_unsel);
            ((IconifiedTextListAdapter) mListView.getAdapter()).selectAll();
            updateMultiPanel();
        }
    }

    /**
     * One reused runnable, posted through runOnUiThread so the change notice always runs on the UI
     * thread.
     */
    private Runnable notifyAdapterRunnable = new Runnable() {
        public void run() {
            mFileListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Guards the clear-and-refill of mDirectoryEntries in showDirectoryContents.
     */
    private Object lock = new Object();

    /**
     * Does nothing while no adapter exists.
     */
    private void updateAdapter() {
        if (mFileListAdapter != null) {
            runOnUiThread(notifyAdapterRunnable);
        }
    }

    /**
     * Stops any running listing and empties the view, then starts a fresh DirectoryScanner on
     * currentDirectory. Its result comes back as MESSAGE_SHOW_DIRECTORY_CONTENTS on
     * currentHandler.
     */
    private void refreshList() {
        stopDirectoryScanner();
        synchronized (DirectoryScannerLock) {
            mDirectoryScanner = new DirectoryScanner(currentDirectory, this, currentHandler);
            if (mDirectoryScanner != null) {
                mDirectoryScanner.start();
            }
        }
    }

    /**
     * Runs on the UI thread from the handler. It drops the finished scanner, takes the new lists
     * and refills mDirectoryEntries with folders first and files after, then binds a new adapter
     * and reattaches the listeners. For example, 3 folders and 5 files give 8 rows, with the
     * folders at positions 0 to 2.
     */
    private void showDirectoryContents(DirectoryContents contents) {
        mDirectoryScanner = null;
        mListDir = contents.listDir;
        mListFile = contents.listFile;
        mFileListAdapter = new IconifiedTextListAdapter(this.mContext);
        synchronized (lock) {
            // Sizes the backing array once for the combined count before refilling.
            mDirectoryEntries.ensureCapacity(mListDir.size() + mListFile.size());
            mDirectoryEntries.clear();
            mDirectoryEntries.addAll(mListDir);
            mDirectoryEntries.addAll(mListFile);
        }
        mFileListAdapter.setListItems(mDirectoryEntries, mListView.hasTextFilter());
        mListView.setAdapter(mFileListAdapter);
        mCurrentFolder = currentDirectory.getPath();
        mBtnFolder.setText(mCurrentFolder);
        // The adapter is new on each listing, so both item listeners are set again here.
        mListView.setOnItemClickListener(fileListListener);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // In normal mode this shows a two-entry dialog for the pressed row: Browse and Info
            // for a folder, Import and Info for a file. Returning true consumes the long press, so
            // no item click follows. It returns false in multi-select mode, without an adapter, or
            // while the activity is finishing.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectMode == 251) {
                    // do nothing
                } else {
                    IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListView
                            .getAdapter();
                    if (adapter == null) {
                        // do nothing
                    } else {
                        IconifiedText ic = (IconifiedText) adapter.getItem(position);
                        mContextFile = new File(ic.getPath());

                        final File file = new File(ic.getPath());

                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        if (isFinishing()) {
                            return false;
                        }
                        // The dialog is shown before setContentView because the custom layout
                        // replaces the content the dialog creates on show. The findViewById calls
                        // below need that layout in place.
                        alertDialog.show();

                        alertDialog.setContentView(R.layout.file_manager_long_click_pop);
                        TextView tvFirst = (TextView) alertDialog
                                .findViewById(R.id.textView_first_message);
                        TextView tvSecond = (TextView) alertDialog
                                .findViewById(R.id.textView_second_message);

                        if (file != null) {
                            if (file.isDirectory()) {
                                tvFirst.setText(R.string.menu_browse);
                                tvFirst.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        // Checks at click time that the long-pressed entry is
                                        // still a directory before browsing into it.
                                        if (mContextFile != null && mContextFile.isDirectory()) {
                                            browseTo(mContextFile);
                                        }
                                        alertDialog.cancel();
                                    }
                                });

                                tvSecond.setText(R.string.menu_info);
                                tvSecond.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        showDetailInfo(mContextFile);
                                        alertDialog.cancel();
                                    }
                                });
                            } else {
                                tvFirst.setText(R.string.menu_import);
                                tvFirst.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        // Imports this single path. The dialog closes only in
                                        // onSuccess, after the task and its progress dialog
                                        // finish.
                                        new BatInsertDBTask(mContextFile.getAbsolutePath(),
                                                new OnDbInsertListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        alertDialog.cancel();
                                                    }
                                                }).execute();

                                    }
                                });

                                tvSecond.setText(R.string.menu_info);
                                tvSecond.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        showDetailInfo(mContextFile);
                                        alertDialog.cancel();
                                    }
                                });
                            }
                        }
                        if (!isFinishing()) {
                            alertDialog.show();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Filtering is enabled on every listing; emptyList clears any active filter text when the
        // list is reset.
        mListView.setTextFilterEnabled(true);
        // An empty listing in multi-select mode leaves that mode, and outMultiSelectMode triggers
        // another listing of the same folder.
        if (mDirectoryEntries.isEmpty() && mSelectMode == 251) {
            outMultiSelectMode();
        }
        // Keeps the folder just left in view after going up.
        selectInList(mPreviousDirectory);
        // The empty-folder text shows only when both folders and files are empty.
        if (mListDir.isEmpty() && mListFile.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            if (mEmptyText != null) {
                mEmptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In multi-select mode a tap toggles the row's check and refreshes the import button. In
     * normal mode a folder opens and a package file accepted by either Consts check is imported,
     * then opened; other files are ignored.
     */
    private AdapterView.OnItemClickListener fileListListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) parent.getAdapter();
            if (adapter != null) {
                IconifiedText text = (IconifiedText) adapter.getItem(position);
                String fileName = text.getPath();
                File clickedFile = new File(fileName);
                if (mSelectMode == 251) {
                    adapter.setItemChecked(position);
                    updateMultiPanel();
                } else if (clickedFile != null) {
                    if (clickedFile.isDirectory()) {
                        browseTo(clickedFile);
                    } else if (Consts.supportPackage(fileName) || Consts.supportPackagePlus(fileName)) {
                        showFile(clickedFile);
                    }
                }
            }
        }
    };

    /**
     * Imports the file first, skipping it if it is already in the table, then starts Reader with
     * an Episode holding the absolute path. onSuccess runs whatever the insert count, so an
     * archive imported earlier still opens.
     */
    private void showFile(final File f) {
        new BatInsertDBTask(f.getAbsolutePath(), new OnDbInsertListener() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(FileManagerActivity.this, Reader.class);
                Episode episode = new Episode();
                episode.path = f.getAbsolutePath();
                intent.putExtra("episode", episode);
                startActivity(intent);
            }
        }).execute();
    }

    /**
     * Called on the UI thread at the end of every task run, whether or not anything was inserted.
     */
    private interface OnDbInsertListener {
        void onSuccess();
    }

    /**
     * Collects the checked paths from the adapter. After the task, outMultiSelectMode unchecks the
     * rows and reloads the folder.
     */
    private void importAllBooks() {
        if (mFileListAdapter != null) {
            ArrayList<String> paths = mFileListAdapter.getSelectFiles();
            new BatInsertDBTask(paths, new OnDbInsertListener() {
                @Override
                public void onSuccess() {
                    outMultiSelectMode();
                }
            }).execute();
        }
    }

    /**
     * Inserts the given paths into the comic table on a background thread, behind a non-cancelable
     * progress dialog. The result is the number of rows inserted.
     */
    private class BatInsertDBTask extends AsyncTask<Void, File, Integer> {
        private ArrayList<String> mPaths;
        private OnDbInsertListener mListener;

        public BatInsertDBTask(ArrayList<String> paths, OnDbInsertListener listener) {
            mPaths = paths;
            mListener = listener;
        }

        /**
         * Wraps one path in a list so both constructors share the loop in doInBackground.
         */
        public BatInsertDBTask(String path, OnDbInsertListener listener) {
            mPaths = new ArrayList<String>();
            mPaths.add(path);
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Only paths with no existing comic for that source, and that are regular files, are
            // inserted. Empty paths, existing entries and non-files are skipped and not counted.
            // For example, for three paths where one is already imported and one is a folder, the
            // result is at most 1.
            int resultCount = 0;
            if (mPaths != null && mPaths.size() > 0) {

                for (String path : mPaths) {
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    Comic comic = TableMetaComic.getComicBySource(mContext, path);
                    if (comic == null) {
                        // 插入新的漫画
                        Comic newComic = new Comic();
                        newComic.id = DBUtil.getLocalUpComicId(mContext);
                        File file = new File(path);
                        if (!file.isFile()) {
                            continue;
                        }

                        newComic.sourceType = SourceType.UPLOAD;
                        newComic.source = path;
                        newComic.name = getFileNameFromPath(newComic.source);

                        // The shared ImageAgent is loaded with the type code from getFileType and
                        // the file, then read on the same thread. A cover is extracted only when
                        // it reports at least one image.
                        ImageAgent.getInstance().setSrc(getFileType(file), file);
                        if (ImageAgent.getInstance().getCount() > 0) {
                            newComic.coverPath = ImageAgent.getInstance().getCover(mContext,
                                    newComic.id);
                        }
                        // Without a cover, the default cover file is written once from the bundled
                        // drawable, and its path is then used for every such comic.
                        if (ComicUtil.isEmpty(newComic.coverPath)) {
                            File defaultCoverFile = FileUtil.getDefaultCoverFile();
                            if (!FileUtil.getDefaultCoverFile().exists()) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources()
                                        .getDrawable(R.drawable.cover_default);
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                if (bitmap != null) {
                                    FileUtil.saveBitmap2File(bitmapDrawable.getBitmap(),
                                            defaultCoverFile);
                                }
                            }
                            newComic.coverPath = defaultCoverFile.getAbsolutePath();
                        }

                        newComic.timestamp = ComicUtil.getCurrentTime();
                        // The count rises only when the insert reports success.
                        boolean result = TableMetaComic.insertBook(mContext, newComic);

                        if (result) {
                            resultCount++;
                        }
                    }
                }
                return resultCount;
            }
            return resultCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result > 0) {
                sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
            }
            dismissProgressDialog();
            mListener.onSuccess();
        }
    }

    /**
     * Returns the text after the last '/'. For example, "/a/b.zip" gives "b.zip". A path with no
     * slash comes back whole, since lastIndexOf gives -1 and substring(0) follows, and a path
     * ending in '/' gives "".
     */
    public static String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Selects the first row whose text equals the file's name. It does nothing for a null file or
     * a missing adapter, or when no row matches.
     */
    private void selectInList(File selectFile) {
        String filename = "";
        IconifiedTextListAdapter la = (IconifiedTextListAdapter) mListView.getAdapter();
        if (selectFile == null || la == null)
            return;

        filename = selectFile.getName();
        int count = la.getCount();

        for (int i = 0; i < count; i++) {
            IconifiedText it = (IconifiedText) la.getItem(i);
            if (it.getText().equals(filename)) {
                mListView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Import is enabled exactly when the adapter reports at least one checked file.
     */
    private void updateMultiPanel() {
        if (mListView.getAdapter() != null) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListView.getAdapter();
            if (adapter != null) {
                if (adapter.isSomeFileSelected()) {
                    mBtnImport.setEnabled(true);
                } else {
                    mBtnImport.setEnabled(false);
                }
            }
        }
    }

    /**
     * True when the path equals the tag of either root button. A button without a tag never
     * matches, since equals(null) is false.
     */
    private boolean isRootDirectory(String dir) {
        return dir.equals(btnInside.getTag()) || dir.equals(btnSdcard.getTag());
    }

    /**
     * Browses to the parent and returns true unless the current folder is a root or has no parent.
     * False tells onKeyDown to close the activity.
     */
    private boolean upOneLevel() {
        if (!isRootDirectory(currentDirectory.getPath()) && currentDirectory != null
                && currentDirectory.getParentFile() != null) {
            browseTo(currentDirectory.getParentFile());
            return true;
        }
        return false;
    }

    /**
     * A null folder finishes the activity. Browsing to the current folder only reloads it and
     * leaves mPreviousDirectory alone; a new folder records the old one first. Any browse in
     * multi-select mode also leaves that mode, which starts another listing.
     */
    private void browseTo(final File aDirectory) {
        if (aDirectory == null) {
            finish();
        } else {
            if (aDirectory.equals(currentDirectory)) {
                refreshList();
            } else {
                mPreviousDirectory = currentDirectory;
                currentDirectory = aDirectory;

                refreshList();
            }
            if (mSelectMode == 251) {
                outMultiSelectMode();
            }
        }
    }

    /**
     * In multi-select mode, Back resets the panel, reloads the current folder and consumes the
     * key. In normal mode it cancels any archive scan, goes up one level, and finishes at a root.
     * Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSelectMode == 251) {
                mNoDataTip.setVisibility(View.GONE);
                mBtnMulSel.setEnabled(true);
                mBtnImport.setClickable(true);
                mBtnMulSel.setText(R.string.btn_all_sel);
                outMultiSelectMode();
                browseTo(currentDirectory);
                handled = true;
            } else {
                stopScanThread();
                handled = upOneLevel();
                if (!handled) {
                    finish();
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Creates the cancelable scanning dialog once per scan. Cancelling it reloads the current
     * folder as a plain listing. Showing is skipped while finishing, and any exception from show
     * is logged instead of thrown.
     */
    private void showScanningDialog() {
        if (isFinishing()) {
            return;
        }
        if (scanningDialog == null) {
            scanningDialog = ProgressDialog.show(this, null, null);
            scanningDialog.setCancelable(true);
            scanningDialog.setContentView(R.layout.dialog_scanning);
            scanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    browseTo(currentDirectory);
                }
            });
        }
        if (!isFinishing() && scanningDialog != null) {
            try {
                scanningDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dropping the reference makes the next scan build a new dialog.
     */
    private void hideScanningDialog() {
        if (scanningDialog != null) {
            scanningDialog.dismiss();
            scanningDialog = null;
        }
    }

    /**
     * Dismisses a scanning dialog still open when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideScanningDialog();
    }

    /**
     * Entered after an archive scan finishes. It swaps the folder panel for the selection panel
     * and puts the adapter in mode 251. With no results, it shows the no-data tip and disables
     * both buttons until Back or refresh.
     */
    private void intoMultiSelectMode() {
        mFolderInfoPanel.setVisibility(View.GONE);
        mSelectMode = 251;
        mMultiSelectedPanel.setVisibility(View.VISIBLE);
        if (mListView.getAdapter() != null) {
            ((IconifiedTextListAdapter) mListView.getAdapter())
                    .setSelectMode(251);
            if (mListView.getAdapter().getCount() == 0) {
                mNoDataTip.setVisibility(View.VISIBLE);
                mBtnMulSel.setEnabled(false);
                mBtnImport.setEnabled(false);
                return;
            }
        }
    }

    /**
     * Hides the no-data tip, resets and enables the select-all button, unchecks all rows, disables
     * import and reloads the current folder.
     */
    private void outMultiSelectMode() {
        mFolderInfoPanel.setVisibility(View.VISIBLE);
        mNoDataTip.setVisibility(View.GONE);
        mBtnMulSel.setEnabled(true);
        mBtnMulSel.setText(R.string.btn_all_sel);
        if (mListView.getAdapter() != null) {
            ((IconifiedTextListAdapter) mListView.getAdapter()).setSelectMode(250);
            ((IconifiedTextListAdapter) mListView.getAdapter()).unSelectAll();
        }
        mBtnImport.setEnabled(false);
        // The flag must read 250 before refreshList. The listing callback leaves multi-select
        // again when it sees 251 with an empty list, which would re-enter this method.
        mSelectMode = 250;
        mMultiSelectedPanel.setVisibility(View.GONE);
        refreshList();
    }

    /**
     * Ignores a null folder. Otherwise it cancels any earlier scan, builds the filter from
     * SUPPORT_ZIP_FORMAT, and starts a ScanDirectory that reports to currentHandler.
     */
    private void startScanDirectory(File scanDirectory) {
        if (scanDirectory != null) {
            // Besides cancelling, this empties the list, so old rows do not stay under the scan
            // results.
            stopScanThread();

            ArrayList<String> filter = new ArrayList<String>();
            filter.addAll(Arrays.asList(Consts.SUPPORT_ZIP_FORMAT));
            synchronized (DirectoryScannerLock) {
                mScanDirectory = new ScanDirectory(scanDirectory, this, currentHandler, filter,
                        true);
                mScanDirectory.start();
            }
        }
    }

    /**
     * Null whenever no scanning dialog exists.
     */
    private ProgressDialog scanningDialog = null;

    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    private Handler currentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // directory contents ready
                case Consts.MESSAGE_SHOW_DIRECTORY_CONTENTS: {
                    if (msg.obj != null) {
                        showDirectoryContents((DirectoryContents) msg.obj);
                    }
                    break;
                }
                // scan started
                case Consts.MESSAGE_START_SCAN: {
                    showScanningDialog();
                    break;
                }
                // scan finished: show results for selection
                case Consts.MESSAGE_SCAN_FINISH: {
                    hideScanningDialog();
                    if (msg.obj != null) {
                        showDirectoryContents((DirectoryContents) msg.obj);
                        // Entered after showDirectoryContents, so the mode is applied to the
                        // adapter just built for the scan results.
                        intoMultiSelectMode();
                    }
                    break;
                }
                // file info collected
                case Consts.MESSAGE_PARSE_FILE_INFO_FINISHED: {
                    // GetFileInfoThread always sends a FileInfo object with this message.
                    showFileInfoDialog((FileInfo) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Asks a running archive scan to stop and drops the reference under the lock, without waiting
     * for the thread to end. It then hides the scanning dialog and clears the lists and rows.
     */
    private void stopScanThread() {
        synchronized (DirectoryScannerLock) {
            if (mScanDirectory != null) {
                if (mScanDirectory.isAlive()) {
                    mScanDirectory.requestStop();
                }
                mScanDirectory = null;
            }
        }

        hideScanningDialog();

        mListDir.clear();
        mListFile.clear();
        if (mEmptyText != null) {
            mEmptyText.setVisibility(View.GONE);
        }

        if (mListView != null) {
            emptyList();
        }
    }

    /**
     * Clears the shared entries and the text filter, then notifies the adapter through the UI
     * thread.
     */
    private synchronized void emptyList() {
        mDirectoryEntries.clear();
        mListView.clearTextFilter();

        updateAdapter();
    }

    /**
     * Does for the listing thread what stopScanThread does for the archive scan: request stop,
     * drop the reference, and clear the lists and rows.
     */
    private void stopDirectoryScanner() {
        if (mDirectoryScanner != null) {
            synchronized (mDirectoryScanner) {
                if (mDirectoryScanner.isAlive()) {
                    mDirectoryScanner.requestStop();
                }
                mDirectoryScanner = null;
            }
        }

        mListDir.clear();
        mListFile.clear();
        if (mEmptyText != null) {
            mEmptyText.setVisibility(View.GONE);
        }

        if (mListView != null) {
            emptyList();
        }
    }

    /**
     * A scanner result with folders and files kept apart, so they can be shown folders first.
     */
    static class DirectoryContents {
        List<IconifiedText> listDir;
        List<IconifiedText> listFile;
    }

    /**
     * Builds the popup on first use, or again after onTouchEvent discarded it, then toggles it
     * open or closed below the path button, 15 pixels lower.
     */
    private void showFolderViewDialog() {
        if (mPopupWindow == null) {
            String[] parts = new String[2];
            currentDirs = new String[parts.length];

            currentDirs[0] = ComicUtil.getDownDir(mContext);
            parts[0] = getString(R.string.folder_default);

            initTopWindow(parts);
        }
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(findViewById(R.id.btn_fl_path), 0, 15);
        } else {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The popup is as wide as the path button and is focusable, so it takes key input while open;
     * its dismiss listener hides the shadow view. The storage entry gets a path only when storage
     * is mounted.
     */
    private void initTopWindow(String[] parts) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            currentDirs[1] = sdcardPath;
            parts[1] = getString(R.string.folder_default_sd);
        }

        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View topWindow = mLayoutInflater.inflate(R.layout.file_manager_popwin, null);
        View parentView = findViewById(R.id.btn_fl_path);
        mPopupWindow = new PopupWindow(topWindow, parentView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mShadowView.setVisibility(View.GONE);
            }
        });
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        setFolderListener(topWindow);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
    }

    /**
     * The first entry browses to the default download folder, and the second to the storage root
     * only if that path is set. Both close the popup.
     */
    private void setFolderListener(View v) {
        View initDirectory = v.findViewById(R.id.popwin_init_directory);
        View sdcardDirectory = v.findViewById(R.id.popwin_sdcard_directory);

        initDirectory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShadowView.setVisibility(View.GONE);
                File file = new File(currentDirs[0]);
                browseTo(file);

                mPopupWindow.dismiss();
            }
        });
        sdcardDirectory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShadowView.setVisibility(View.GONE);
                if (currentDirs[1] != null) {
                    File file = new File(currentDirs[1]);
                    browseTo(file);
                }
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * A touch reaching the activity closes the popup and discards it, so the next tap on the path
     * button rebuilds it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        return super.onTouchEvent(event);
    }

    // 0: folder, 1: zip/cbz, 2: rar/cbr, -1: unknown
    private int getFileType(File f) {
        if (f.isFile()) {
            String name = f.getName();
            if (name.toLowerCase(Locale.ROOT).endsWith("zip")
                    || name.toLowerCase(Locale.getDefault()).endsWith("cbz")) {
                return 1;
            } else if (name.toLowerCase(Locale.getDefault()).endsWith("rar")
                    || name.toLowerCase(Locale.getDefault()).endsWith("cbr")) {
                return 2;
            }
        } else if (f.isDirectory()) {
            return 0;
        }
        return -1;
    }

    /**
     * Gathers the info on a new thread; the result reaches showFileInfoDialog through
     * currentHandler.
     */
    private void showDetailInfo(File f) {
        startGetFileInfoThread(f.getAbsolutePath(), currentHandler);
    }

    private static void startGetFileInfoThread(String path, Handler h) {
        GetFileInfoThread t = new GetFileInfoThread(path, h);
        t.start();
    }

    /**
     * Collects name, size and counts for one path off the UI thread, then sends the FileInfo to
     * the handler.
     */
    private static class GetFileInfoThread extends Thread {
        private String mPath;
        private Handler mHandler;

        public GetFileInfoThread(String path, Handler h) {
            mPath = path;
            mHandler = h;
        }

        // fileType: 0 normal file, 1 folder, 2 package
        @Override
        public void run() {
            FileInfo fi = new FileInfo();
            // Every branch ends in parseFinished, so the handler gets exactly one message per run.
            // errNo 1 means an empty path and 2 a missing file.
            if (TextUtils.isEmpty(mPath)) {
                fi.errNo = 1;
                parseFinished(fi);
            } else {
                fi.fileName = getFileNameFromPath(mPath);
                File f = new File(mPath);
                if (!f.exists()) {
                    fi.errNo = 2;
                    parseFinished(fi);
                    return;
                }
                if (f.isDirectory()) {
                    fi.fileType = 1;
                    ScanDirectory.scanDirectoryToInfo(f, fi);
                    parseFinished(fi);
                } else {
                    fi.fileType = 0;
                    fi.fileSize = getFileSize(f);
                    // For a package, the type becomes 2 and fileNum takes the entry count from
                    // PackFileParser; the byte size set above is kept.
                    if (ScanDirectory.isPackFiles(mPath)) {
                        fi.fileType = 2;
                        PackFileParser pfp = new PackFileParser(mPath);
                        pfp.parseFile();
                        fi.fileNum = pfp.getSize();
                    }
                    parseFinished(fi);
                }
            }
        }

        private long getFileSize(File f) {
            return f.length();
        }

        /**
         * Sends the info to the handler's thread as MESSAGE_PARSE_FILE_INFO_FINISHED.
         */
        private void parseFinished(FileInfo info) {
            mHandler.obtainMessage(Consts.MESSAGE_PARSE_FILE_INFO_FINISHED, info).sendToTarget();
        }
    }

    /**
     * Fills the dialog by type. Type 1 hides the package line and shows the image, folder and file
     * counts; type 2 shows the package line with its entry count. Type 0 sets no fields. The OK
     * button dismisses the dialog.
     */
    private void showFileInfoDialog(FileInfo info) {
        final View view = LayoutInflater.from(mContext).inflate(
                R.layout.file_manager_item_clicked_pop, null);
        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setCanceledOnTouchOutside(true);
        if (isFinishing()) {
            return;
        }
        dialog.show();
        // The content is set on the dialog's window after show, as in the long-press dialog.
        dialog.getWindow().setContentView(view);

        TextView titleText = (TextView) view.findViewById(R.id.file_clicked_title_dialog);
        TextView packageText = (TextView) view.findViewById(R.id.directory_first_message);
        TextView imgCount = (TextView) view.findViewById(R.id.directory_img_count);
        TextView folderCount = (TextView) view.findViewById(R.id.directory_folder_count);
        TextView fileCount = (TextView) view.findViewById(R.id.directory_file_count);
        TextView textOk = (TextView) view.findViewById(R.id.file_dialog_ok);
        RelativeLayout folderInfoLayout = (RelativeLayout) view
                .findViewById(R.id.file_directory_item_click_info);

        // Any nonzero errNo shows a failure toast, and no fields are filled.
        if (info.errNo > 0) {
            Toast.makeText(mContext, R.string.get_file_info_failed, Toast.LENGTH_SHORT).show();

        } else {
            textOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            switch (info.fileType) {
                case 1:
                    packageText.setVisibility(View.GONE);
                    folderInfoLayout.setVisibility(View.VISIBLE);
                    titleText.setText(getResources().getString(R.string.folder_detail_title,
                            info.fileName));
                    imgCount.setText(getResources().getString(R.string.folder_info_img_count,
                            info.picNum));
                    folderCount.setText(getResources().getString(R.string.folder_info_folder_count,
                            info.folderNum));
                    fileCount.setText(getResources()
                            .getString(R.string.folder_info_file_count, info.fileNum));
                    break;
                case 2:
                    packageText.setVisibility(View.VISIBLE);
                    folderInfoLayout.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.package_detail_title,
                            info.fileName));
                    packageText.setText(getResources().getString(R.string.zip_info_detail,
                            info.fileNum));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In multi-select mode this resets the panel and browses the current folder, which leaves
     * multi-select. Otherwise it starts an archive scan of the current folder, and when that scan
     * finishes the list enters multi-select.
     */
    public void refresh() {
        MobclickAgent.onEvent(getApplicationContext(), "pushRefresh");
        if (mSelectMode == 251) {
            mNoDataTip.setVisibility(View.GONE);
            mBtnMulSel.setEnabled(true);
            mBtnImport.setEnabled(true);
            mBtnMulSel.setText(R.string.btn_all_sel);
            browseTo(currentDirectory);
        } else {
            startScanDirectory(currentDirectory);
        }
    }

    /**
     * Created once and reused. It is not cancelable, so the user waits for the import to finish.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("请稍候……");
        }
        mProgressDialog.show();
    }

    /**
     * An IllegalArgumentException from dismiss is logged rather than thrown, so a task ending late
     * cannot crash the activity here.
     */
    public void dismissProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
