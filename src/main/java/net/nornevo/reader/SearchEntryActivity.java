/*
 * Shows a category list fetched from the server, plus a search box whose focus opens an overlay of
 * suggestions. While the box is empty the overlay lists locally stored search history. While it
 * has text, each edit requests autocomplete terms, and a reply replaces the list only if the text
 * still matches. The text watcher, the history tasks and the network callbacks share the
 * dataFromNet flag and the mAssociateKeyList backing list. Starting a search stores the keyword in
 * history and opens SearchResultActivity, and leaving search mode hides the overlay, clears the
 * text and drops focus.
 */
package net.nornevo.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.api.VolleyApi.OnResponseListener;
import net.nornevo.reader.db.TableSearchHistory;
import net.nornevo.reader.model.SearchHistory;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.InputMethodUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索首页
 */
public class SearchEntryActivity extends BaseActivity {

	/**
	 * Overlay that holds the suggestion list and its clear-history footer; enterSearchMode and
	 * quitSearchMode toggle it together with the shade view.
	 */
	private LinearLayout mAssociateLayout;
	/**
	 * Backing list of mAssociateAdapter; every writer clears or fills it and then calls
	 * notifyDataSetChanged so the list view follows.
	 */
	private ArrayList<String> mAssociateKeyList = new ArrayList<String>();
	private ArrayAdapter<String> mAssociateAdapter;
	private View mListShadow;
	/**
	 * True while the search field holds text; the autocomplete callback reads it so a reply
	 * arriving after the field was emptied is dropped.
	 */
	private boolean dataFromNet = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_entry);
		// Must run before getComicClassify, which shows mProgress at once and whose callbacks use
		// mListView and mTipView.
		initWidgets();

		getComicClassify();
		needSwipeFinish();
	}

	private ListView mListView;
	private ProgressBarItem mProgress;
	private AutoCompleteTextView mEditSearch;
	private TextView mBtnSearch;
	private PageTipView mTipView;
	private Drawable mIconSearchClear;
	private TextView mAssociateListFooter;
	private ListView mAssociateListView;

	private void initWidgets() {
		mListView = (ListView) findViewById(R.id.cat_list);
		mListView.setOnItemClickListener(listItemClickListener);

		mAssociateLayout = (LinearLayout) findViewById(R.id.lay_associate_list);
		mAssociateListView = (ListView) findViewById(R.id.associate_search_list);
		mAssociateListView.setOnItemClickListener(listItemClickListener);
		mAssociateAdapter = new ArrayAdapter<String>(this,
				R.layout.item_search_list, mAssociateKeyList);
		mAssociateListView.setAdapter(mAssociateAdapter);

		mAssociateListFooter = (TextView) findViewById(R.id.associate_list_footer);
		// Wipes the whole history table; the list empties only if the delete task reports success.
		mAssociateListFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DeleteSearchHistory().execute();
			}
		});

		mListShadow = findViewById(R.id.search_list_shadow_view);
		// Tapping the shade behind the overlay leaves search mode.
		mListShadow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quitSearchMode();
			}
		});

		mProgress = (ProgressBarItem) findViewById(R.id.progress_loading);
		mBtnSearch = (TextView) findViewById(R.id.btn_start_search);
		mBtnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodUtils.hide(SearchEntryActivity.this);
				// startSearchPage must read the field before quitSearchMode clears it; in the
				// other order the keyword would be empty and only the empty-search toast would
				// show.
				startSearchPage();
				quitSearchMode();
			}
		});
		mEditSearch = (AutoCompleteTextView) findViewById(R.id.edit_search);
		mEditSearch.setThreshold(1);
		mEditSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard's search action hides the keyboard and searches, but unlike the
				// button it does not leave search mode, so the text and overlay stay.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					startSearchPage();
					handled = true;
				}
				return handled;
			}
		});
		mEditSearch.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key press starts a search, not its release.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					startSearchPage();
					handled = true;
				}
				return handled;
			}
		});
		mEditSearch.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the overlay and loads history; losing focus changes nothing
				// here.
				if (hasFocus) {
					enterSearchMode();

					// 初始化本地搜索历史列表列表
					new FetchLocalSearchHistory().execute();
				}

			}
		});
		// Set as the field's right-hand drawable only while it has text; the touch listener treats
		// taps on that side as a clear.
		mIconSearchClear = getResources().getDrawable(R.drawable.icon_del);

		mEditSearch.addTextChangedListener(tbxSearch_TextChanged);
		mEditSearch.setOnTouchListener(txtSearch_OnTouch);
		mTipView = (PageTipView) findViewById(R.id.page_tip_view);
		// The retry button hides the tip and requests the categories again.
		mTipView.setBtnOnClickListener(R.string.click_refresh,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mTipView.setVisibility(View.GONE);
						getComicClassify();
					}
				});
	}

	/**
	 * Trims the field, e.g. "  abc  " becomes "abc", which is saved to history and searched; the
	 * analytics event is logged even when the keyword is empty, and an empty keyword only shows a
	 * toast.
	 */
	private void startSearchPage() {
		String keyword = mEditSearch.getText().toString().trim();

		MobclickAgent.onEvent(getApplicationContext(), "pushSearch", keyword);

		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(this, R.string.search_content_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			new InsertSearchHistory(keyword).execute();
			SearchResultActivity.open(this, keyword, SearchResultActivity.MODE_SEARCH);
		}
	}

	/**
	 * Requests the category list from host/version/index/cat/list plus the request tail; the
	 * progress bar stays until either callback runs.
	 */
	private void getComicClassify() {
		startShowProgress();

		StringBuffer strUrl = new StringBuffer("https://");
		strUrl.append(HttpUtils.getHostName()).append("/")
				.append(HttpUtils.getVersionID()).append("/index/cat/list")
				.append(HttpUtils.getReqTail());

		VolleyApi.getStringRequest(strUrl.toString(),
				new OnResponseListener() {

					@Override
					public void onResponse(String response) {
						stopShowProgress();
						// A null reply just hides progress and keeps the current list. Each
						// element needs string "name" and "count" keys, and one bad element throws
						// JSONException, which drops the whole reply so no partial list is shown.
						if (response != null) {
							List<NornevoCat> catList = new ArrayList<NornevoCat>();
							try {
								JSONArray jsonArray = new JSONArray(response);
								JSONObject o;
								NornevoCat cc;
								for (int i = 0; i < jsonArray.length(); i++) {
									o = jsonArray.getJSONObject(i);

									cc = new NornevoCat();
									cc.name = HttpUtils.decodeUnicode(o
											.getString("name"));
									cc.count = HttpUtils.decodeUnicode(o
											.getString("count"));
									catList.add(cc);
								}

								if (catList == null) {
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}

							// With a reply of three categories A, B, C, only B and C are listed;
							// an empty array skips the removal and sets an empty adapter.
							if (catList.size() > 0) {
								// do not add first catalog.
								catList.remove(0);
							}
							mListView.setAdapter(new CatListAdapter(
									getApplicationContext(), catList));
						}
					}

					@Override
					public void onError(String error) {
						stopShowProgress();

						mTipView.setVisibility(View.VISIBLE);
						mTipView.setText(R.string.prompt_connect_fail);

					}
				});
	}

	private void stopShowProgress() {
		mProgress.setVisibility(View.GONE);
	}

	private void startShowProgress() {
		mProgress.setVisibility(View.VISIBLE);
	}

	class NornevoCat {
		public String name;
		public String count;
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// dataFromNet goes false before history loads, so any autocomplete reply still in
			// flight is discarded when it arrives.
			if (TextUtils.isEmpty(s)) {
				dataFromNet = false;
				mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);

				new FetchLocalSearchHistory().execute();
			} else {
				dataFromNet = true;
				mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
						mIconSearchClear, null);
				// Reads and trims the field rather than using s, so text of only spaces gives an
				// empty keyword and a toast on each such keystroke.
				String keyword = mEditSearch.getText().toString().trim();

				if (!TextUtils.isEmpty(keyword)) {
					getAssociateKey(keyword);

				} else {
					Toast.makeText(SearchEntryActivity.this,
							"搜索的关键字为空", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * key is the trimmed field text and is compared with the field again when the reply arrives.
	 * URL encoding in UTF-8 keeps spaces and non-ASCII text valid in the query, e.g. "a b" is sent
	 * as "a+b".
	 */
	private void getAssociateKey(final String key) {
		String encodeKey = null;
		try {
			encodeKey = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		StringBuffer strUrl = new StringBuffer("https://");
		strUrl.append(HttpUtils.getHostName()).append("/")
				.append(HttpUtils.getVersionID()).append("/search/")
				.append("autocomplete").append("/?keyphrase=")
				.append(encodeKey).append("&format=json");

		VolleyApi.getStringRequest(strUrl.toString(),
						new OnResponseListener() {

							@Override
							public void onResponse(String response) {
								// An empty reply shows the not-found toast and leaves the current
								// suggestions as they are.
								if (TextUtils.isEmpty(response)) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.no_find_key),
											Toast.LENGTH_SHORT).show();
								} else {
									ArrayList<String> keyList = new ArrayList<String>();
									try {
										JSONArray array = new JSONArray(
												response);
										int length = array.length();
										// Each element must be an object with a "term" string; any
										// element without it makes the whole reply fail with the
										// not-found toast.
										for (int i = 0; i < length; i++) {
											String content = HttpUtils
													.decodeUnicode(array
															.getJSONObject(i)
															.getString("term"));
											keyList.add(content);
										}
									} catch (JSONException e) {
										e.printStackTrace();

										Toast.makeText(getApplicationContext(),
												getString(R.string.no_find_key),
												Toast.LENGTH_SHORT).show();
										return;
									}

									// Drops the reply when the field was emptied or changed after
									// the request went out. Otherwise late autocomplete terms would
									// overwrite the local history list that the empty-text branch
									// has just loaded, or the terms of the current text.
									if (dataFromNet && key.equals(mEditSearch.getText().toString().trim())) {
										// 首先隐藏‘清除搜索历史’按钮
										mAssociateListFooter
												.setVisibility(View.GONE);

										mAssociateKeyList.clear();
										mAssociateAdapter
												.notifyDataSetChanged();
										mAssociateKeyList.addAll(keyList);
										mAssociateAdapter
												.notifyDataSetChanged();
									}
								}
							}

							@Override
							public void onError(String error) {
								// A failed autocomplete request shows the same connect-fail tip as
								// a failed category load.
								stopShowProgress();

								mTipView.setVisibility(View.VISIBLE);
								mTipView.setText(R.string.prompt_connect_fail);

							}
						});
	}

	/**
	 * Resource id 0 is passed because getView inflates its own row layout and never uses the
	 * default one.
	 */
	public class CatListAdapter extends ArrayAdapter<NornevoCat> {

		public CatListAdapter(Context context, List<NornevoCat> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated only when no recycled view is given; the ViewHolder stored as the
			// tag saves repeated findViewById calls on reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_search_entry_cat_list, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) convertView
						.findViewById(R.id.name);
				holder.txtCount = (TextView) convertView
						.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NornevoCat item = getItem(position);
			holder.txtName.setText(item.name);
			holder.txtCount.setText(item.count);
			return convertView;
		}

		class ViewHolder {
			TextView txtName;
			TextView txtCount;
		}
	}

	private OnTouchListener txtSearch_OnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean returnValue = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				// Only the finger's release counts, and only when it lands in the rightmost 68
				// pixels of the field, the side where the clear icon is drawn.
				if (curX > v.getWidth() - 68) {
					// 清空EditText的内容
					if (!TextUtils.isEmpty(mEditSearch.getText())) {
						// Clearing fires the text watcher's empty branch, which turns dataFromNet
						// off and removes the clear icon.
						mEditSearch.setText("");

						enterSearchMode();

						// 初始化本地搜索历史列表列表
						new FetchLocalSearchHistory().execute();
						// The release is consumed only when something was cleared; otherwise the
						// field handles it as a normal touch.
						returnValue = true;
					}
				}
				break;
			}
			return returnValue;
		}
	};

	/**
	 * Reads the stored history off the main thread and shows it in the overlay. onPostExecute
	 * always empties the list first, so a null or empty result leaves it blank; the footer is
	 * shown only when entries exist.
	 */
	private class FetchLocalSearchHistory extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {

			return TableSearchHistory
					.querySearchHistory(SearchEntryActivity.this);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			mAssociateKeyList.clear();
			mAssociateAdapter.notifyDataSetChanged();
			if (result != null && result.size() > 0) {
				mAssociateListFooter.setVisibility(View.VISIBLE);
				mAssociateKeyList.addAll(result);
				mAssociateAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Shared by the category list and the suggestion list, and told apart by item type. A
	 * NornevoCat opens results in MODE_CATEGORIES with its name. A String is searched as a
	 * keyword in MODE_SEARCH.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the item from the adapter of whichever list was tapped, so one listener serves
			// both lists.
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				if (obj instanceof NornevoCat) {
					NornevoCat listItem = (NornevoCat) obj;

					MobclickAgent.onEvent(getApplicationContext(),
							"enterRanklist", listItem.name);

					SearchResultActivity.open(SearchEntryActivity.this,
							listItem.name, SearchResultActivity.MODE_CATEGORIES);
				} else {
					String listItem = (String) obj;
					// The first call runs the watcher's empty branch and the second its non-empty
					// branch, leaving the chosen term in the field where startSearchPage reads it.
					mEditSearch.setText("");
					mEditSearch.setText(listItem);
					mAssociateLayout.setVisibility(View.GONE);

					new InsertSearchHistory(listItem).execute();
					startSearchPage();
				}
				// Runs for both kinds of item, closing the overlay and clearing the field after
				// the result page is opened.
				quitSearchMode();
			}
		}

	};

	/**
	 * Saves one keyword with the current time on a background thread; an empty or null keyword
	 * writes nothing.
	 */
	private class InsertSearchHistory extends AsyncTask<Void, Void, Void> {
		private String searchName;

		public InsertSearchHistory(String name) {
			searchName = name;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!TextUtils.isEmpty(searchName)) {
				SearchHistory history = new SearchHistory();
				history.mSearchName = searchName;
				history.mTimeStamp = ComicUtil.getCurrentTime();

				TableSearchHistory.insert(SearchEntryActivity.this, history);
			}
			return null;
		}
	};

	// 清除所有的搜索历史信息
	private class DeleteSearchHistory extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return TableSearchHistory.delSearchHistory(SearchEntryActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a true result empties the list and hides the footer; false leaves the overlay
			// as it was.
			if (result) {
				mAssociateListFooter.setVisibility(View.GONE);
				mAssociateKeyList.clear();
				mAssociateAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the shade and the suggestion overlay; the list contents are loaded separately by the
	 * callers.
	 */
	private void enterSearchMode() {
		mListShadow.setVisibility(View.VISIBLE);
		mAssociateLayout.setVisibility(View.VISIBLE);
	}

	private void quitSearchMode() {
		mListShadow.setVisibility(View.GONE);
		mAssociateLayout.setVisibility(View.GONE);
		// Clearing the text fires the watcher's empty branch, so history is reloaded into the now
		// hidden overlay.
		mEditSearch.setText("");
		mEditSearch.clearFocus();
		InputMethodUtils.hide(SearchEntryActivity.this);
	}

	public static final String GET_MODE = "mode";
	public static final String FILTER_STRING = "filter";
	public static final String CAT_STRING = "cat";
}
