/*
 * Base adapter for a pinned-section list backed by a flat list of Item rows, where SECTION rows
 * are the pinned headers. setItems copies the given rows, counts the sections, and calls
 * prepareSections once with that count. It then calls onSectionAdded for each section with its
 * index, and finally notifies observers. Subclasses override these hooks to build their section
 * lookups and supply the views. addItems appends by rebuilding the whole list through setItems.
 */
package com.telvevex.supercanteen.widget.pinned;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleSectionViewAdapter extends BaseAdapter
        implements PinnedSectionListView.PinnedSectionListAdapter
{
    /**
     * The adapter's own copy: setItems copies rows into it and keeps no reference to the caller's
     * list.
     */
    protected List<Item> mItems = new ArrayList<Item>( 10 );
    protected Context mContext;

    public SimpleSectionViewAdapter( Context context )
    {
        mContext = context;
    }

    /** Identify size of groups of items. Will be called after call to {@link #setItems(java.util.List)}.*/
    protected void prepareSections( int sectionsNumber ) { }

    /**
     * Add next section.
     * @param section is header item.
     * @param sectionPosition describe position in which this section will be situated according to original list.
     */
    protected void onSectionAdded( Item section, int sectionPosition ) { }

    public void setItems( List<Item> items )
    {
        // A null list keeps the current rows, but observers are still notified.
        if( items != null )
        {
            mItems.clear();
            mItems.addAll( items );

            // Example: rows [S, I, I, S, I] give prepareSections(2), then onSectionAdded for index
            // 0 and index 3.
            int sectionsNumber = 0;
            for( int i = 0, j = mItems.size(); i < j; i++ )
            {
                Item item = mItems.get( i );
                if( Item.SECTION == item.getType() )
                    sectionsNumber++;

            }

            prepareSections(sectionsNumber);

            for( int i = 0, j = mItems.size(); i < j; i++ )
            {
                Item item = mItems.get( i );
                if( Item.SECTION == item.getType() )
                    onSectionAdded( item, i );

            }
        }

        notifyDataSetChanged();
    }

    public void addItems( List<Item> items )
    {
        if( items != null )
        {
            // Old and new rows are merged into a fresh list and passed through setItems. The hooks
            // then run again over every row, so a subclass sees all sections again from index 0.
            List<Item> oldItems = new ArrayList<Item>( mItems );
            oldItems.addAll( items );
            setItems( oldItems );
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType( int position )
    {
        Item item = mItems.get( position );
        return item.getType();
    }

    @Override
    public boolean isItemViewTypePinned( int viewType )
    {
        // Only header rows stay pinned at the top while scrolling.
        return viewType == Item.SECTION;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem( int position )
    {
        Item item = mItems.get( position );
        // Returns the wrapped payload, not the Item, so callers that need the type must use
        // mItems.
        return item.item;
    }
}
