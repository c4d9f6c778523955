/*
 * Stand-in for PinnedSectionListView (com.hb.views), which no registry serves: a ListView whose
 * adapter marks which item view types are section headers to pin. This stand-in lists the items
 * as a plain ListView does; section headers scroll with the list and are not pinned on top.
 */
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    /** An adapter whose section header views can be pinned. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
