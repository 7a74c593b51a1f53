/*
 * Lets the user search comics stored on the device, both downloaded and uploaded ones, and open
 * one in the reader. At start the list shows up to ten recent items from get10DoneOrUploadComics,
 * with the mask image visible. A submitted query runs FilterBooksTask off the main thread, which
 * posts its matches to mHandler; the handler refills the shared mLocalListItems that backs the
 * adapter and hides the mask. Tapping the clear icon restores the recent list and the mask. Taps
 * on rows open Reader only while the mask is hidden, and Reader result codes 1 to 3 come back
 * through the handler as toasts.
 */
package net.nornevo.reader.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResBook;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

public class MyComicSearchActivity extends BaseActivity {
    
    /**
     * Runtime class name, prefixed to each cover path to form this screen's keys in the app-wide
     * bitmap cache.
     */
    private final String TAG = this.getClass().getName();
    
    /**
     * Request code used when starting Reader; onActivityResult reacts only to results carrying
     * this code.
     */
    private static final int REQUEST_CODE_SHOW = 0;
    /**
     * Kept apart from 1, 2 and 3, which the handler receives as Reader result codes passed through
     * unchanged.
     */
    private static final int MSG_REFRESH_LIST = 4;                      //刷新List
    /*---------组件--------------*/
    private AutoCompleteTextView mEditSearch;
    private Drawable mIconSearchClear;//清除
    private ListView mListView;
    private ImageView ivMask;
    private MyComicSearchAdapter mListAdapter;
    /**
     * The adapter wraps this exact list object, so every refresh clears and refills it in place
     * and then notifies the adapter, instead of assigning a new list.
     */
    private List<LocalEpisode> mLocalListItems = new ArrayList<LocalEpisode>();
    
    /*---------------监听器----------*/
    private TextWatcher mTextChangedListener = new TextWatcher() {
        // Records whether the clear icon was last removed, so the drawable changes only when the
        // text switches between empty and non-empty. For example, typing "a" shows the icon once,
        // typing "b" leaves it alone, and deleting both characters removes it.
        private boolean isnull = true;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(TextUtils.isEmpty(s)){
                if (isnull == false) {
                    mEditSearch.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, null, null);
                    isnull = true;
                }
            } else {
                if (isnull) {
                    mEditSearch
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null, null, mIconSearchClear, null);
                    isnull = false;
                }
            }
        }
    };
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
            case MotionEvent.ACTION_UP:
                // The rightmost 68 pixels of the field count as the clear icon's hit area; on a
                // 500 px wide field, a release at x > 432 with text present clears it.
                int curX = (int) event.getX();
                //点击位置在右侧清除图标区域时,执行清除
                if(curX > v.getWidth() - 68 && !TextUtils.isEmpty(mEditSearch.getText())){
                    mEditSearch.setText("");
                    // The event is consumed below, so the view's own handler is called by hand,
                    // with input disabled around it so that this call does not bring up the soft
                    // keyboard.
                    int cacheInputType = mEditSearch.getInputType();    // backup the input type
                    mEditSearch.setInputType(InputType.TYPE_NULL);      // disable soft input
                    mEditSearch.onTouchEvent(event);                    // call native handler
                    mEditSearch.setInputType(cacheInputType);           // restore input type
                    
                    // A hidden mask means search results are on screen, so the recent list is
                    // reloaded and the mask shown again; if the mask is already visible, the list
                    // already holds the recent items and is left as it is.
                    if(View.GONE == ivMask.getVisibility()){
                        List<LocalEpisode> list = get10DoneOrUploadComics();
                        
                        mLocalListItems.clear();
                        if (list != null) {
                            mLocalListItems.addAll(list);
                        }
                        mListAdapter.notifyDataSetChanged();
                        ivMask.setVisibility(View.VISIBLE);
                    }
                    // Returning true keeps the default touch handling from running the same event
                    // a second time.
                    return true;
                }
                break;
            }
            return false;
        }
    };
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            
            // While the mask is visible, the recent list is not tappable; only search results open
            // the reader.
            if(View.VISIBLE == ivMask.getVisibility()){
                return;
            }
            
            Adapter adapter = list.getAdapter();
            final LocalEpisode item = (LocalEpisode) adapter.getItem(pos);
            
            if(item != null ){
                
                MobclickAgent.onEvent(getApplicationContext(), "enterComicFromLocal");
                
                Intent intent = new Intent(MyComicSearchActivity.this, Reader.class);
                Episode episode = new Episode();
                
                // For downloads, item.id is an episode id. The page is restored only from history
                // that has a real page (not -1) for this same episode, and the comic id then comes
                // from that history. Otherwise the comic id is looked up through the episode's
                // resource id and the page keeps its default.
                if (SourceType.DOWN == item.sourceType) {
                    episode.id = item.id; // 此ID为EpisodeId
                    episode.resId = TableResEpisode.getResIdByEpid(MyComicSearchActivity.this, episode.id);
                    HistoryComic hri = TableHistoryBook.queryNewestByEpisodeId(MyComicSearchActivity.this, episode.id);
                    if (null != hri && hri.pageIndex != -1 && hri.episodeId == item.id) {
                        episode.pageIndex = hri.pageIndex;
                        episode.comicId = hri.id;   // HistoryComic.id == Comic.id
                    } else {
                        episode.comicId = TableResBook.queryComicIdByResId(MyComicSearchActivity.this, episode.resId);
                    }
                    episode.name = item.name;
                    
                } else if (SourceType.UPLOAD == item.sourceType) {
                    // For uploads, only the page index is taken from the newest history of the
                    // comic; without a comic id the episode starts at its default page.
                    if (!TextUtils.isEmpty(item.comicId)) {
                        HistoryComic hri = TableHistoryBook.queryNewestByComicId(MyComicSearchActivity.this, item.comicId);
                        if (null != hri) {
                            episode.pageIndex = hri.pageIndex;
                        }
                    }
                }
                
                // The file path is set for both source types; Reader receives the whole Episode
                // under the key "episode".
                episode.path = item.path;
                intent.putExtra("episode", episode);
                MyComicSearchActivity.this.startActivityForResult(intent, REQUEST_CODE_SHOW);
            }
         }
    };
    
    
    /*------------Handler---------*/
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
            case MyComicSearchActivity.MSG_REFRESH_LIST:
                // The list comes from FilterBooksTask and is copied into the shared list on the
                // main thread. When nothing matches, the list is left empty, a toast is shown, and
                // the mask keeps its current visibility.
                List<LocalEpisode> list = (List<LocalEpisode>) msg.obj;
                mLocalListItems.clear();
                if (list != null) {
                    mLocalListItems.addAll(list);
                }
                mListAdapter.notifyDataSetChanged();
                if(mListView.getAdapter().getCount() <= 0){
                    showLongToast(R.string.prompt_no_match_comic);
                }else{
                    ivMask.setVisibility(View.GONE);
                }
                break;
                
            // Codes 1 to 3 reach here from onActivityResult, each mapped to its own error toast.
            case 1: showLongToast(R.string.parse_failed); break;
            case 2: showLongToast(R.string.no_pic_in_folder); break;
            case 3: showLongToast(R.string.no_pic_in_pack); break;
            }
            super.handleMessage(msg);
        }
    };
    
    /*------------生命周期---------*/
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_comic);
            
        initWidgets();
        needSwipeFinish();
    }
    
    /****
     * initialize all the widgets of activity
     */
    private void initWidgets(){
        
        /*
         * searchview
         */
        this.mEditSearch = (AutoCompleteTextView)findViewById(R.id.edit_search);
        mEditSearch.setThreshold(1);//1个字符就开始预览
        // The IME search action and an Enter key release both hide the keyboard first and then run
        // the same search.
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
                    // 先隐藏键盘
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    startSearch();
                    return true; 
                }
                return false;
            }
        });
        
        mEditSearch.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // 先隐藏键盘
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        
        // The search button does the same as the keyboard actions, hiding the keyboard from the
        // view that currently has focus.
        this.findViewById(R.id.btn_start_search).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(MyComicSearchActivity.this.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
                
                startSearch();
            }
        });
        
        ivMask = (ImageView)findViewById(R.id.local_down_mask);
        
        /* 清除 */
        this.mIconSearchClear = this.getResources().getDrawable(R.drawable.icon_del);
        this.mEditSearch.addTextChangedListener(mTextChangedListener);
        this.mEditSearch.setOnTouchListener(mOnTouchListener);
        /* 
         * listview
         */
        this.mListView = (ListView)findViewById(R.id.local_down_listview);
        this.mListView.setOnItemClickListener(listItemClickListener);

        // The initial recent list is loaded on the main thread before the adapter exists, and the
        // adapter is then built on the same shared list.
        List<LocalEpisode> list = get10DoneOrUploadComics();

        if (list != null) {
            mLocalListItems.addAll(list);
        }

        mListAdapter = new MyComicSearchAdapter(MyComicSearchActivity.this, mLocalListItems);
        mListView.setAdapter(mListAdapter);  
    }
    
    /****
     * start search task
     */
    private void startSearch(){

        MobclickAgent.onEvent(getApplicationContext(), "searchFromLocal");
        
        // getText() returns never null.
        final String searchKey = this.mEditSearch.getText().toString();
        // An empty query does nothing, so the list on screen stays unchanged.
        if(!TextUtils.isEmpty(searchKey)){
            // Each search starts its own task, and each result replaces the list when its message
            // arrives, so with overlapping searches the last one to finish wins.
            FilterBooksTask filterTask = new FilterBooksTask(searchKey);
            filterTask.execute();
        }
    }
    
    /****
     * query up to 10 comics with done download tasks,
     * filling the rest with uploaded comics, newest first
     */
    private List<LocalEpisode> get10DoneOrUploadComics(){

        /*
         * 1.首先查下载表
         */
        List<String> downComicIds = TableTaskDownload.queryComicIdsHasDoneTask(this);
        
        // Three cases. If there are no comics with done downloads, up to 10 uploads are used. With
        // fewer than 10 such comics, say 3, the downloads are fetched with limit 10 and up to 10 -
        // 3 = 7 uploads are appended. With 10 or more, only downloads are used.
        List<LocalEpisode> items = null;
        if(null != downComicIds && 0 != downComicIds.size()) {
            int taskCount = downComicIds.size();
            if(taskCount < 10){
                //从下载列表获取下载数据
                items = TableMetaComic.getDownTasks(this, downComicIds, 10);
                //从本地获取剩余数据
                List<LocalEpisode> items2 = TableMetaComic.queryLimitedUploadComics(this, 10 - taskCount);
                if(null != items2) items.addAll(items2);
                
            }else {
                items = TableMetaComic.getDownTasks(this, downComicIds, 10);
            }
        }else {
            items = TableMetaComic.queryLimitedUploadComics(this, 10);
        }
        
        // 排序
        if (null != items) {
            // Orders by the natural order of timestamp; if either timestamp is empty the pair
            // compares equal, and the stable sort keeps their relative order.
            Comparator<LocalEpisode> comp = new Comparator<LocalEpisode>() {
  
                @Override
                public int compare(LocalEpisode a1, LocalEpisode a2) {
                    if (!ComicUtil.isEmpty(a1.timestamp) && !ComicUtil.isEmpty(a2.timestamp))
                        return a1.timestamp.compareTo(a2.timestamp);
                    else
                        return 0;
                }  
          
            };
            Collections.sort(items, comp);
            
            // The ascending sort is reversed so that the greatest timestamp comes first.
            Collections.reverse(items);
        }
        
        return items;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result codes 1 to 3 are forwarded for a toast; any other code from Reader is
        // ignored.
        if (REQUEST_CODE_SHOW == requestCode) {
            //阅读器返回错误码时提示
            switch(resultCode) {
            case 1:
            case 2:
            case 3:
                mHandler.sendEmptyMessage(resultCode);
                break;
            }
        }
    }
    
    /*---------------incloud class---------*/
    private class FilterBooksTask extends AsyncTask<Void, Void, Void>{
        /**
         * The raw search text, passed unchanged to both table searches.
         */
        String mFilter;
    FilterBooksTask(String filter){
        mFilter = filter;
    }
    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a background thread. Matching uploads come first and matching downloads are
        // appended after them, and the result is never null: an empty list is used when both
        // searches return null.
        List<LocalEpisode> uploadComics = TableMetaComic.searchUploadComics(MyComicSearchActivity.this, mFilter);
        List<LocalEpisode> downList = TableTaskDownload.searchDownComics(MyComicSearchActivity.this, mFilter);
        List<LocalEpisode> items = null;
        if(null == uploadComics){
            if(null == downList)
                items = new ArrayList<LocalEpisode>();
            else 
                items = downList;
        }else{
            if(null == downList)
                items = uploadComics;
            else{
                items = uploadComics;
                items.addAll(downList);
                }
        }

        // Posted to the handler rather than applied here, because the shared list and the adapter
        // must only be changed on the main thread.
        mHandler.obtainMessage(MSG_REFRESH_LIST, items).sendToTarget();
        return null;
    }
    }
    
    /*-------------列表适配器-----------*/
    public class MyComicSearchAdapter extends ArrayAdapter<LocalEpisode>{
        /**
         * Cover sizes of 70 by 90 dp, converted to pixels and passed to the decoder so covers are
         * decoded at list size.
         */
        private int mCoverWidth;
        private int mCoverHeight;
        /**
         * Holds only the keys this adapter put into the shared cache, so removeAllCache evicts
         * this screen's covers and nothing else.
         */
        private List<String> mCacheKeys = new ArrayList<String>(); // 记录内存中缓存的Cover bitmap的key

        public MyComicSearchAdapter(Context context, List<LocalEpisode> items) {
            super(context, 0, items);
            mCoverWidth = ComicUtil.dip2px(context, 70f);
            mCoverHeight = ComicUtil.dip2px(context, 90f);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View listItemView = null;
            ViewHolder holder = null;
            
            // Standard row recycling: a reused row carries its ViewHolder as its tag, and a new
            // row is inflated and tagged once.
            if (convertView != null) {
                listItemView = convertView;
                holder = (ViewHolder) listItemView.getTag();
            } else {
                listItemView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_my_comic_search, null);
                holder = new ViewHolder();
                holder.mCover = (ImageView) listItemView.findViewById(R.id.img_comic_cover);
                holder.mName = (TextView) listItemView.findViewById(R.id.lbl_comic_name);
                holder.mFlag = (ImageView) listItemView.findViewById(R.id.img_source_type);
                listItemView.setTag(holder);
            }
            
            // 书名
            final LocalEpisode item = getItem(position);

            // Strips one four-character archive suffix; for example, "Sample.cbz" is shown as
            // "Sample". The match is case-sensitive, so ".ZIP" is kept.
            String name = item.name;
            if (!ComicUtil.isEmpty(name)) {
                if (name.endsWith(".zip")) {
                    name = name.substring(0, name.length() - 4);
                } else if (name.endsWith(".rar")) {
                    name = name.substring(0, name.length() - 4);
                } else if (name.endsWith(".cbr")) {
                    name = name.substring(0, name.length() - 4);
                } else if (name.endsWith(".cbz")) {
                    name = name.substring(0, name.length() - 4);
                }
                holder.mName.setText(name);
            }

            // 下载 or 本地
            if (SourceType.DOWN == item.sourceType) {
                holder.mFlag.setImageResource(R.drawable.history_record_type_online);
            } else {
                holder.mFlag.setImageResource(R.drawable.history_record_type_local);
            }
            
            // 封面
            Bitmap bitmap = ComicKongApp.getApp().getBitmapCache().getBitmap(TAG + item.coverPath);
            if (bitmap == null) {
                bitmap = FileUtil.decodeFileToBitmap(item.coverPath, mCoverWidth, mCoverHeight);
                if(null != bitmap) {
                    ComicKongApp.getApp().getBitmapCache().putBitmap(TAG + item.coverPath, bitmap);
                    mCacheKeys.add(TAG + item.coverPath);
                }
            } 
            if (bitmap != null) {
                holder.mCover.setImageBitmap(bitmap);
            } else {
                holder.mCover.setImageDrawable(null);
            }
            
            return listItemView;
        }
        
        /** 
         * 清除缓存列表和释放内存
         */
        void removeAllCache() {
            // Evicts every key this adapter recorded, then asks the runtime to run garbage
            // collection so the bitmaps can be freed.
            for (int i = 0; i < mCacheKeys.size(); i++) {
                ComicKongApp.getApp().getBitmapCache()
                    .remove(mCacheKeys.get(i));
            }
            System.gc();
        }
    
        private class ViewHolder {
            private ImageView mCover;
            private TextView mName;
            private ImageView mFlag; // 下载 or 本地    
        }
    }

    /**
     * Covers decoded by this screen are evicted from the app-wide cache when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListAdapter.removeAllCache();
    }
}
