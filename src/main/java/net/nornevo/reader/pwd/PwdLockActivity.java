/*
 * Settings screen for the lock passcode, with one label that turns the passcode on or off and
 * another that opens the change screen. The toggle label's text also serves as state:
 * refreshButtons sets it from the stored passcode, and onClick compares against it to pick
 * PwdOnActivity or PwdOffActivity.
 */
package net.nornevo.reader.pwd;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.ComicSettings;

public class PwdLockActivity extends BaseActivity implements OnClickListener {
	private TextView mLblSwitchPwd;
	private TextView mLblChangePwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_pwd_lock);
		mLblSwitchPwd = (TextView) findViewById(R.id.lbl_switch_passcode);
		mLblSwitchPwd.setOnClickListener(this);
		mLblChangePwd = (TextView) findViewById(R.id.lbl_change_passcode);
		mLblChangePwd.setOnClickListener(this);

		needSwipeFinish();
	}

	@Override
	public void onClick(View view) {
		// The label text decides the target, and it reads turn_passcode_on only when
		// refreshButtons found no stored passcode.
		if (view == mLblSwitchPwd) {
			if (getString(R.string.turn_passcode_on).equals(mLblSwitchPwd.getText().toString()))
				startActivity(new Intent(this, PwdOnActivity.class));
			else {
				startActivity(new Intent(this, PwdOffActivity.class));
			}

		} else if (view == mLblChangePwd) {
			startActivity(new Intent(this, PwdModifyActivity.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made by the on, off or change screens once
		// they finish.
		refreshButtons();
	}

	private void refreshButtons() {
		String pwd = ComicSettings.getInstance(this).getLockPwd();
		if (TextUtils.isEmpty(pwd)) {
			mLblSwitchPwd.setText(R.string.turn_passcode_on);
			mLblChangePwd.setEnabled(false);
		} else {
			mLblSwitchPwd.setText(R.string.turn_passcode_off);
			mLblChangePwd.setEnabled(true);
		}
	}
}
