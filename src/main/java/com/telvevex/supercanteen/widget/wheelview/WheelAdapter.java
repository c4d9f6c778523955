package com.telvevex.supercanteen.widget.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
	/**
	 * @param index the item index
	 * @return the wheel item text
	 */
    public String getItem(int index);
    
	/**
	 * @return the items count
	 */
    public int getItemsCount();
    
	/**
	 * @return the maximum item length
	 */
    public int getMaximumLength();
}
