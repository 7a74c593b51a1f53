package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nornevo.reader.R;

public class NowifiTipsView extends RelativeLayout {

	private View tipView;
	private TextView lblTips;
	
	public NowifiTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public NowifiTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NowifiTipsView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_no_wifi_tips, this,
				true);
		tipView = findViewById(R.id.view_tips);
		lblTips = (TextView) findViewById(R.id.lbl_tips);
		
		// Tapping the tip shows it again and schedules another hide.
		tipView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				show();
			}
		});
	}
	
	/**
	 * 显示
	 * @param msg
	 */
	public void show(String msg) {
		// Prefixing "" turns a null message into the text "null".
		lblTips.setText("" + msg);
		show();
	}
	
	/**
	 * 显示
	 */
	private void show() {
		setVisibility(View.VISIBLE);
		lblTips.setVisibility(View.VISIBLE);
		// Only the label is hidden after 3000 ms, and the view stays visible until dismiss().
		// A hide from an earlier call is cancelled, so each tip gets its full 3000 ms.
		removeCallbacks(dismissTipRunnable);
		postDelayed(dismissTipRunnable, 3000);
	}
	
	/**
	 * 隐藏
	 */
	public void dismiss() {
		// A pending label hide still runs after this.
		setVisibility(View.GONE);
	}
	
	private Runnable dismissTipRunnable = new Runnable() {
		
		@Override
		public void run() {
			lblTips.setVisibility(View.GONE);
		}
	};
}
