/*
 * Row view for the file list. It inflates item_filelist into itself and exposes setters for name,
 * info, icon and type text matching an IconifiedText's fields.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.nornevo.reader.R;

public class IconifiedTextView extends LinearLayout {
    private TextView mText;
    private TextView mInfoView, mInfoType;
    private ImageView mIcon;
    public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
        super(context);        
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this LinearLayout and
        // findViewById below can reach them.
        inflater.inflate(R.layout.item_filelist, this, true);
        // Text
        mIcon = (ImageView) findViewById(R.id.icon);
        mText = (TextView)findViewById(R.id.text);
        
        mInfoView= (TextView)findViewById(R.id.info);
        mInfoType = (TextView) findViewById(R.id.type);
        
        // Both info lines share the file-list text colour.
        mInfoType.setTextColor(context.getResources().getColor(R.color.file_list_txt_color));
        mInfoView.setTextColor(context.getResources().getColor(R.color.file_list_txt_color));
    }
    public void setText(String words) {
        mText.setText(words);
    }
    public void setInfo(String info) {
        // Null or empty info hides the line with GONE, so it takes no space. Any other text makes
        // it visible again.
        if(info == null || info.length() == 0)
            mInfoView.setVisibility(View.GONE);
        else
            mInfoView.setVisibility(View.VISIBLE);
        mInfoView.setText(info);
    }    
    public void setIcon(Drawable bullet) {
        mIcon.setImageDrawable(bullet);
    }
    public void setType(String type) {
        mInfoType.setText(type);
    }

}
