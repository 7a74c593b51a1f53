/*
 * Shows one comic's name as the screen title and its description text, both taken from the
 * launching intent's extras.
 */
package net.nornevo.reader;

import android.os.Bundle;
import android.widget.TextView;

import net.nornevo.reader.fragment.TitleFragment;

public class ComicDetialActivity extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comic_detial);
		initWidget();
	}

	private void initWidget(){
		// The intent must carry extras with "comicName" and "detial", and the layout must contain
		// the title fragment, or the calls below fail.
		Bundle b = getIntent().getExtras();
		String mName = b.getString("comicName");
		String mDetial = b.getString("detial");
		TitleFragment title = (TitleFragment) getSupportFragmentManager().
				findFragmentById(R.id.fragment_title);
		title.setTitle(mName);
		TextView mTxtDetial = (TextView)findViewById(R.id.txt_comic_detial);
		mTxtDetial.setText(mDetial);
	}
	
}
