/*
 * Base for list adapters that keep arbitrary objects in an in-memory list, with subclasses
 * supplying getView. clear and add change the list without notifying the view, so callers must
 * call notifyDataSetChanged themselves.
 */
package telrotia.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ObjectListAdapter extends BaseAdapter {
	protected ArrayList<Object> items;
	protected Context context;

	public ObjectListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<Object>();
	}

	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public void add(Object object) {
		items.add(object);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}
}
