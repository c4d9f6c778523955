/*
 * A list row tagged as a plain item or as a section header, wrapping a Comparable payload with
 * mutable section and list positions. Equality and hash depend on the type and the payload only,
 * so the same payload as ITEM and as SECTION are different rows. Ordering ignores the type and
 * compares payloads alone.
 */
package com.telvevex.supercanteen.widget.pinned;

public class Item implements Comparable<Item>
{
    /**
     * The adapter returns these values directly as view types and uses SECTION to decide which
     * rows are pinned.
     */
    public static final int ITEM = 1;
    public static final int SECTION = 2;

    public final int type;
    public final Comparable item;
    public int sectionPosition;
    public int listPosition;

    public Item( int type, Comparable section )
    {
        this.type = type;
        this.item = section;
    }

    public int getType()
    {
        return type;
    }

    public Object getItem()
    {
        return item;
    }

    public int getSectionPosition()
    {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition)
    {
        this.sectionPosition = sectionPosition;
    }

    public int getListPosition()
    {
        return listPosition;
    }

    public void setListPosition( int listPosition )
    {
        this.listPosition = listPosition;
    }

    @Override
    public boolean equals( Object o )
    {
        boolean result = false;
        if (o instanceof Item) {
            Item mo = (Item) o;
            result = this.type == mo.type;
            if (result) {
                // Two null payloads count as equal; positions take no part in equality.
                result &= (this.item == null) ? (mo.item == null) : this.item.equals(mo.item);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = this.type;
        // Example: type 2 with a payload hash of 5 gives 2 * 37 + 5 = 79.
        hashCode = hashCode * 37 + (this.item != null ? this.item.hashCode() : 0);
        return hashCode;
    }

    @Override
    public int compareTo( Item another )
    {
        // Only payloads are compared, so a header and an item with equal payloads compare as 0
        // even though equals reports them as different.
        return this.item.compareTo( another.item );
    }

    @Override
    public String toString()
    {
        return item != null ? item.toString() : "";
    }
}
