/*
 * Connects a background archive task to dialogs on the UI thread. Worker-thread callbacks such as
 * existsCallback and getPassword post a dialog through the Activity held in mContext. They then
 * poll once a second for a volatile field that the dialog's buttons set: mUserChoice,
 * mArchivePassword or mStopped. In password-check mode, getPassword and taskCompleted report to
 * the registered listener instead of prompting. Each reported error raises one running count,
 * which is shown in a single shared error dialog. mContext must be an Activity, and a Reader for
 * the password Cancel button.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerFragment;

import java.util.ArrayList;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

public class ProgressDialog2 implements DialogInterface.OnDismissListener {

	private Context mContext;

	private boolean mPaused;
	/**
	 * Volatile because the password dialog's Cancel button writes it on the UI thread, while
	 * getPassword and updateStatusInfo read it on the worker thread.
	 */
	private volatile boolean mStopped;

	private TextView mTotalErrorTV;

	private Dialog mErrorDialog;
	/**
	 * Raised once per message by showErrorDialog and shown as the total in the shared error
	 * dialog; it is never reset.
	 */
	private int mTotalErrorCount;
	/**
	 * Written by the password dialog's OK handler on the UI thread and polled by getPassword on
	 * the worker thread.
	 */
	private volatile String mArchivePassword;

	public ProgressDialog2(Context context, FileManagerFragment fileManager,
			int mode, boolean readOnly) {
		Log.e("TTT", "ProgressDialog2");
		mContext = context;
		mPaused = false;
		mStopped = false;

		// -1 means the user has not yet chosen anything in the file-exists dialog.
		mUserChoice = -1;

	}

	private void initUI(boolean readOnly) {
		Log.e("TTT", "initUI");

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.e("TTT", "onDismiss");
	}

	public void archiveError(String s) {
		Log.e("TTT", "archiveError");
	}

	/**
	 * -1 while waiting. OK stores the spinner position plus one, so a selected position of 2
	 * returns 3. Cancel stores 6.
	 */
	private volatile int mUserChoice;
	Object mLock = new Object();

	/**
	 * Must run off the UI thread: the sleep loop would otherwise block the thread that has to show
	 * the dialog and handle its buttons.
	 */
	public int existsCallback(final String fileName) {
		Log.e("TTT", "existsCallback");
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				showFileExistsDialog(fileName);
			}
		});

		// Reset so that a choice left over from an earlier prompt does not end this wait at once.
		mUserChoice = -1;

		// wait until the user has chosen an action in the dialog
		while (mUserChoice == -1) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				// An interrupt ends the wait early, and the method then returns -1.
				break;
			}
		}

		return mUserChoice;
	}

	public int updateStatusInfo(int progress, String detail) {
		// 2 means stopped, 1 means paused and 0 means continue; stopped takes precedence when both
		// flags are set.
		return mStopped ? 2 : (mPaused ? 1 : 0);
	}

	/* callback for returning the encryption password */
	public P7Zip.OnPasswordCheckListener mOnPasswordCheckListener;

	/**
	 * In password-check mode this only notifies the listener and returns null. Otherwise it
	 * blocks, checking once a second, until the dialog stores a password that ComicUtil.isEmpty
	 * rejects no longer, or until Cancel stops the task, which returns null. An interrupt does
	 * not end this wait.
	 */
	public String getPassword() {
		Log.e("TTT", "getPassword");
		String retVal = null;
		if (mOnPasswordCheckListener != null) {
			mOnPasswordCheckListener.onFileEncrypt();
		} else {
			// Cleared so that a password entered at an earlier prompt does not satisfy this new
			// wait.
			mArchivePassword = null;
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					showGetPasswordDialog();
				}
			});

			do {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} while (ComicUtil.isEmpty(mArchivePassword) && !mStopped);
			// Cancel takes precedence, so a stopped task returns null even if some text was
			// stored.
			retVal = mStopped ? null : mArchivePassword;
		}
		return retVal;
	}

	/* callbacks for checking encrypted archive */
	public void entryPasswordCheckMode(
			P7Zip.OnPasswordCheckListener _onPasswordCheckListener) {
		// While the listener is set, getPassword calls onFileEncrypt and taskCompleted calls
		// onNoEncrypt, and no dialog is shown.
		mOnPasswordCheckListener = _onPasswordCheckListener;
	}

	public void quitPasswordCheckMode() {
		// Restores the interactive behaviour, in which getPassword shows the dialog and blocks.
		mOnPasswordCheckListener = null;
	}

	/* callback for returning the archive error info */
	public void totalErrorCB(ArrayList<String> errorMessageArray) {
		Log.e("TTT", "totalErrorCB");
		// Each message goes through showErrorDialog, which adds one to the count; the messages
		// share one dialog.
		for (int i = 0; i < errorMessageArray.size(); i++) {

			showErrorDialog(errorMessageArray.get(i));
		}
	}

	// callback for returning the archive entry filename
	public void setOpenFileName(final String s) {
		Log.e("TTT", "setOpenFileName");

	}

	public void setAutoClose(boolean closeFlag) {
		Log.e("TTT", "setAutoClose");

	}

	public void taskCompleted() {
		Log.e("TTT", "taskCompleted");
		// Only in password-check mode does completion notify the listener; otherwise nothing
		// happens here.
		if (mOnPasswordCheckListener != null) {
			mOnPasswordCheckListener.onNoEncrypt();
		}
	}

	public void showErrorDialog(final String errorMesg) {
		Log.e("TTT", "showErrorDialog");
		// The count is raised on the calling thread before the runnable runs, so the text shows
		// the count at the moment the runnable executes. That count may already include later
		// errors.
		mTotalErrorCount++;

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is built on the first error only; later errors reuse it and just
				// refresh the count text.
				if (mErrorDialog == null) {
					showTotalErrorDialog();
				}
				if (!mErrorDialog.isShowing()) {
					mErrorDialog.show();
				}
				if (mTotalErrorTV != null) {
					mTotalErrorTV.setText(mContext
							.getString(R.string.total_error)
							+ mTotalErrorCount);
				}
			}
		});
	}

	public void showTotalErrorDialog() {
		Log.e("TTT", "showTotalErrorDialog");
		// Builds the dialog without showing it; showErrorDialog shows it afterwards.
		mErrorDialog = new Dialog(mContext, android.R.style.Theme_Holo_Dialog);
		mErrorDialog.setTitle(R.string.error_tip);
		mErrorDialog.setContentView(R.layout.error_dialog_layout);
		
		mErrorDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mErrorDialog.setCancelable(true);

		mTotalErrorTV = (TextView) mErrorDialog
				.findViewById(R.id.total_error);
		Button buttonCancel = (Button) mErrorDialog
				.findViewById(R.id.dialogButtonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing keeps mErrorDialog, so the next error shows the same dialog again
				// with the accumulated count.
				mErrorDialog.dismiss();
			}
		});

	}

	public void showFileExistsDialog(final String fileName) {
		Log.e("TTT", "showFileExistsDialog");
		// Cleared again on the UI thread before the dialog appears.
		mUserChoice = -1;

		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("File Exists");
		dialog.setContentView(R.layout.file_exists_layout);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The dialog cannot be cancelled or closed by touching outside it, so only OK or Cancel
		// can end the wait in existsCallback.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView fileExist = (TextView) dialog
				.findViewById(R.id.file_exists_text);
		fileExist.setText(String.format("%s already exists. Overwrite it?",
				fileName));

		final Spinner spinner = (Spinner) dialog
				.findViewById(net.nornevo.view.R.id.img_comic_cover);

		Button buttonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
		buttonOK.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The result is offset by one from the spinner position: position 0 gives 1.
				mUserChoice = spinner.getSelectedItemPosition() + 1;
				dialog.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog
				.findViewById(R.id.dialogButtonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel reports the fixed value 6 to existsCallback.
				mUserChoice = 6;
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	public void showGetPasswordDialog() {
		Log.e("TTT", "showGetPasswordDialog");
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Holo_Dialog);
		dialog.setTitle(R.string.enter_password);
		dialog.setContentView(R.layout.password_dialog_layout);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The dialog cannot be cancelled, so it closes only through OK with non-empty text or
		// through Cancel.
		dialog.setCancelable(false);

		final EditText editText = (EditText) dialog
				.findViewById(R.id.password_text);
		CheckBox showPassword = (CheckBox) dialog
				.findViewById(R.id.show_password);
		showPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Checked shows the password as plain text; unchecked masks it again.
							editText.setInputType(InputType.TYPE_CLASS_TEXT);
						} else {
							editText.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});

		Button buttonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
		buttonOK.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Empty text is still stored, but the dialog stays open with a toast asking for a
				// password.
				mArchivePassword = editText.getText().toString();
				if (mArchivePassword == null
						|| mArchivePassword.length() == 0) {
					Toast.makeText(mContext, R.string.enter_password,
							Toast.LENGTH_LONG).show();
				} else {
					dialog.dismiss();
				}
			}
		});
		Button buttonCancel = (Button) dialog
				.findViewById(R.id.dialogButtonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel stops the task and finishes the host activity; the cast requires
				// mContext to be a Reader.
				mStopped = true;
				dialog.dismiss();

				((Reader) mContext).finish();
			}
		});

		dialog.show();

	}
}
