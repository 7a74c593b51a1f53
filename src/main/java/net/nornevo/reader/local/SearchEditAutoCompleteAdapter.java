/*
 * Suggests comic names for a search field: each typed constraint is looked up off the UI thread
 * through TableMetaComic.getNameCursor, the column named by `from` is bound to view `to`, and a
 * chosen row turns into that column's text.
 */
package net.nornevo.reader.local;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import net.nornevo.reader.db.TableMetaComic;

public class SearchEditAutoCompleteAdapter extends SimpleCursorAdapter {

	Context context;
	private String queryField;

	public SearchEditAutoCompleteAdapter(Context context, int layout,
			Cursor c, String from, int to) {
		super(context, layout, c, new String[] { from }, new int[] { to });
		this.context = context;
		this.queryField = from;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (constraint != null) {
			// The cast needs the constraint to actually be a String; any other CharSequence type
			// throws ClassCastException.
			return TableMetaComic.getNameCursor(context,
					(String) constraint);
		}
		return null;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		final int columnIndex = cursor.getColumnIndex(queryField);
		final String str = cursor.getString(columnIndex);
		if (cursor.isClosed()) {
			cursor.close();
		}
		return str;
	}

}
