/*
 * Builds the title bar shown at the top of an activity: a left image button, two right image
 * buttons each wrapped in a larger tappable layout, and a label that starts out with the host
 * activity's title. Once the host activity exists, defaults are picked by its type: a menu icon
 * for MainActivity, or a right button wired to refresh for FileManagerActivity. Public setters let
 * the host swap icons, listeners, visibility and title text. They all touch views found in
 * onCreateView, so they may only be called after the view is created. Taps on the left button or
 * its layout open the menu or go back, and a tap on the first right layout is passed on to the
 * first right button.
 */
package net.nornevo.reader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.nornevo.reader.R;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.main.MainActivity;

public class TitleFragment extends Fragment implements OnClickListener {
	private ImageView mBtnLeft;
	private ImageView mBtnRight;
	private ImageView mSecondBtnRight;
	private View mLytLeft;
	private View mLytRight;
	private View mSecondLytRight;
	private TextView mLblTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_title, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mBtnLeft = (ImageView) view.findViewById(R.id.btn_left);
		// Both the left image and its surrounding layout route to onClick, so a tap anywhere in
		// the left area is handled the same way.
		mBtnLeft.setOnClickListener(this);
		mLytLeft = view.findViewById(R.id.lyt_left);
		mLytLeft.setOnClickListener(this);
		// The first right image gets no listener here; it only reacts once setRightBtn gives it
		// one, and taps on its layout reach it through performClick in onClick.
		mBtnRight = (ImageView) view.findViewById(R.id.btn_right);
		mLytRight = view.findViewById(R.id.lyt_right);
		mLytRight.setOnClickListener(this);

		mSecondBtnRight = (ImageView) view
				.findViewById(R.id.btn_right_second);
		mSecondLytRight = view.findViewById(R.id.lyt_right_second);
		mSecondLytRight.setOnClickListener(this);
		
		mLblTitle = (TextView) view.findViewById(R.id.lbl_title);
		mLblTitle.setText(getActivity().getTitle());
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Held in a final local so the anonymous refresh listener below can capture the activity.
		final FragmentActivity activity = getActivity(); 
		
		if(activity instanceof MainActivity){
			// Only the icon changes here; the click still goes to onClick, which opens the menu
			// for MainActivity.
			mBtnLeft.setImageResource(R.drawable.btn_title_left_menu_selector);
		} else if(activity instanceof FileManagerActivity){
			setRightBtn(R.drawable.btn_title_file_flilter_selector, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((FileManagerActivity)activity).refresh();
				}
			});
		}
		
	}
	
	/**
	 * Replaces this fragment as the image's listener, so afterwards onClick's left branch runs
	 * only for taps on the surrounding layout.
	 */
	public void setLeftBtn(int rid,OnClickListener listener){
		mBtnLeft.setImageResource(rid);
		mBtnLeft.setOnClickListener(listener);
	}
	
	public void setRightBtn(int rid,OnClickListener listener){
		// Only the image is made visible here, whereas setSecondRightBtn makes the whole second
		// layout visible.
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setImageResource(rid);
		mBtnRight.setOnClickListener(listener);
	}
	
	public void setSecondRightBtn(int rid,OnClickListener listener){
		mSecondLytRight.setVisibility(View.VISIBLE);
		mSecondBtnRight.setImageResource(rid);
		// The listener goes on the second image itself; onClick has no branch for the second
		// layout, so only a tap on the image runs it.
		mSecondBtnRight.setOnClickListener(listener);
	}
	
	public void setRightImageResource(int rid){
		mBtnRight.setImageResource(rid);
	}
	
	public void showRightBtn(boolean show){
		// Hiding the first right button also hides the second right layout; showing it again
		// restores only the first.
		mBtnRight.setVisibility( show ?View. VISIBLE :View. GONE);
		if(!show)
			mSecondLytRight.setVisibility(View.GONE);
	}

	public void showSecondRightBtn(boolean show){
		mSecondLytRight.setVisibility( show ?View. VISIBLE :View. GONE);
	}
	
	public void showLeftBtn(boolean show){
		mBtnLeft.setVisibility( show ?View. VISIBLE :View. GONE);
	}
	
	/**
	 * 设置右侧Btn是否可以点击
	 * @param canClick
	 */
	public void setRightBtnClickable(boolean canClick){
		// Both views are switched, so neither a tap on the image nor on its surrounding layout
		// reaches a listener when disabled.
		mBtnRight.setClickable(canClick);
		mLytRight.setClickable(canClick);
	}

	public void setTitle(String title) {
		mLblTitle.setText(title);
	}
	
	public void setTitle(CharSequence title){
		mLblTitle.setText(title);
	}
	
	public void setTitle(int rid){
		mLblTitle.setText(rid);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mLytLeft || v == mBtnLeft){
			
			FragmentActivity activity = getActivity(); 
			
			if(activity instanceof MainActivity){
				((MainActivity)activity).showMenu();
			} else {
				// onBackPressed may throw IllegalStateException; finish instead
				try{
					activity.onBackPressed();
				}catch (IllegalStateException e) {
					e.printStackTrace();
					activity.finish();
				}
			}
		} else if(v == mLytRight){
			// Forwards a tap on the layout to whatever listener setRightBtn installed on the
			// image.
			mBtnRight.performClick();
		}
	}
	
}
