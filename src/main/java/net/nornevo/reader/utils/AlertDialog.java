/*
 * Shows a system alert dialog with a default title when none is given and an optional message.
 * Positive and negative buttons appear only when a listener is supplied, and each click dismisses
 * the dialog before calling back.
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import net.nornevo.reader.R;

public class AlertDialog {
	
	public interface AlertDialogListener {
        public void onPositiveButtonClick();
        
        public void onNegativeButtonClick();
	}
	
	/**
	 * No listener is passed, so this form shows a dialog without buttons.
	 */
	public static void show(Context ctx, String title, String msg) {
		show(ctx, title, msg, null, null, null);
	}
	
	public static void show(Context ctx, CharSequence title, CharSequence msg, CharSequence positiveText, CharSequence negativeText, 
			final AlertDialogListener listener) {
		Builder builder = new Builder(ctx);
		if (TextUtils.isEmpty(title)) {
			builder.setTitle(R.string.alert_title);
		} else { 
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(msg))
			builder.setMessage(msg);
		if (listener != null) {
			// Empty button texts fall back to fixed default labels.
			builder.setPositiveButton(TextUtils.isEmpty(positiveText) ? "确定" : positiveText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						listener.onPositiveButtonClick();
					}
				});
			builder.setNegativeButton(TextUtils.isEmpty(negativeText) ? "取消" : negativeText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						listener.onNegativeButtonClick();
					}
				});
		}
		// Non-Activity contexts always try to show; a finishing Activity is skipped so no dialog
		// is attached to a window that is closing.
		if (!(ctx instanceof Activity) || !((Activity) ctx).isFinishing()) {
			builder.create().show();
		}
	}
	
}
