/*
 * Array adapter that inflates one row layout, reusing convertView when given, and leaves filling
 * each row to the subclass's bindView. add ignores a null item and addAll a null collection, and
 * both skip items already in the adapter, compared through List.contains and so by equals.
 */
package com.telvevex.supercanteen.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telvevex.supercanteen.common.utils.reflection.ReflectionUtils;

import java.util.Collection;
import java.util.List;

public abstract class GenericArrayAdapter<T> extends ArrayAdapter<T> {

	private int mResource;
	private LayoutInflater mInflater;

	public GenericArrayAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	public GenericArrayAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	public GenericArrayAdapter(Context context, int resource, List<T> objects) {
		// getView is overridden, so the base class's text-view lookup with this 0 id is not used
		// for rows.
		super(context, resource, 0, objects);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	public GenericArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, 0, objects);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View view;
		if (convertView == null) {
			// attachToRoot is false because the list view attaches the returned row itself; parent
			// still supplies the layout params.
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		T item = getItem(position);
		bindView(position, view, item);

		return view;
	}

	protected abstract void bindView(int position, View view, T item);

	// Reads ArrayAdapter's private "mObjects" list to skip items already present
	@Override
	public void addAll(Collection<? extends T> collection) {
		if (collection != null) {
			List<T> objects = (List<T>) ReflectionUtils.getFieldValue(this, "mObjects");
			// Each super.add appends to the same list before the next check, so repeats within the
			// collection are also dropped: [a, b] plus [b, c, c] gives [a, b, c].
			for (T t : collection) {
				if (!objects.contains(t)) {
					super.add(t);
				}
			}
		}

	}

	@Override
	public void add(T object) {
		if(object != null) {
			List<T> objects = (List<T>) ReflectionUtils.getFieldValue(this, "mObjects");
			if (!objects.contains(object)) {
				super.add(object);
			}
		}
	}

}
