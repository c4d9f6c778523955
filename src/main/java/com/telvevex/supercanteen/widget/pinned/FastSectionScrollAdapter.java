package com.telvevex.supercanteen.widget.pinned;

import android.content.Context;
import android.widget.SectionIndexer;

/**
 * Section adapter that also serves as the list's SectionIndexer for fast scrolling: the sections
 * are the SECTION items, in list order.
 */
public abstract class FastSectionScrollAdapter extends SimpleSectionViewAdapter implements SectionIndexer
{
    private Item[] mSections = new Item[0];
    private int mSectionCount;

    public FastSectionScrollAdapter( Context context )
    {
        super( context );
    }

    @Override
    protected void prepareSections( int sectionsNumber )
    {
        mSections = new Item[sectionsNumber];
        mSectionCount = 0;
    }

    @Override
    protected void onSectionAdded( Item section, int sectionPosition )
    {
        section.setSectionPosition( mSectionCount );
        section.setListPosition( sectionPosition );
        mSections[mSectionCount++] = section;
    }

    @Override
    public Object[] getSections()
    {
        return mSections;
    }

    @Override
    public int getPositionForSection( int section )
    {
        if( mSections.length == 0 )
            return 0;
        section = Math.max( 0, Math.min( section, mSections.length - 1 ) );
        return mSections[section].getListPosition();
    }

    @Override
    public int getSectionForPosition( int position )
    {
        // The last section that starts at or before the position.
        for( int i = mSections.length - 1; i >= 0; i-- )
        {
            if( mSections[i].getListPosition() <= position )
                return i;
        }
        return 0;
    }
}
