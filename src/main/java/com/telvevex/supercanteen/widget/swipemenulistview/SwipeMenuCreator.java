package com.telvevex.supercanteen.widget.swipemenulistview;

/**
 * Adds the menu items of each list item's swipe menu.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
