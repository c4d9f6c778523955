/*
 * Tab view carrying two integer drawable levels, one for the checked state and one for the
 * unchecked state, read from XML with a default of 0. CustomTabHost applies these levels to the
 * tab's top compound drawable when the tab is selected or deselected.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

public class CustomTab extends TextView
{
	private int mCheckedLevel;
	private int mUnCheckedLevel;
	
	public CustomTab(Context context)
	{
		this(context, null);
	}
	
	public CustomTab(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public CustomTab(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs)
	{
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomTabHost);
		// Indices 0 and 1 are positions in the CustomTabHost styleable array: the first gives the
		// checked level and the second the unchecked level.
		setCheckedLevel(array.getInt(0, 0));
		setUnCheckedLevel(array.getInt(1, 0));
		array.recycle();
	}
	
	public int getCheckedLevel()
	{
		return mCheckedLevel;
	}

	public void setCheckedLevel(int checkedLevel)
	{
		mCheckedLevel = checkedLevel;
	}

	public int getUnCheckedLevel()
	{
		return mUnCheckedLevel;
	}

	public void setUnCheckedLevel(int mUnCheckedLevel)
	{
		this.mUnCheckedLevel = mUnCheckedLevel;
	}

}
