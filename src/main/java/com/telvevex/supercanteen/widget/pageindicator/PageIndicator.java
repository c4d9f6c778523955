/*
 * Contract for an indicator that binds to a ViewPager, hears its page changes, forwards them to
 * another listener and refreshes when the data changes.
 */
package com.telvevex.supercanteen.widget.pageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
