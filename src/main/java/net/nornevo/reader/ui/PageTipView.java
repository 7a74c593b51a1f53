/*
 * A tip page with an image, a label and a button, inflated from view_page_tip, whose first
 * contents come from the page_tip_view attributes. The label and the button each take either a
 * string resource or literal text, and the button is hidden when it is given neither. The setters
 * later replace the label or image. setBtnOnClickListener shows the button with its text and
 * listener, and hideBtn hides it again.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nornevo.reader.R;

/**
 * 带图默认提示页
 */
public class PageTipView extends RelativeLayout {
	
	private ImageView mImgTip;
	private TextView mLbLTip;
	private TextView mbtnTip;

	public PageTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_page_tip, this);
		
		mImgTip = (ImageView) findViewById(R.id.img_tip);
		mLbLTip = (TextView) findViewById(R.id.lbl_tip);
		mbtnTip = (TextView) findViewById(R.id.btn_tip);
		
		TypedArray tArray = context.obtainStyledAttributes(attrs,
				R.styleable.page_tip_view);
		// A resource id of 0 means the attribute is absent, so the image from the layout stays.
		int img_res = tArray.getResourceId(R.styleable.page_tip_view_img_res, 0);
		if (img_res > 0) {
			mImgTip.setImageResource(img_res);
		}
		
		// getResourceId returns 0 when the attribute holds literal text rather than a reference,
		// so getString is then used to read that text.
		int lbl_res = tArray.getResourceId(R.styleable.page_tip_view_lbl_res, 0);
		if (lbl_res > 0) {
			mLbLTip.setText(lbl_res);
		} else {
			String lblText = tArray.getString(R.styleable.page_tip_view_lbl_res);
			if (!TextUtils.isEmpty(lblText)) {
				mLbLTip.setText(lblText);
			}
		}
		
		int btn_res = tArray.getResourceId(R.styleable.page_tip_view_btn_res, 0);
		if (btn_res > 0) {
			mbtnTip.setText(btn_res);
		} else {
			String btnText = tArray.getString(R.styleable.page_tip_view_btn_res);
			if (!TextUtils.isEmpty(btnText)) {
				mbtnTip.setText(btnText);
			} else {
				// With no button text, the button stays hidden until setBtnOnClickListener shows
				// it.
				mbtnTip.setVisibility(View.GONE);
			}
		}
		
		tArray.recycle();
	}
	
	public void setText(CharSequence text) {
		mLbLTip.setText(text);
	}
	
	public void setText(int resid) {
		mLbLTip.setText(resid);
	}
	
	public void setImageResource(int resid) {
		mImgTip.setImageResource(resid);
	}
	
	/**
	 * The button is made visible again here, because the constructor or hideBtn may have hidden
	 * it.
	 */
	public void setBtnOnClickListener(int resid, OnClickListener l) {
		mbtnTip.setVisibility(View.VISIBLE);
		mbtnTip.setText(resid);
		mbtnTip.setOnClickListener(l);
	}
	
	public void hideBtn() {
		mbtnTip.setVisibility(View.GONE);
	}
}
