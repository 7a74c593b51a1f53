/*
 * Builds and shows modal dialogs over an Activity, each call creating a fresh Dialog with the same
 * style from its own layout. Each method wires button clicks that dismiss the dialog and then, in
 * most cases, notify a caller-supplied listener. Each method then sizes the window to a fraction
 * of the display width and shows it only while the activity is not finishing. The two extra-fee
 * dialogs form a chain: the first one's continue button opens the second, which reports to the
 * same listener. The host-input dialog also rewrites the host name held by HttpUtils and stores it
 * in app preferences under "host_name".
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.ui.AutoSplitTextView;

public class ComicDialog {

    /**
     * Callbacks for the two-step extra-fee flow: onSuspendClick fires only from the first dialog,
     * onContinueClick only from the second, and onCancelClick from either one.
     */
    public static interface ExtraFeeListener {
        void onContinueClick();

        void onSuspendClick();

        void onCancelClick();
    }

    public static interface BookshelfPopListener {
        void onDetailClick();

        void onDeleteClick();
    }
    
    /**
     * Shared by showCommDialog, showOperationDialog and showInputDialog; only showCommDialog
     * checks it for null before calling it.
     */
    public static interface CommDialogListener {
        void onConfirmClick();

        void onCancelClick();
    }
    
    /**
     * onConfirmClick receives a value that showInputNumberDialog has already checked to lie
     * between 30 and 365 inclusive.
     */
    public static interface CommInputDialogListener {
        void onConfirmClick(int num);

        void onCancelClick();
    }

    public static void showExtraFee1Dialog(final Activity activity, final ExtraFeeListener listener) {
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_extra_fee_1, null);
		// Continue does not notify the listener here; it closes this dialog and opens the second
		// step with the same listener, so onContinueClick arrives only after a second
		// confirmation.
		contentView.findViewById(R.id.lbl_continue).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				showExtraFee2Dialog(activity, listener);
			}
		});
		contentView.findViewById(R.id.lbl_suspend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// A null listener is allowed; the dialog still closes but nobody is told.
				if(listener!=null) {
					listener.onSuspendClick();
				}				
			}
		});
		contentView.findViewById(R.id.lbl_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(listener!=null) {
					listener.onCancelClick();
				}
			}
		});
    	
    	
        dialog.setContentView(contentView);

        // The display width is in pixels, and the cast truncates: on a 1080-pixel-wide display,
        // 1080 * 0.8 = 864 pixels for the dialog.
        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        // Showing a dialog for an activity that is finishing would attach a window whose owner is
        // going away, so the show step is skipped; the Dialog object is still built.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showExtraFee2Dialog(final Activity activity, final ExtraFeeListener listener) {
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_extra_fee_2, null);
		contentView.findViewById(R.id.lbl_continue).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(listener!=null) {
					listener.onContinueClick();
				}
			}
		});
		contentView.findViewById(R.id.lbl_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(listener!=null) {
					listener.onCancelClick();
				}
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    
    
    /**
     * item must not be null, because its name becomes the title and its sourceType controls the
     * detail section.
     */
    public static void showBookshelfPop(final Activity activity, Comic item, final BookshelfPopListener listener) {

        final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.dialog_bookshelf_pop, null);

        TextView popTitle = (TextView) contentView.findViewById(R.id.history_pop_title);
        View detailLayout = contentView.findViewById(R.id.lay_comic_info);
        
        View bookDetail = contentView.findViewById(R.id.history_record_info);
        View deleteBook = contentView.findViewById(R.id.delete_single_history);
        View popCancel = contentView.findViewById(R.id.btn_cancel_menu);

        popTitle.setText(item.name);
        
        // Comics whose source is UPLOAD get the comic-info section removed from layout entirely
        // (GONE, not just invisible).
        if (item.sourceType == SourceType.UPLOAD) detailLayout.setVisibility(View.GONE);

        bookDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener!=null) {
                	listener.onDetailClick();
                }
            }
        });
        
        deleteBook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener!=null) {
                	listener.onDeleteClick();
                }
            }
        });

        // This cancel button only closes the popup; BookshelfPopListener has no cancel callback.
        popCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
    
    
    /**
     * Reuses the second extra-fee layout, replacing its title, message and both button labels, so
     * the continue and cancel ids act as confirm and cancel.
     */
    public static void showCommDialog(final Activity activity, String title, String msg, String confirmTxt, String cancelTxt, final CommDialogListener listener) {
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_extra_fee_2, null);
		
		TextView lblTitle = (TextView) contentView.findViewById(R.id.lbl_title);
		lblTitle.setText(title);
		TextView lblMsg = (TextView) contentView.findViewById(R.id.lbl_msg);
		lblMsg.setText(msg);
		
		TextView lblConfirm = (TextView) contentView.findViewById(R.id.lbl_continue);
		lblConfirm.setText(confirmTxt);
		lblConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(listener!=null) {
					listener.onConfirmClick();
				}
			}
		});
		TextView lblCancel = (TextView) contentView.findViewById(R.id.lbl_cancel);
		lblCancel.setText(cancelTxt);
		lblCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(listener!=null) {
					listener.onCancelClick();
				}
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
    
    	    //检查网络
	    public static void showNetWorkDialog(final Activity activity, String title, String msg) {
	    	// A null or empty title or message leaves the text already in the layout, since
	    	// TextUtils.isEmpty treats null as empty; the only button just closes the dialog.
	    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
	    	LayoutInflater inflater = LayoutInflater.from(activity);
			View contentView = inflater.inflate(R.layout.dialog_net_work_tip, null);
			
			TextView lblTitle = (TextView) contentView.findViewById(R.id.lbl_net_work_title);
			if(!TextUtils.isEmpty(title)){
				lblTitle.setText(title);
			}
			
			TextView lblMsg = (TextView) contentView.findViewById(R.id.lbl_net_work_msg);
			if(!TextUtils.isEmpty(msg)){
				lblMsg.setText(msg);
			}
			TextView lblConfirm = (TextView) contentView.findViewById(R.id.lbl_net_work_confirm);
			lblConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
	    	
	        dialog.setContentView(contentView);
	
	        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
	        Window dialogWindow = dialog.getWindow();
	        WindowManager.LayoutParams params = dialogWindow.getAttributes();
	
	        // This tip is narrower than the others: 60% of the display width, e.g. 648 pixels on a
	        // 1080-pixel display.
	        params.width = (int) (Width * 0.6);
	        dialogWindow.setAttributes(params);
	        dialog.setCancelable(true);
	        if (!activity.isFinishing()) {
	            dialog.show();
	        }
	    }
    
    /**
     * listener must not be null here, because both buttons call it without a check. An empty or
     * null msg keeps the layout's default text.
     */
    public static void showOperationDialog(final Activity activity, String msg, final CommDialogListener listener) {
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_delete, null);
		
		TextView lblContent = (TextView) contentView.findViewById(R.id.textView_delete_message);
		if(!TextUtils.isEmpty(msg)){
			lblContent.setText(msg);
		}
		
		TextView lblConfirm = (TextView) contentView.findViewById(R.id.delete_dailog_ok);
		lblConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
                // Dismissing first means the dialog is already closing when the listener runs, so
                // the listener can open another dialog without stacking it on this one.
                listener.onConfirmClick();
			}
		});
		TextView lblCancel = (TextView) contentView.findViewById(R.id.delete_dailog_cancel);
		lblCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
                listener.onCancelClick();
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
    
    /**
     * The title shows msg only when it is non-empty; the edit field's text is read only when
     * confirm is pressed.
     */
    public static void showInputDialog(final Activity activity, String msg, final CommDialogListener listener) {
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_input, null);
		
		AutoSplitTextView lblContent = (AutoSplitTextView) contentView.findViewById(R.id.textView_title_mydialog);
		if(!TextUtils.isEmpty(msg)){
			lblContent.setText(msg);
		}
		final EditText inputServer = (EditText)contentView.findViewById(R.id.textView_delete_message);
		TextView lblConfirm = (TextView) contentView.findViewById(R.id.delete_dailog_ok);
		lblConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
				// The current host name is used as a format pattern, and the typed text fills its
				// placeholder. For example, a pattern holding one %s with input "abc" gives the
				// pattern with "abc" in that place. If the stored value has no format specifier,
				// String.format ignores the input and returns it unchanged.
				String hostName = HttpUtils.getHostName();
				hostName = String.format(hostName, inputServer.getText().toString());
				// The new value replaces the in-memory host name and is also saved under
				// "host_name", so both hold the same string after confirm.
				HttpUtils.setHostName(hostName);
				
				ComicKongApp.getApp().putString("host_name", hostName);
				
                // As in showOperationDialog, listener is called without a null check.
                listener.onConfirmClick();
			}
		});
		TextView lblCancel = (TextView) contentView.findViewById(R.id.delete_dailog_cancel);
		lblCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
                listener.onCancelClick();
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        params.width = (int) (Width * 0.8);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
    
    
/**
 * Asks for a whole number and keeps the dialog open until the value is in range or the user
 * cancels.
 */
public static void showInputNumberDialog(final Activity activity, String msg, final CommInputDialogListener listener) {
    	
    	final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_number_input, null);
		
		final EditText inputNumber = (EditText)contentView.findViewById(R.id.textView_input_message);
		TextView lblConfirm = (TextView) contentView.findViewById(R.id.delete_dailog_ok);
		lblConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Empty input leaves input at 0, which fails the range check below. Non-digit text
				// makes Integer.parseInt throw NumberFormatException.
				int input = 0;
				String content = inputNumber.getText().toString();
				if(!ComicUtil.isEmpty(content)) input = Integer.parseInt(content);
				// Both bounds are inclusive: "30" and "365" are accepted. "20" shows the error
				// toast, clears the field and leaves the dialog open; "90" closes it and passes 90
				// to the listener.
				if(input<30||input>365){
					Toast.makeText(activity, R.string.text_history_deadline_err, 
							Toast.LENGTH_SHORT).show();
					inputNumber.setText("");
				} else {
					dialog.dismiss();
	                listener.onConfirmClick(input);
				}
			}
		});
		TextView lblCancel = (TextView) contentView.findViewById(R.id.delete_dailog_cancel);
		lblCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
                listener.onCancelClick();
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        // 70% of the display width, e.g. 756 pixels on a 1080-pixel display.
        params.width = (int) (Width * 0.7);
        dialogWindow.setAttributes(params);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
	
	/**
	 * Returns the Dialog so the caller can dismiss it later. It is returned even when it was not
	 * shown because the activity was finishing.
	 */
	public static Dialog showLandScapeLoadFailDialog(Activity activity){
		final Dialog dialog = new Dialog(activity, R.style.dialog_select_download_time);
    	LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.activity_reader_connect_fail_dialog_layout, null);
		TextView lblContent = (TextView)contentView.findViewById(R.id.textView_delete_message);
		// The message is fixed in code, not taken from string resources, so it does not follow the
		// app's localisation.
		lblContent.setText("加载失败，请检查连接");
		TextView lblConfirm = (TextView) contentView.findViewById(R.id.delete_dailog_ok);
		lblConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		// Both buttons only dismiss; no callback reports which one was pressed.
		TextView lblCancel = (TextView) contentView.findViewById(R.id.delete_dailog_cancel);
		lblCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
    	
        dialog.setContentView(contentView);

        int Width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        // Half the display width, e.g. 540 pixels on a 1080-pixel display.
        params.width = (int) (Width * 0.5);
        dialogWindow.setAttributes(params);
        // Unlike every other dialog here, the back key does not close this one, so only its two
        // buttons or the caller, through the returned reference, can close it.
        dialog.setCancelable(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        
        return dialog;
	}
}
