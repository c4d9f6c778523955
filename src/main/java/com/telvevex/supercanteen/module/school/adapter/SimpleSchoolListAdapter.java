/*
 * Shows each SchoolInfo as one list row from simple_schoollist_item, with the school name as the
 * row's only text.
 */
package com.telvevex.supercanteen.module.school.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;

/**
 * 用于显示学校列表
 */
public class SimpleSchoolListAdapter extends GenericArrayAdapter<SchoolInfo> {

	public SimpleSchoolListAdapter(Context context) {
		super(context, R.layout.simple_schoollist_item);
	}

	@Override
	protected void bindView(int pos, View view, SchoolInfo data) {
		// The cast only works if the row view passed in is itself a TextView.
		TextView tv = (TextView) view;
		tv.setText(data.getSchoolName());
	}

}
