/*
 * Replaces the stored four-digit passcode in three rounds on one hidden input field: the old
 * passcode, a new one, then the new one again. When the field reaches four characters, a task
 * posted 200 ms later checks the entry against the current round, which isLockPwdRight, mPwd and
 * mRePwd track. It then clears the field for the next round. Only a matching pair is written back
 * through ComicSettings before the screen closes.
 */
package net.nornevo.reader.pwd;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.ComicSettings;

public class PwdModifyActivity extends BaseActivity implements TextWatcher {
	private TextView mLblTips;
	private TextView mLblPwd1;
	private TextView mLblPwd2;
	private TextView mLblPwd3;
	private TextView mLblPwd4;
	private TextView mLblErrorTips;

	/**
	 * Counts wrong old-passcode entries for the error message and is never reset while this screen
	 * lives.
	 */
	private int mFaildNum = 0;
	private boolean isLockPwdRight = false;
	private EditText mTxtPwd;
	private String mLockPwd;
	private String mPwd;
	private String mRePwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

		mLockPwd = ComicSettings.getInstance(this).getLockPwd();
		// With no passcode stored there is nothing to verify against, so the screen closes.
		if (TextUtils.isEmpty(mLockPwd)) {
			finish();
		}

		needSwipeFinish();
	}

	private void initView() {
		setContentView(R.layout.activity_pwd_off);
		mLblTips = (TextView) findViewById(R.id.lbl_tips);
		mLblTips.setText(R.string.enter_old_pwd);
		mLblPwd1 = (TextView) findViewById(R.id.lbl_pwd_1);
		mLblPwd2 = (TextView) findViewById(R.id.lbl_pwd_2);
		mLblPwd3 = (TextView) findViewById(R.id.lbl_pwd_3);
		mLblPwd4 = (TextView) findViewById(R.id.lbl_pwd_4);
		mLblErrorTips = (TextView) findViewById(R.id.lbl_error_tips);
		mTxtPwd = (EditText) findViewById(R.id.txt_pwd);
		mTxtPwd.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The dots mirror the field length. Clearing the field with setText re-enters here with
		// length 0, and the default branch blanks all four dots.
		int length = s.length();

		switch (length) {
		case 1:
			mLblPwd1.setText("●");
			mLblPwd2.setText("");
			mLblPwd3.setText("");
			mLblPwd4.setText("");
			break;

		case 2:
			mLblPwd1.setText("●");
			mLblPwd2.setText("●");
			mLblPwd3.setText("");
			mLblPwd4.setText("");
			break;

		case 3:
			mLblPwd1.setText("●");
			mLblPwd2.setText("●");
			mLblPwd3.setText("●");
			mLblPwd4.setText("");
			break;

		case 4:
			mLblPwd1.setText("●");
			mLblPwd2.setText("●");
			mLblPwd3.setText("●");
			mLblPwd4.setText("●");
			// The 200 ms delay lets the fourth dot show before the entry is checked and the field
			// cleared.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isLockPwdRight) {
						if (TextUtils.isEmpty(mPwd)) {
							mPwd = s.toString();
							mTxtPwd.setText("");
							mLblTips.setText(R.string.re_enter_new_pwd);
							mLblErrorTips.setVisibility(View.GONE);

						} else if (TextUtils.isEmpty(mRePwd)) {
							mRePwd = s.toString();
							if (mPwd.equals(mRePwd)) {
								ComicSettings.getInstance(PwdModifyActivity.this).putLockPwd(mPwd);
								finish();
							} else {
								// A mismatch drops both new entries, so the next four characters
								// count as the first new passcode again. isLockPwdRight stays
								// true, so the old passcode is not asked for again.
								mPwd = null;
								mRePwd = null;
								mTxtPwd.setText("");
								mLblTips.setText(R.string.enter_passcode);
								mLblErrorTips.setText(R.string.passcodes_not_match_tip);
								mLblErrorTips.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (mLockPwd.equals(s.toString())) {
							isLockPwdRight = true;
							mTxtPwd.setText("");
							mLblTips.setText(R.string.enter_new_pwd);
							mLblErrorTips.setVisibility(View.GONE);
						} else {
							mTxtPwd.setText("");
							mLblTips.setText(R.string.enter_old_pwd);
							// The counter is pre-incremented, so the third wrong try formats
							// faild_passcode_attempt with 3.
							mLblErrorTips.setText(getString(R.string.faild_passcode_attempt, ++mFaildNum));
							mLblErrorTips.setVisibility(View.VISIBLE);
						}
					}
				}

			}, 200);
			break;

		default:
			mLblPwd1.setText("");
			mLblPwd2.setText("");
			mLblPwd3.setText("");
			mLblPwd4.setText("");
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
