/*
 * Lets list adapters fetch an item's child views by id through one static call.
 */
package com.telvevex.supercanteen.common;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a list item in a SparseArray kept as the item view's tag, so each id
 * is looked up with findViewById only once per item view.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
		// The first call on an item view creates the cache and takes over the tag, so the item
		// view's tag must not be used for anything else.
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			convertView.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			// An id that is not found is cached as null and is searched for again on the next
			// call.
			childView = convertView.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
