/*
 * Shows the bookshelf list of finished downloads and locally imported comics, with a local search
 * overlay and an edit mode for deleting several comics at once. All list refreshes go through
 * mHandler: an empty MSG_REFRESH_LIST re-queries the database, merges and sorts the two sources,
 * and rebinds RecyclerAdapter, while a message carrying a list fills the search suggestion list.
 * FilterBooksTask and DeleteDownloadTask do their work in the background and post back to
 * mHandler. mSelcetedComicIds is shared by edit mode, the checkbox bindings, refreshButtons and
 * the delete task. Broadcasts about downloads or history, and onResumeFragment, trigger a full
 * refresh.
 */
package net.nornevo.reader.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.R;
import net.nornevo.reader.SearchResultActivity;
import net.nornevo.reader.bookshelf.DoneEpListActivity;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.db.ViewDoneEpisode;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.CustomNetworkImageView;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.InputMethodUtils;
import net.nornevo.reader.utils.Log;

public class MyComicFragment extends MainFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, TextWatcher {
    /**
     * Log tag built from the class name; onResumeFragment and onPauseFragment use it.
     */
    private static final String TAG = MyComicFragment.class.getName();


    /**
     * Host activity, set in onAttach; title, title buttons and the slide menu are all controlled
     * through it.
     */
    private MainActivity mActivity;

    private RecyclerView mRecyclerView;
    private RecyclerAdapter mListAdapter;
    /**
     * Backing list of the bookshelf; RecyclerAdapter holds this same list object, so refreshList
     * clears and refills it in place and then notifies the adapter.
     */
    private List<MyComic> mMyComics = new ArrayList<>();
    /**
     * Edit-mode selection keyed by comic id; a false value means the comic is listed but not
     * ticked, and a missing key is treated as unticked.
     */
    private Map<String, Boolean> mSelcetedComicIds = new HashMap<>();


    private PageTipView mPageTipView;

    /**
     * The only message code handled; whether msg.obj is null picks between a full list refresh and
     * a suggestion update.
     */
    private static final int MSG_REFRESH_LIST = 0;

    /**
     * While true, item taps toggle selection, checkboxes are shown and long presses do nothing.
     */
    private boolean isEditMode = false;
    /**
     * Set by enterSearchMode and cleared by quitSearchMode; onBackPressed uses it to close the
     * search overlay.
     */
    private boolean isSearchMode = false;

    /**
     * Clear icon drawn at the right end of the search box while it holds text; the touch
     * listener's right-edge zone matches it.
     */
    private Drawable mIconSearchClear;

    private View mLytSearch, mLytEdit;
    private AutoCompleteTextView mEditSearch;
    private View mBtnCancel;
    private View mListShadow;
    private ListView mAssociateListView;
    private TextView mLblSearchFreeComic;

    private ImageTextView btnSelectAll, btnDelete, btnReSelect;

    /**
     * Backing list of AssociateAdapter, at most six matches produced by FilterBooksTask.
     */
    private List<MyComic> mAssociateComics = new ArrayList<>();
    private AssociateAdapter mAssociateAdapter;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * messages posted from the AsyncTask background threads are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_LIST) {
                // A null obj comes from sendEmptyMessage and asks for a full refresh;
                // FilterBooksTask always posts a non-null list.
                if (msg.obj == null) {
                    refreshList();
                } else {
                    List<MyComic> list = (List<MyComic>) msg.obj;
                    // With no matches and text still in the box, the label offering an online
                    // search is shown; after the box is cleared it stays hidden.
                    if (list == null || list.size() == 0) {
                        mLblSearchFreeComic.setVisibility(TextUtils.isEmpty(mEditSearch.getText().toString()) ? View.GONE : View.VISIBLE);
                    } else {
                        mLblSearchFreeComic.setVisibility(View.GONE);
                    }
                    // Clearing and notifying before refilling makes the list view drop the old
                    // suggestions before the new ones are shown.
                    mAssociateComics.clear();
                    mAssociateAdapter.notifyDataSetChanged();

                    mAssociateComics.addAll(list);
                    mAssociateAdapter.notifyDataSetChanged();
                }
            }
        }

        // Queries both sources synchronously on the handler's thread, merges them, sorts them and
        // swaps them into mMyComics. It also decides between showing the list or the empty-state
        // tip and toggles the edit button.
        private synchronized void refreshList() {
            List<MyComic> list = new ArrayList<>();

            // Downloaded comics come back as one row per finished episode, so queryDoneComics
            // first collapses them to one entry per comic id.
            List<MyComic> listDownload = queryDoneComics(ViewDoneEpisode.queryDoneComics(getActivity()));
            List<MyComic> listUpload = TableMetaComic.queryUploadComics(getActivity());

            if (listDownload != null) {
                list.addAll(listDownload);
            }

            if (listUpload != null) {
                list.addAll(listUpload);
            }

            // The old content is cleared and the adapter notified even when the new list turns out
            // to be empty, so the empty branch below never shows stale rows.
            mMyComics.clear();
            mListAdapter.notifyDataSetChanged();
            if (list != null && list.size() != 0) {
                // Sets the JVM-wide property that selects the legacy merge sort for array sorting;
                // it is set again on every refresh before Collections.sort.
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                // Comics with an empty timestamp come first; the rest are in descending string
                // order of timestamp. Example: timestamps "", "2", "9" end up as "", "9", "2".
                Collections.sort(list, new Comparator<MyComic>() {
                    @Override
                    public int compare(MyComic lhs, MyComic rhs) {
                        if (lhs == rhs
                                || (TextUtils.isEmpty(lhs.timestamp) && TextUtils.isEmpty(rhs.timestamp))) {
                            return 0;
                        } else if (TextUtils.isEmpty(lhs.timestamp) && !TextUtils.isEmpty(rhs.timestamp)) {
                            return -1;
                        } else if (!TextUtils.isEmpty(lhs.timestamp) && TextUtils.isEmpty(rhs.timestamp)) {
                            return 1;
                        }
                        // Arguments are reversed so the larger timestamp string sorts first; for
                        // lhs "9" and rhs "2", "2".compareTo("9") is negative, so lhs goes first.
                        return rhs.timestamp.compareTo(lhs.timestamp);
                    }
                });
                mMyComics.addAll(list);
                mListAdapter.notifyDataSetChanged();

                mRecyclerView.setVisibility(View.VISIBLE);
                mPageTipView.setVisibility(View.GONE);
                mActivity.setRightBtnClickable(true);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mPageTipView.setVisibility(View.VISIBLE);
                // With nothing left on the shelf, edit mode is closed so the edit bar does not
                // stay open over an empty list.
                if (isEditMode) {
                    quitEditMode();
                }
                // The right title button toggles edit mode, so it is disabled while there is
                // nothing to edit.
                mActivity.setRightBtnClickable(false);
            }
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy; it refreshes only when this fragment
     * is the current one, because onResumeFragment refreshes anyway when the fragment is shown
     * again.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActivity.getCurFragment() instanceof MyComicFragment) {
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_comic, container, false);
        initViews(view);
        return view;
    }

    /**
     * Looks up every view and wires its listeners; it must run before any refresh, since the
     * handler and the listeners use these fields without null checks.
     */
    private void initViews(View view) {
        mLytSearch = view.findViewById(R.id.lyt_search);
        mLytSearch.setOnClickListener(MyComicFragment.this);

        mEditSearch = (AutoCompleteTextView) view.findViewById(R.id.edit_search);
        // Threshold 1 lets AutoCompleteTextView react from the first typed character.
        mEditSearch.setThreshold(1);
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // The IME search action and the hardware Enter key below both hide the keyboard
                // and run the same local filter.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodUtils.hide(mActivity);
                    startSearch();
                    ret = true;
                }
                return ret;
            }
        });
        mEditSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the key-up of Enter is consumed, so one press starts one search and the
                // key-down is passed on.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodUtils.hide(mActivity);
                    startSearch();
                    ret = true;
                }
                return ret;
            }
        });
        mEditSearch.addTextChangedListener(this);
        mEditSearch.setOnClickListener(this);
        // Gaining focus opens the search overlay; losing focus does not close it, which is left to
        // cancel, the shadow, back, or picking a result.
        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enterSearchMode();
                }
            }
        });
        mEditSearch.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // An ACTION_UP within 68 pixels of the right edge counts as a tap on the
                        // clear icon; it is consumed only when there is text to clear, otherwise
                        // the touch goes on as usual.
                        int curX = (int) event.getX();
                        if (curX > v.getWidth() - 68) {
                            if (!TextUtils.isEmpty(mEditSearch.getText())) {
                                mEditSearch.setText("");
                                // 清除时不弹出软键盘
                                int cacheInputType = mEditSearch.getInputType();
                                // The input type is set to TYPE_NULL while the event is passed on
                                // so the keyboard does not pop up, then restored so typing works
                                // again.
                                mEditSearch.setInputType(InputType.TYPE_NULL);
                                mEditSearch.onTouchEvent(event);
                                mEditSearch.setInputType(cacheInputType);
                                InputMethodUtils.hide(mActivity);
                                ret = true;
                            }
                        }
                        break;
                }
                return ret;
            }
        });
        mIconSearchClear = getResources().getDrawable(R.drawable.icon_del);

        mBtnCancel = view.findViewById(R.id.btn_cancel_search);
        mBtnCancel.setOnClickListener(MyComicFragment.this);

        mListShadow = view.findViewById(R.id.search_list_shadow_view);
        mListShadow.setOnClickListener(MyComicFragment.this);
        mAssociateListView = (ListView) view.findViewById(R.id.associate_search_list);
        // The adapter is bound to mAssociateComics itself, so the handler's in-place changes to
        // that list show after notifyDataSetChanged.
        mAssociateAdapter = new AssociateAdapter(mActivity, R.layout.item_search_list, mAssociateComics);
        mAssociateListView.setAdapter(mAssociateAdapter);
        mAssociateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyComic item = (MyComic) parent.getAdapter().getItem(position);
                if (item != null) {
                    // Same routing as a bookshelf tap: downloaded comics open their episode list,
                    // all others open the reader directly.
                    if (item.sourceType == SourceType.DOWN) {
                        Intent i = new Intent(getActivity(), DoneEpListActivity.class);
                        i.putExtra("comic", item);
                        startActivity(i);
                    } else {
                        Intent intent = new Intent(getActivity(), Reader.class);
                        Episode episode = new Episode();
                        // Resumes from the newest history record when one exists; if that gives no
                        // path, the comic's stored source from TableMetaComic is used with the
                        // default page index.
                        HistoryComic hri = TableHistoryBook.queryNewestByComicId(getActivity(), item.id);
                        if (hri != null) {
                            episode.pageIndex = hri.pageIndex;
                            episode.path = hri.source;
                        }
                        if (TextUtils.isEmpty(episode.path)) {
                            episode.path = TableMetaComic.findSourceById(getActivity(), item.id);
                        }
                        intent.putExtra("episode", episode);
                        startActivity(intent);
                    }
                    // Closes the overlay after launching, which also clears the search text and
                    // hides the keyboard.
                    quitSearchMode();
                }
            }
        });
        mLblSearchFreeComic = (TextView) view.findViewById(R.id.lbl_search_free_comic);
        mLblSearchFreeComic.setOnClickListener(this);

        mPageTipView = (PageTipView) view.findViewById(R.id.page_tip_view);

        mLytEdit = view.findViewById(R.id.lyt_edit);
        btnSelectAll = (ImageTextView) view.findViewById(R.id.btn_select_all);
        btnDelete = (ImageTextView) view.findViewById(R.id.btn_delete);
        btnReSelect = (ImageTextView) view.findViewById(R.id.btn_re_select);
        btnSelectAll.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnReSelect.setOnClickListener(this);

        // The bookshelf is a vertical RecyclerView; RecyclerAdapter turns its item clicks into
        // AdapterView-style callbacks handled by this fragment.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mListAdapter = new RecyclerAdapter(getActivity(), mMyComics);
        mRecyclerView.setAdapter(mListAdapter);
        mListAdapter.setOnItemClickLitener(this);
        mListAdapter.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the search bar or the box itself opens the overlay; the cancel button or the
        // dimmed shadow behind the suggestions closes it.
        if (mLytSearch == v || mEditSearch == v) {
            enterSearchMode();
        } else if (mBtnCancel == v || mListShadow == v) {
            quitSearchMode();
        } else if (btnSelectAll == v) {
            // Ticks every comic currently listed; the refresh message rebinds rows so their
            // checkboxes follow the map, and refreshButtons then swaps to the deselect button.
            mSelcetedComicIds.clear();
            for (MyComic comic : mMyComics) {
                mSelcetedComicIds.put(comic.id, true);
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            refreshButtons();
        } else if (btnReSelect == v) {
            // Puts false for every listed comic instead of emptying the map, so map and list sizes
            // still match for refreshButtons.
            mSelcetedComicIds.clear();
            for (MyComic comic : mMyComics) {
                mSelcetedComicIds.put(comic.id, false);
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            refreshButtons();
        } else if (btnDelete == v) {
            // Only ids whose value is true are collected; with none, a toast asks the user to
            // select comics and no dialog opens.
            List<String> deleteComicIds = getSelcetedComics();
            if (deleteComicIds.size() > 0) {
                deleteDialog(deleteComicIds);
            } else {
                Toast.makeText(getActivity(), "请选择要删除的漫画", Toast.LENGTH_SHORT).show();
            }
        } else if (mLblSearchFreeComic == v) {
            // 本地搜索，切换到在线搜索
            String searchKey = mEditSearch.getText().toString();
            // Hands the current text to SearchResultActivity as an online search before closing
            // the local overlay.
            SearchResultActivity.open(getActivity(), searchKey, SearchResultActivity.MODE_SEARCH);
            quitSearchMode();
        }
    }

    private void enterSearchMode() {
        isSearchMode = true;
        mBtnCancel.setVisibility(View.VISIBLE);
        mActivity.showTitle(false);
        // The slide menu's touch mode is turned off while searching, so swipes over the overlay do
        // not open the menu.
        mActivity.disableSlideMenuTouchModeAbove();

        mListShadow.setVisibility(View.VISIBLE);
        mAssociateListView.setVisibility(View.VISIBLE);
    }

    private void quitSearchMode() {
        isSearchMode = false;
        mBtnCancel.setVisibility(View.GONE);
        mActivity.showTitle(true);
        mActivity.enableSlideMenuTouchModeAbove();

        mListShadow.setVisibility(View.GONE);
        mAssociateListView.setVisibility(View.GONE);
        // Setting empty text fires onTextChanged, which removes the clear icon and empties the
        // suggestion list.
        mEditSearch.setText("");
        InputMethodUtils.hide(mActivity);

        mLblSearchFreeComic.setVisibility(View.GONE);
    }

    /**
     * Handles taps forwarded by RecyclerAdapter; parent is always null here, so only position is
     * used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the search shadow is showing, taps on the list beneath it are ignored.
        if (mListShadow.getVisibility() == View.VISIBLE) {
            return;
        }
        MyComic item = mListAdapter.getItem(position);
        if (item != null) {
            if (isEditMode) {
                // A comic with no map entry counts as unticked, so the first tap on it ticks it.
                Boolean value = mSelcetedComicIds.get(item.id);
                if (value == null) {
                    value = false;
                }
                mSelcetedComicIds.put(item.id, !value);
                // The full refresh rebinds the row so its checkbox shows the new value;
                // refreshButtons updates the select-all or deselect button.
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                refreshButtons();
            } else if (item.sourceType == SourceType.DOWN) {
                Intent i = new Intent(getActivity(), DoneEpListActivity.class);
                i.putExtra("comic", item);
                startActivity(i);
            } else {
                Intent intent = new Intent(getActivity(), Reader.class);
                Episode episode = new Episode();
                HistoryComic hri = TableHistoryBook.queryNewestByComicId(getActivity(), item.id);
                if (hri != null) {
                    episode.pageIndex = hri.pageIndex;
                    episode.path = hri.source;
                }
                if (TextUtils.isEmpty(episode.path)) {
                    episode.path = TableMetaComic.findSourceById(getActivity(), item.id);
                }
                intent.putExtra("episode", episode);
                startActivity(intent);
            }
        }

    }

    /**
     * Long press opens a popup with details and delete, only outside edit mode; returning true
     * consumes the press so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final MyComic item = mListAdapter.getItem(position);
        if (item != null && !isEditMode) {
            ComicDialog.showBookshelfPop(getActivity(), item, new ComicDialog.BookshelfPopListener() {
                @Override
                public void onDetailClick() {
                    // Details are opened with an OnlineComic carrying only the id;
                    // NetBookInfoActivity gets nothing else from here.
                    OnlineComic onlineComic = new OnlineComic();
                    onlineComic.id = item.id;
                    Intent intent = new Intent(getActivity(), NetBookInfoActivity.class);
                    intent.putExtra("onlineComic", onlineComic);
                    startActivity(intent);
                }

                @Override
                public void onDeleteClick() {
                    // A single-comic delete runs at once, without the confirmation dialog used by
                    // the edit-mode delete button.
                    new DeleteDownloadTask(getActivity(), item.id).execute();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 查询漫画
     */
    private class FilterBooksTask extends AsyncTask<Void, Void, Void> {
        /**
         * Text to match, captured when the task is built; each keystroke starts a new task with
         * its own filter.
         */
        String mFilter;

        FilterBooksTask(String filter) {
            mFilter = filter;
        }

        /**
         * Loads both sources, keeps comics whose toString contains the filter (case-sensitive),
         * stops at six in total, and posts the list to mHandler as msg.obj.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<MyComic> list = new ArrayList<>();
            List<MyComic> listDownload = queryDoneComics(ViewDoneEpisode.queryDoneComics(getActivity()));
            List<MyComic> listUpload = TableMetaComic.findUploadComics(getActivity());
            if (listDownload != null) {
                for (MyComic comic : listDownload) {
                    if (comic.toString().contains(mFilter)) {
                        // The cap is shared by both loops. Example: with four download matches,
                        // the upload loop adds its first two matches and breaks on the third.
                        if (list.size() < 6) {
                            list.add(comic);
                        } else {
                            break;
                        }
                    }
                }
            }

            if (listUpload != null) {
                for (MyComic comic : listUpload) {
                    if (comic.toString().contains(mFilter)) {
                        if (list.size() < 6) {
                            list.add(comic);
                        } else {
                            break;
                        }
                    }
                }
            }

            // Posting with a non-null obj sends the list to the suggestion branch of the handler
            // on its looper thread, not to a full refresh.
            mHandler.obtainMessage(MSG_REFRESH_LIST, list).sendToTarget();

            return null;
        }
    }

    /**
     * Records an analytics event even when the box is empty; the filter task runs only for
     * non-empty text.
     */
    private void startSearch() {
        MobclickAgent.onEvent(mActivity, "searchFromLocal");
        String searchKey = mEditSearch.getText().toString();
        if (!TextUtils.isEmpty(searchKey)) {
            new FilterBooksTask(searchKey).execute();
        }
    }

    /**
     * Returns only ids marked true with a non-empty key; the order follows HashMap iteration and
     * is not defined.
     */
    private List<String> getSelcetedComics() {
        Iterator<Map.Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator();
        List<String> ret = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            Boolean val = entry.getValue();
            String key = entry.getKey();
            if (val != null && val && !TextUtils.isEmpty(key)) {
                ret.add(key);
            }
        }
        return ret;
    }

    /**
     * Shows the deselect button only when the map has exactly one entry per listed comic and every
     * value is true; otherwise the select-all button. Example: three comics with entries true,
     * true, false gives select-all. With no comics and an empty map the sizes match and there is
     * nothing to check, so deselect is shown.
     */
    private void refreshButtons() {
        boolean isAllSelected = true;
        if (mSelcetedComicIds.size() == mMyComics.size()) {
            Iterator<Map.Entry<String, Boolean>> iter = mSelcetedComicIds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Boolean> entry = iter.next();
                Boolean val = entry.getValue();
                if (val == null || !val) {
                    isAllSelected = false;
                    break;
                }
            }
        } else {
            isAllSelected = false;
        }
        if (isAllSelected) {
            btnReSelect.setVisibility(View.VISIBLE);
            btnSelectAll.setVisibility(View.GONE);
        } else {
            btnReSelect.setVisibility(View.GONE);
            btnSelectAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation first and deletes only on confirm; cancel does nothing and keeps the
     * selection as it is.
     */
    private void deleteDialog(final List<String> comicIds) {
        ComicDialog.showOperationDialog(getActivity(),
                getString(R.string.bookshelf_dialog_content), new ComicDialog.CommDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        if (comicIds.size() > 0) {
                            new DeleteDownloadTask(getActivity(), comicIds).execute();
                        }
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
    }

    /**
     * 删除任务
     */
    private class DeleteDownloadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Context given by the caller and used for every database and file call in the background.
         */
        private Context mContext;
        private List<String> comicIds;

        /**
         * The list given here is iterated on the background thread, so it must not be changed
         * while the task runs.
         */
        public DeleteDownloadTask(Context ctx, List<String> list) {
            mContext = ctx;
            comicIds = list;
        }

        public DeleteDownloadTask(Context ctx, String comicId) {
            mContext = ctx;
            comicIds = new ArrayList<>();
            comicIds.add(comicId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Splits ids by whether they start with "m" and skips null ids. For the other group it
         * deletes finished download rows and each episode's file on disk; for the "m" group it
         * deletes the TableMetaComic rows. Every path that ends normally returns true.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            List<String> downcomicIds = new ArrayList<>();
            List<String> uploadcomicIds = new ArrayList<>();
            for (String comicId : comicIds) {
                if (comicId != null) {
                    if (comicId.startsWith("m")) {
                        uploadcomicIds.add(comicId);
                    } else {
                        downcomicIds.add(comicId);
                    }
                }
            }

            if (downcomicIds.size() > 0) {
                List<Integer> doneEpIds = TableTaskDownload.queryFinishedEpIdsByComicIds(mContext, comicIds);
                if (doneEpIds != null) {
                    if (doneEpIds.size() > 0) {
                        // The download rows are deleted first; each episode's source path is then
                        // looked up through TableResEpisode and the file is removed only if the
                        // path is non-empty and exists.
                        TableTaskDownload.deleteByEpIds(mContext, doneEpIds);
                        for (Integer epId : doneEpIds) {
                            String path = TableResEpisode.getSourceById(mContext, epId);
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    FileUtil.delete(file);
                                }
                            }
                        }
                    }
                }
                for (String comicId : comicIds) {
                    mSelcetedComicIds.remove(comicId);
                }
            }

            if (uploadcomicIds.size() > 0) {
                TableMetaComic.deleteByComicIds(mContext, uploadcomicIds);
            }

            // Deleted ids leave the selection map, so a later delete does not offer them again and
            // the map tracks the shrinking list.
            for (String comicId : comicIds) {
                mSelcetedComicIds.remove(comicId);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread after the background work and starts the full refresh that
            // rebuilds the list without the deleted comics.
            if (result) {
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
        intentFilter.addAction("net.nornevo.reader.ACTION_HISTORY_CHANGED");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消注册广播接收者
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResumeFragment() {
        Log.i(TAG, "onResumeFragment");
        mActivity.setRightBtn(R.drawable.btn_title_right_edit_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode) {
                    quitEditMode();
                } else {
                    enterEditMode();
                }
            }
        });

        mActivity.setSecondRightBtn(R.drawable.btn_title_right_import_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Import opens the file manager only when the download directory is known and
                // exists; otherwise a toast says local storage cannot be reached.
                String downDir = ComicUtil.getDownDir(getActivity());
                if (TextUtils.isEmpty(downDir)) {
                    Toast.makeText(getActivity(), R.string.local_fs_cannot_access, Toast.LENGTH_LONG).show();
                } else {
                    File f = new File(downDir);
                    if (f.exists()) {
                        Intent intent = new Intent(getActivity(), FileManagerActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.local_fs_cannot_access, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        getActivity().setTitle(R.string.slide_menu_bookshelf);
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    @Override
    public void onPauseFragment() {
        Log.i(TAG, "onPauseFragment");
        // Hides this page's title buttons and the keyboard, and restores the title in case search
        // mode had hidden it.
        mActivity.showRightBtn(false);
        mActivity.showSecondRightBtn(false);
        mActivity.showTitle(true);
        InputMethodUtils.hide(getActivity());
    }

    /**
     * Hides the left and import buttons, turns the right button into a back icon, swaps the search
     * bar for the edit bar and turns off the slide menu's touch mode.
     */
    private void enterEditMode() {
        isEditMode = true;
        mActivity.showLeftBtn(!isEditMode);
        mActivity.showSecondRightBtn(!isEditMode);
        mActivity.setRightImageResource(R.drawable.btn_title_right_back_selector);

        mLytEdit.setVisibility(View.VISIBLE);
        mLytSearch.setVisibility(View.GONE);
        mActivity.disableSlideMenuTouchModeAbove();

        // Gives every listed comic a false entry so map size equals list size, which
        // refreshButtons needs for its all-selected check.
        mSelcetedComicIds.clear();
        for (MyComic comic : mMyComics) {
            mSelcetedComicIds.put(comic.id, false);
        }
        // The refresh rebinds every row, now showing checkboxes instead of the more icon.
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        refreshButtons();
    }

    /**
     * Restores the title buttons, the search bar and the slide menu; the refresh rebinds rows
     * without checkboxes.
     */
    private void quitEditMode() {
        isEditMode = false;
        mActivity.showLeftBtn(!isEditMode);
        mActivity.showSecondRightBtn(!isEditMode);
        mActivity.setRightImageResource(R.drawable.btn_title_right_edit_selector);

        mLytEdit.setVisibility(View.GONE);
        mLytSearch.setVisibility(View.VISIBLE);

        mActivity.enableSlideMenuTouchModeAbove();

        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    /**
     * Collapses per-episode rows to one comic per id. The first row is kept unless a later one has
     * a non-empty htimestamp, which replaces it. Example: A(""), A("t1"), A("t2") gives A("t2");
     * A("t1"), A("") keeps A("t1"). Null input returns null; the output follows HashMap order,
     * which refreshList then sorts.
     */
    private List<MyComic> queryDoneComics(List<MyComic> comics) {
        if (comics != null) {
            HashMap<String, MyComic> comicsById = new HashMap<>();
            for (MyComic comic : comics) {
                if (!comicsById.containsKey(comic.id)) {
                    comicsById.put(comic.id, comic);
                } else {
                    if (!TextUtils.isEmpty(comic.htimestamp)) {
                        comicsById.put(comic.id, comic);
                    }
                }
            }

            List<MyComic> ret = new ArrayList<>();
            Iterator<Map.Entry<String, MyComic>> it = comicsById.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MyComic> entry = it.next();
                ret.add(entry.getValue());
            }
            return ret;
        }
        return null;
    }

    /**
     * A plain ArrayAdapter, so each suggestion row shows the MyComic's toString in the
     * item_search_list layout.
     */
    private class AssociateAdapter extends ArrayAdapter<MyComic> {
        public AssociateAdapter(Context context, int textViewResourceId, List<MyComic> objects) {
            super(context, textViewResourceId, objects);
        }
    }

    /**
     * Edit mode is closed before search mode; true tells the caller the back press was used here.
     */
    @Override
    public boolean onBackPressed() {
        if (isEditMode) {
            quitEditMode();
            return true;
        } else if (isSearchMode) {
            quitSearchMode();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text removes the clear icon and empties the suggestions without starting a filter
        // task.
        if (TextUtils.isEmpty(s)) {
            mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mAssociateComics.clear();
            mAssociateAdapter.notifyDataSetChanged();
        } else {
            mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, mIconSearchClear, null);
            // Every non-empty change starts a new filter task, and each one posts its own result
            // to mHandler.
            new FilterBooksTask(s.toString()).execute();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Holds the row's child views; the fields are filled in onCreateViewHolder, not in the
     * constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CustomNetworkImageView imgComicCover;
        private ImageView imgReadFlag;
        private TextView lblComicName;
        private TextView lblComicAuthor;
        private ImageView imgSourceType;
        private ImageView imgMore;
        private CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds MyComic rows from the list shared with the fragment and forwards row clicks and long
     * presses to AdapterView-style listeners set by the fragment.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {
        private AdapterView.OnItemClickListener mOnItemClickLitener;
        private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

        public void setOnItemClickLitener(AdapterView.OnItemClickListener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener mOnItemLongClickListener) {
            this.mOnItemLongClickListener = mOnItemLongClickListener;
        }

        private LayoutInflater mInflater;
        private List<MyComic> mDatas;


        public RecyclerAdapter(Context context, List<MyComic> mComics) {
            mInflater = LayoutInflater.from(context);
            mDatas = mComics;
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        /**
         * Returns null for an out-of-range position instead of throwing; both fragment click
         * handlers check for null.
         */
        public MyComic getItem(int location) {
            if (mDatas == null || location >= mDatas.size() || location < 0) {
                return null;
            } else {
                return mDatas.get(location);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_mycomic_frag_new, viewGroup, false);
            ViewHolder holder = new ViewHolder(view);
            holder.imgComicCover = (CustomNetworkImageView) view.findViewById(R.id.img_comic_cover);
            holder.imgReadFlag = (ImageView) view.findViewById(R.id.img_red_flag);
            holder.lblComicName = (TextView) view.findViewById(R.id.lbl_comic_name);
            holder.lblComicAuthor = (TextView) view.findViewById(R.id.lbl_comic_author);
            holder.imgSourceType = (ImageView) view.findViewById(R.id.img_source_type);
            holder.imgMore = (ImageView) view.findViewById(R.id.img_more);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int i) {
            MyComic item = getItem(i);
            // The old cover drawable's callback is detached before the row gets a new bitmap, so
            // the drawable stops holding a reference to the recycled view.
            Drawable bitmapDrawable = holder.imgComicCover.getDrawable();
            if (bitmapDrawable != null) {
                bitmapDrawable.setCallback(null);
            }

            // The cover is decoded from the local file with a 200 by 200 bound on every bind.
            holder.imgComicCover.setLocalImageBitmap(FileUtil.decodeFileToBitmap(item.coverPath, 200, 200));
            // The flag shows for comics with an empty htimestamp.
            holder.imgReadFlag.setVisibility(TextUtils.isEmpty(item.htimestamp) ? View.VISIBLE : View.GONE);
            holder.lblComicName.setText(item.toString());
            holder.lblComicAuthor.setText(item.author);

            if (item.sourceType == SourceType.UPLOAD) {
                holder.imgSourceType.setImageResource(R.drawable.history_record_type_local);
            } else {
                holder.imgSourceType.setImageResource(R.drawable.history_record_type_online);
            }

            // The comic id is stored as the tag so the listener reads the id of the row's current
            // comic, not one captured at bind time.
            holder.checkBox.setTag(item.id);
            // The listener is attached before setChecked below, so a change of checked state made
            // while binding also writes to mSelcetedComicIds and calls refreshButtons.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSelcetedComicIds.put((String) buttonView.getTag(), isChecked);
                    refreshButtons();
                }
            });

            // In edit mode the checkbox shows the stored selection; a missing entry shows
            // unticked.
            if (isEditMode) {
                Boolean isSelceted = mSelcetedComicIds.get(item.id);
                holder.checkBox.setChecked(isSelceted != null && isSelceted);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.imgMore.setVisibility(View.INVISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.imgMore.setVisibility(View.VISIBLE);
            }

            //如果设置了回调，则设置点击事件
            if (mOnItemClickLitener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position i is captured when the row is bound, and parent is passed as
                        // null; getItemId returns the RecyclerView default because stable ids are
                        // not set up.
                        mOnItemClickLitener.onItemClick(null, holder.itemView, i, getItemId(i));
                    }
                });
            }

            //如果设置了回调，则设置长按事件
            if (mOnItemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The listener's return value is passed back, so a consumed long press
                        // (true) does not also fire the row's click.
                        return mOnItemLongClickListener.onItemLongClick(null, holder.itemView, i, getItemId(i));
                    }
                });
            }
        }
    }


}
