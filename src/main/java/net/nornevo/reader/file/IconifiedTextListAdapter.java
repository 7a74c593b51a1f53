/*
 * Adapts a list of IconifiedText entries to IconifiedTextView rows, keeping each entry's checked
 * flag on the entry itself. The selection calls toggle or set those flags and redraw;
 * isSomeFileSelected and getSelectFiles read them back in list order. setSelectMode switches
 * whether the check boxes show.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;

/**
 * Rows of the file list. In multi-select mode (251) each row shows its check box; 250 is the
 * normal mode.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
    private Context mContext;
    private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
    private int mSelectMode = 250;

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    /**
     * hasTextFilter is the list's filter state; this adapter does no filtering, so it is unused.
     */
    public void setListItems(List<IconifiedText> items, boolean hasTextFilter) {
        // Does not call notifyDataSetChanged; the caller must refresh the list after replacing the
        // items.
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they are not stable once the list is replaced.
        return position;
    }

    public void setSelectMode(int mode) {
        mSelectMode = mode;
        notifyDataSetChanged();
    }

    public void setItemChecked(int position) {
        IconifiedText item = mItems.get(position);
        // Toggles rather than sets: calling it twice on one row leaves the row as it was.
        item.setChecked(!item.isChecked());
        notifyDataSetChanged();
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void unSelectAll() {
        setAllChecked(false);
    }

    private void setAllChecked(boolean checked) {
        for (IconifiedText item : mItems) {
            item.setChecked(checked);
        }
        notifyDataSetChanged();
    }

    public boolean isSomeFileSelected() {
        for (IconifiedText item : mItems) {
            if (item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> getSelectFiles() {
        ArrayList<String> paths = new ArrayList<String>();
        for (IconifiedText item : mItems) {
            if (item.isChecked()) {
                // Paths come out in list order, and an empty result means nothing is checked.
                paths.add(item.getPath());
            }
        }
        return paths;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        IconifiedText item = mItems.get(position);
        // A recycled row is reused only if it is an IconifiedTextView; every field is then
        // rewritten, so nothing from its old entry remains.
        IconifiedTextView view = convertView instanceof IconifiedTextView ? (IconifiedTextView) convertView
                : new IconifiedTextView(mContext, item);
        view.setText(item.getText());
        view.setInfo(item.getPathInfo());
        view.setIcon(item.getIcon());
        view.setType(getType(item));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Only mode 251 shows the boxes; any other value hides them, but the checked flags stay on
        // the items.
        checkBox.setVisibility(mSelectMode == 251 ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isChecked());
        return view;
    }

    /**
     * The file's extension in capitals, e.g. "ZIP"; empty for folders and names without one.
     */
    private static String getType(IconifiedText item) {
        String name = item.getText();
        int dot = name.lastIndexOf('.');
        if (IconifiedText.DIRECTORYMIMETYPE.equals(item.getMiMeType()) || dot < 0) {
            return "";
        }
        // Everything after the last dot: "Vol.1.zip" gives "ZIP" and "notes." gives an empty
        // string.
        return name.substring(dot + 1).toUpperCase();
    }
}
