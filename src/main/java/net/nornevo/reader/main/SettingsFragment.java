/*
 * Presents the reader's settings page and writes every change the user makes straight into
 * ComicSettings. Views are found once in onCreateView, and their controls are repainted from the
 * stored settings each time onResumeFragment runs. Click and check-change events are sent by view
 * identity: check boxes save a flag, and each group of mutually exclusive text buttons highlights
 * one choice and saves a mode constant. Dialogs set the history deadline, clear the cache and
 * choose the download folder. The folder choice falls back through up to three paths until one
 * exists or can be created.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;

import java.io.File;

import net.nornevo.reader.R;
import net.nornevo.reader.pwd.PwdLockActivity;
import net.nornevo.reader.settings.AboutUsActivity;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;
import net.nornevo.reader.utils.NetworkManager;
import net.nornevo.reader.utils.StorageUtil;

/**
 * One object handles both click and check-change events for every control, so each handler works
 * out which control fired by comparing the view against the stored fields.
 */
public class SettingsFragment extends MainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = SettingsFragment.class.getName();
	/**
	 * Set in onAttach and used in onResumeFragment to set the title and hide the right button.
	 */
	private MainActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes the host is a MainActivity; any other host throws ClassCastException
		// when the fragment attaches.
		mActivity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		// The views must be bound here, before onResumeFragment runs, because initStatus and the
		// init*Status methods use these fields without null checks.
		initView(view);

		return view;
	}

	/**
	 * View fields filled by initView. They are never cleared, so they keep pointing at the current
	 * layout until the next onCreateView.
	 */
	private RelativeLayout mLayAboutus;
	private RelativeLayout mLaySetPwd;
	private CheckBox mOrderSwitch;
	private TextView mTxtDivideAuto;
	private TextView mTxtDivideForce;
	private TextView mTxtDivideNone;
	/**
	 * Copy of the stored divide mode, read only by initDivideStatus; later clicks save the new
	 * mode but do not update this field.
	 */
	private int mDivideStatus;
	private TextView mSlideDirectionLeft;
	private TextView mSlideDirectionRight;
	/**
	 * Copy of the stored slide direction, used only to paint the two direction buttons on resume.
	 */
	private int mSlideDirectionStatus;
	private CheckBox mShowThumbSwitch;
	private RelativeLayout mLayHistoryDeadline;
	private TextView mLblHistoryDeadline;
	private TextView mBackgroundWhite;
	private TextView mBackgroundBlack;
	private TextView mBackgroundGray;
	/**
	 * Copy of the stored reader background, used only by initBackgroundStatus.
	 */
	private int mBackgroundStatus;
	private CheckBox mBtnAllowCellNetDownload;
	private CheckBox mBtnScreeLock;
	private CheckBox mBtnPromtWhileReading;
	private TextView mLblCacheSize;
	private RelativeLayout mLayCleanCache;
	private RelativeLayout mLayFeedBack;
	private RelativeLayout mLayUserManual;
	private View mLytDownView;
	private View mLytChangeDownView;
	private TextView mLblDownDir;

	/**
	 * Finds each control in the inflated layout and registers this fragment as its listener. Text
	 * buttons and row layouts get click listeners; check boxes get check-change listeners.
	 */
	private void initView(View view) {

		mLayAboutus = (RelativeLayout) view.findViewById(R.id.lay_about_us);
		mLayAboutus.setOnClickListener(this);

		mLaySetPwd = (RelativeLayout) view.findViewById(R.id.lay_setting_pwd);
		mLaySetPwd.setOnClickListener(this);

		mTxtDivideNone = (TextView) view.findViewById(R.id.setting_divide_none);
		mTxtDivideNone.setOnClickListener(this);
		mTxtDivideAuto = (TextView) view.findViewById(R.id.setting_divide_auto);
		mTxtDivideAuto.setOnClickListener(this);
		mTxtDivideForce = (TextView) view.findViewById(R.id.setting_divide_force);
		mTxtDivideForce.setOnClickListener(this);

		mOrderSwitch = (CheckBox) view.findViewById(R.id.setting_left_right_switch);
		// Check listeners are attached before initStatus calls setChecked. A stored value that
		// differs from the box's current state therefore runs onCheckedChanged during resume and
		// writes the same value back.
		mOrderSwitch.setOnCheckedChangeListener(this);

		mSlideDirectionLeft = (TextView) view.findViewById(R.id.setting_slide_direction_left);
		mSlideDirectionLeft.setOnClickListener(this);
		mSlideDirectionRight = (TextView) view.findViewById(R.id.setting_slide_direction_right);
		mSlideDirectionRight.setOnClickListener(this);

		mShowThumbSwitch = (CheckBox) view.findViewById(R.id.check_show_thumb);
		mShowThumbSwitch.setOnCheckedChangeListener(this);

		mBackgroundBlack = (TextView) view.findViewById(R.id.setting_reader_black);
		mBackgroundBlack.setOnClickListener(this);
		mBackgroundGray = (TextView) view.findViewById(R.id.setting_reader_gray);
		mBackgroundGray.setOnClickListener(this);
		mBackgroundWhite = (TextView) view.findViewById(R.id.setting_reader_white);
		mBackgroundWhite.setOnClickListener(this);

		mBtnScreeLock = (CheckBox) view.findViewById(R.id.check_screen_lock);
		mBtnScreeLock.setOnCheckedChangeListener(this);

		mLayHistoryDeadline = (RelativeLayout) view.findViewById(R.id.setting_history_deadline);
		mLayHistoryDeadline.setOnClickListener(this);
		// Label only, with no listener; its text is set by initStatus and by the deadline dialog's
		// confirm callback.
		mLblHistoryDeadline = (TextView) view.findViewById(R.id.lbl_show_deadline);

		mBtnPromtWhileReading = (CheckBox) view.findViewById(R.id.switch_prompt_while_reading);
		mBtnPromtWhileReading.setOnCheckedChangeListener(this);

		mBtnAllowCellNetDownload = (CheckBox) view.findViewById(R.id.switch_allow_cell_network_download);
		mBtnAllowCellNetDownload.setOnCheckedChangeListener(this);

		mLayCleanCache = (RelativeLayout) view.findViewById(R.id.setting_cache_clean);
		mLayCleanCache.setOnClickListener(this);
		mLblCacheSize = (TextView) view.findViewById(R.id.setting_cache_size);

		// The whole download-folder row, which initDownDir hides or shows.
		mLytDownView = view.findViewById(R.id.lyt_down_dir);
		// Only this inner part of the row reacts to taps and opens the storage chooser.
		mLytChangeDownView = view.findViewById(R.id.lyt_change_down_dir);
		mLblDownDir = (TextView) view.findViewById(R.id.lbl_down_dir);
		mLytChangeDownView.setOnClickListener(this);

		mLayFeedBack = (RelativeLayout) view.findViewById(R.id.lay_feedback);
		mLayFeedBack.setOnClickListener(this);

		mLayUserManual = (RelativeLayout) view.findViewById(R.id.lay_user_manual);
		mLayUserManual.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each branch saves the new checked state through the ComicSettings instance for the host
		// activity; a button that matches no branch is ignored.
		if(buttonView == mOrderSwitch){
			ComicSettings.getInstance(getActivity()).setIsLeftNail(isChecked);
		}else if(buttonView == mShowThumbSwitch){
			ComicSettings.getInstance(getActivity()).setNavigationChart(isChecked);
		}else if (buttonView == mBtnPromtWhileReading) {
			ComicSettings.getInstance(getActivity()).setPromtWhileReading(isChecked);
		}else if(buttonView == mBtnAllowCellNetDownload){
			// The setting is saved on every network type, but the broadcast only goes out when
			// NetworkManager reports a mobile connection.
			ComicSettings.getInstance(getActivity()).setAllowCellNetDownload(isChecked);
			//向下载管理通知允许2G/3G下载的状态
			if(NetworkManager.isMobile(getActivity())){
				// The extra carries the new checked state; receivers must use the same action
				// string and the "AllowCellnetDownload" key.
				Intent intent = new Intent("net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED").putExtra("AllowCellnetDownload", isChecked);
				getActivity().sendBroadcast(intent);
			}
		}else if(buttonView == mBtnScreeLock){
			ComicSettings.getInstance(getActivity()).setScreenOrientationLock(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		// For the three exclusive groups (divide, slide direction, background), each branch paints
		// the tapped button with the highlight colour and white text, resets its siblings to the
		// border drawable and dark text, and then saves the matching Consts value. These paint
		// steps repeat those in the init*Status methods and must stay in step with them.
		if(v == mLayAboutus){
			Intent intent = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(intent);
		}else if(v == mLaySetPwd){
			Intent intent = new Intent(getActivity(), PwdLockActivity.class);
			startActivity(intent);
		}else if(v == mTxtDivideNone){
			mTxtDivideNone.setBackgroundColor(0xFF5CACEE);
			mTxtDivideNone.setTextColor(0xFFFFFFFF);
			mTxtDivideAuto.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideAuto.setTextColor(0xFF484848);
			mTxtDivideForce.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideForce.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setDivideMode(Consts.DIVIDE_MODE_NONE);
		}else if(v == mTxtDivideAuto){
			mTxtDivideAuto.setBackgroundColor(0xFF5CACEE);
			mTxtDivideAuto.setTextColor(0xFFFFFFFF);
			mTxtDivideNone.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideNone.setTextColor(0xFF484848);
			mTxtDivideForce.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideForce.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setDivideMode(Consts.DIVIDE_MODE_AUTO);
		}else if(v == mTxtDivideForce){
			mTxtDivideForce.setBackgroundColor(0xFF5CACEE);
			mTxtDivideForce.setTextColor(0xFFFFFFFF);
			mTxtDivideAuto.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideAuto.setTextColor(0xFF484848);
			mTxtDivideNone.setBackgroundResource(R.drawable.layout_border);
			mTxtDivideNone.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setDivideMode(Consts.DIVIDE_MODE_FORCE);
		}else if(v == mSlideDirectionRight){
			mSlideDirectionRight.setBackgroundColor(0xFF5CACEE);
			mSlideDirectionRight.setTextColor(0xFFFFFFFF);
			mSlideDirectionLeft.setBackgroundResource(R.drawable.layout_border);
			mSlideDirectionLeft.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setSlideDirectionMode(Consts.SLIDE_DIRECTION_RIGHT_MODE);
		}else if(v == mSlideDirectionLeft){
			mSlideDirectionLeft.setBackgroundColor(0xFF5CACEE);
			mSlideDirectionLeft.setTextColor(0xFFFFFFFF);
			mSlideDirectionRight.setBackgroundResource(R.drawable.layout_border);
			mSlideDirectionRight.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setSlideDirectionMode(Consts.SLIDE_DIRECTION_LEFT_MODE);
		}else if(v == mBackgroundBlack){
			mBackgroundBlack.setBackgroundColor(0xFF5CACEE);
			mBackgroundBlack.setTextColor(0xFFFFFFFF);
			mBackgroundWhite.setBackgroundResource(R.drawable.layout_border);
			mBackgroundWhite.setTextColor(0xFF484848);
			mBackgroundGray.setBackgroundResource(R.drawable.layout_border);
			mBackgroundGray.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setBackground(Consts.READER_BACKGROUND_BLACK);
		}else if(v == mBackgroundGray){
			mBackgroundGray.setBackgroundColor(0xFF5CACEE);
			mBackgroundGray.setTextColor(0xFFFFFFFF);
			mBackgroundWhite.setBackgroundResource(R.drawable.layout_border);
			mBackgroundWhite.setTextColor(0xFF484848);
			mBackgroundBlack.setBackgroundResource(R.drawable.layout_border);
			mBackgroundBlack.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setBackground(Consts.READER_BACKGROUND_GRAY);
		}else if(v == mBackgroundWhite){
			mBackgroundWhite.setBackgroundColor(0xFF5CACEE);
			mBackgroundWhite.setTextColor(0xFFFFFFFF);
			mBackgroundBlack.setBackgroundResource(R.drawable.layout_border);
			mBackgroundBlack.setTextColor(0xFF484848);
			mBackgroundGray.setBackgroundResource(R.drawable.layout_border);
			mBackgroundGray.setTextColor(0xFF484848);

			ComicSettings.getInstance(getActivity()).setBackground(Consts.READER_BACKGROUND_WHITE);
		}else if(v == mLayHistoryDeadline){

			// The title argument is an empty string. The stored deadline only changes when the
			// user confirms.
			ComicDialog.showInputNumberDialog(getActivity(),"", new ComicDialog.CommInputDialogListener() {
				
				@Override
				public void onConfirmClick(int data) {
					// The label is updated before the setting is saved, both from the same number;
					// for example, confirming 30 formats history_deadline with 30 and then stores
					// 30.
					mLblHistoryDeadline.setText(getString(R.string.history_deadline,data));	
					ComicSettings.getInstance(getActivity()).putHistoryDeadline(data);
				}
				
				@Override
				public void onCancelClick() {
					
				}
			});

		}
		else if(v == mLayCleanCache){
			// Nothing is deleted until the user confirms in this dialog.
			clearCacheDialog();
		}else if(v == mLytChangeDownView){
			showSelectDialog();
		}
		else if(v == mLayUserManual){
			// Opens the manual address from the string resources with a VIEW intent. If no app can
			// handle the URI, ActivityNotFoundException is caught and only its stack trace is
			// printed, so the tap has no visible effect.
			try{
				Intent intent=new Intent("android.intent.action.VIEW");
				Uri content_url = Uri.parse(getResources().getString(R.string.user_manual_address));
				intent.setData(content_url);
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}else if(v == mLayFeedBack){
			// A new feedback agent is created on every tap; sync runs before the feedback screen
			// opens.
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.sync();
			agent.startFeedbackActivity();
		}
	}
	
	
	/**
	 * 清理缓存弹出框
	 */
	private void clearCacheDialog() {
		// Builds a yes/cancel confirmation; only the positive button performs the clearing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.setting_clean_dialog_tip));
		builder.setMessage(getResources().getString(R.string.setting_clean_dialog_content));
		builder.setPositiveButton(getResources().getString(R.string.setting_clean_dialog_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both cache stores are cleared, then the size is read again, so the label shows
				// what is left rather than assuming zero.
				FileUtil.clearCache();
				FileUtil.clearDiskBasedCache();
				
				mLblCacheSize.setText(FileUtil.getCacheSize() + " MB");

			}
		});
		builder.setNegativeButton(getResources().getString(R.string.setting_clean_dialog_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Showing a dialog while the activity is finishing would attach a window to an activity
		// that is going away, so the dialog is skipped in that case.
		if( !getActivity().isFinishing() ){
			builder.create().show();
		}
	}

	/**
	 * Offers two storage roots. Item 0 is the primary external storage and item 1 is the path from
	 * StorageUtil.getSDcardPath; the chosen root then gets a "nornevo" folder that becomes the
	 * download directory.
	 */
	private void showSelectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] pathNames = {"内置存储(默认)", "外置SD卡"};
		builder.setItems(pathNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stays null when item 0 is chosen but the media state is not MEDIA_MOUNTED, which
				// leads to the failure toast below.
				String rootDir = null;
				if(which == 0){
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				}else if(1 == which){
					// When StorageUtil finds no card, an empty or null result also ends in the
					// failure toast.
					rootDir = StorageUtil.getSDcardPath(getActivity());
				}

				if (!TextUtils.isEmpty(rootDir)) {
					// For example, a root of /storage/card gives /storage/card/nornevo as the
					// first candidate.
					String downDir = rootDir + File.separator + "nornevo";
					File downFile = new File(downDir);
					// There are three candidates, each tried only if the previous one can't be
					// created: root/nornevo, then root/Android/data/net.nornevo.reader/nornevo,
					// then /mnt/sdcard/nornevo. A directory that already exists is accepted
					// without calling mkdirs.
					if (!downFile.exists()) {
						if (!downFile.mkdirs()) {
							downDir = rootDir + "/Android/data/net.nornevo.reader" + File.separator + "nornevo";
							downFile = new File(downDir);
							if (!downFile.exists()) {
								if (!downFile.mkdirs()) {
									downDir = "/mnt/sdcard" + File.separator + "nornevo";
									downFile = new File(downDir);
									if (!downFile.exists()) {
										if (!downFile.mkdirs()) {
											Toast.makeText(getActivity(), R.string.text_modify_down_path_fail, Toast.LENGTH_SHORT).show();
											return;
										}
									}
								}
							}
						}
					}

					// Reached when any of the three candidates exists or was created. downDir then
					// holds that candidate, so the label and the saved setting always match.
					Toast.makeText(getActivity(), R.string.text_modify_down_path_succeed, Toast.LENGTH_SHORT).show();
					mLblDownDir.setText(downDir);
					ComicSettings.getInstance(getActivity()).putDownDir(downDir);
				} else {
					Toast.makeText(getActivity(), R.string.text_modify_down_path_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Same guard as in clearCacheDialog; when the activity is finishing the choice list is not
		// shown at all.
		if ( !getActivity().isFinishing() ) {
			builder.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes a new, empty Bundle that is not kept anywhere, so whatever onSaveInstanceState
		// writes into it is not passed on to any other code.
		onSaveInstanceState(new Bundle());
	}

	@Override
	public void onPauseFragment() {
		Log.i(TAG, "onPauseFragment");
	}

	@Override
	public void onResumeFragment() {
		Log.i(TAG, "onResumeFragment");
		mActivity.setTitle(R.string.slide_menu_setting);
		mActivity.showRightBtn(false);

		// Must run before the three init*Status calls, because it fills the mDivideStatus,
		// mSlideDirectionStatus and mBackgroundStatus fields they switch on.
		initStatus();

		initDownDir();

		initDivideStatus();

		initBackgroundStatus();

		initSlideDirectionStatus();
	}

	/**
	 * Reads each stored preference into the matching control. Because the check-change listeners
	 * are already attached, any setChecked call that flips a box also runs onCheckedChanged.
	 */
	private void initStatus() {
		mDivideStatus = ComicSettings.getInstance(getActivity()).getDivideMode();
		mSlideDirectionStatus = ComicSettings.getInstance(getActivity()).getSlideDirectionMode();
		mBackgroundStatus = ComicSettings.getInstance(getActivity()).getBackground();
		mOrderSwitch.setChecked(ComicSettings.getInstance(getActivity()).isLeftNail());
		mShowThumbSwitch.setChecked(ComicSettings.getInstance(getActivity()).getNavigationChart());
		mBtnPromtWhileReading.setChecked(ComicSettings.getInstance(getActivity()).getPromtWhileReading());
		mBtnScreeLock.setChecked(ComicSettings.getInstance(getActivity()).getScreenOrientationLock());
		mLblHistoryDeadline.setText(getString(R.string.history_deadline,ComicSettings.getInstance(getActivity()).getHistoryDeadline()));
		// If this flips the box while on a mobile connection, onCheckedChanged also sends the
		// cell-network broadcast.
		mBtnAllowCellNetDownload.setChecked(ComicSettings.getInstance(getActivity()).getAllowCellNetDownload());
		// Cache size is recomputed from FileUtil on every resume and shown with a " MB" suffix.
		mLblCacheSize.setText(FileUtil.getCacheSize() + " MB");
	}

	/**
	 * Decides whether the download-folder row is shown, using the same three-step path fallback as
	 * showSelectDialog but starting only from the card path.
	 */
	private void initDownDir() {
		String rootDir = StorageUtil.getSDcardPath(getActivity());

		// When no card path is found, the row's visibility is left as it was.
		if (!TextUtils.isEmpty(rootDir)) {
			String downDir = rootDir + File.separator + "nornevo";
			File downFile = new File(downDir);
			if (!downFile.exists()) {
				if (!downFile.mkdirs()) {
					downDir = rootDir + "/Android/data/net.nornevo.reader" + File.separator + "nornevo";
					downFile = new File(downDir);
					if (!downFile.exists()) {
						if (!downFile.mkdirs()) {
							downDir = "/mnt/sdcard" + File.separator + "nornevo";
							downFile = new File(downDir);
							if (!downFile.exists()) {
								if (!downFile.mkdirs()) {
									// None of the three candidates could be created, so the row is
									// hidden and the space check below is skipped.
									mLytDownView.setVisibility(View.GONE);

									return;
								}
							}
						}
					}
				}
			}

			// Compares the volume holding the chosen folder with the primary external storage by
			// total and usable bytes. When both figures are equal, the folder is treated as being
			// on primary storage.
			if(downFile.getParentFile().getTotalSpace() == Environment.getExternalStorageDirectory().getTotalSpace()
					&& downFile.getParentFile().getUsableSpace() == Environment.getExternalStorageDirectory().getUsableSpace()){
				// For example, when the card path turns out to be the primary storage itself, both
				// figures match and the row is hidden.
				mLytDownView.setVisibility(View.GONE);
			}else{
				mLytDownView.setVisibility(View.VISIBLE);

				// The label shows ComicUtil.getDownDir, the saved choice, rather than the downDir
				// found above, so the two can differ.
				mLblDownDir.setText(ComicUtil.getDownDir(getActivity()));
			}
		}
	}

	/**
	 * Highlights the button for the stored divide mode. A value that matches none of the three
	 * constants leaves all buttons as the layout drew them.
	 */
	private void initDivideStatus() {
		switch (mDivideStatus) {
			case Consts.DIVIDE_MODE_NONE:
				mTxtDivideNone.setBackgroundColor(0xFF5CACEE);
				mTxtDivideNone.setTextColor(0xFFFFFFFF);
				mTxtDivideAuto.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideAuto.setTextColor(0xFF484848);
				mTxtDivideForce.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideForce.setTextColor(0xFF484848);
				break;
			case Consts.DIVIDE_MODE_AUTO:
				mTxtDivideAuto.setBackgroundColor(0xFF5CACEE);
				mTxtDivideAuto.setTextColor(0xFFFFFFFF);
				mTxtDivideNone.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideNone.setTextColor(0xFF484848);
				mTxtDivideForce.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideForce.setTextColor(0xFF484848);
				break;
			case Consts.DIVIDE_MODE_FORCE:
				mTxtDivideForce.setBackgroundColor(0xFF5CACEE);
				mTxtDivideForce.setTextColor(0xFFFFFFFF);
				mTxtDivideAuto.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideAuto.setTextColor(0xFF484848);
				mTxtDivideNone.setBackgroundResource(R.drawable.layout_border);
				mTxtDivideNone.setTextColor(0xFF484848);
				break;
		}
	}

	/**
	 * Two-way version of the same highlight; an unknown direction value changes neither button.
	 */
	private void initSlideDirectionStatus() {
		switch (mSlideDirectionStatus) {
			case Consts.SLIDE_DIRECTION_RIGHT_MODE:
				mSlideDirectionRight.setBackgroundColor(0xFF5CACEE);
				mSlideDirectionRight.setTextColor(0xFFFFFFFF);
				mSlideDirectionLeft.setBackgroundResource(R.drawable.layout_border);
				mSlideDirectionLeft.setTextColor(0xFF484848);
				break;
			case Consts.SLIDE_DIRECTION_LEFT_MODE:
				mSlideDirectionLeft.setBackgroundColor(0xFF5CACEE);
				mSlideDirectionLeft.setTextColor(0xFFFFFFFF);
				mSlideDirectionRight.setBackgroundResource(R.drawable.layout_border);
				mSlideDirectionRight.setTextColor(0xFF484848);
				break;
		}
	}

	/**
	 * Highlights the stored reader background; an unknown value leaves all three buttons
	 * untouched.
	 */
	private void initBackgroundStatus() {
		switch (mBackgroundStatus){
			case Consts.READER_BACKGROUND_WHITE:
				mBackgroundWhite.setBackgroundColor(0xFF5CACEE);
				mBackgroundWhite.setTextColor(0xFFFFFFFF);
				mBackgroundBlack.setBackgroundResource(R.drawable.layout_border);
				mBackgroundBlack.setTextColor(0xFF484848);
				mBackgroundGray.setBackgroundResource(R.drawable.layout_border);
				mBackgroundGray.setTextColor(0xFF484848);
				break;
			case Consts.READER_BACKGROUND_BLACK:
				mBackgroundBlack.setBackgroundColor(0xFF5CACEE);
				mBackgroundBlack.setTextColor(0xFFFFFFFF);
				mBackgroundWhite.setBackgroundResource(R.drawable.layout_border);
				mBackgroundWhite.setTextColor(0xFF484848);
				mBackgroundGray.setBackgroundResource(R.drawable.layout_border);
				mBackgroundGray.setTextColor(0xFF484848);
				break;
			case Consts.READER_BACKGROUND_GRAY:
				mBackgroundGray.setBackgroundColor(0xFF5CACEE);
				mBackgroundGray.setTextColor(0xFFFFFFFF);
				mBackgroundWhite.setBackgroundResource(R.drawable.layout_border);
				mBackgroundWhite.setTextColor(0xFF484848);
				mBackgroundBlack.setBackgroundResource(R.drawable.layout_border);
				mBackgroundBlack.setTextColor(0xFF484848);
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;  
	}

}
