/*
 * List adapter that shows one canteen name per row, backed by a lazily created list. addCanteen
 * and setCanteenList fill the list without duplicates, using Canteen.equals, and notify the view
 * after each change. Each row view is expected to be a TextView.
 */
package com.telvevex.supercanteen.module.canteen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;

import java.util.ArrayList;
import java.util.List;

public class SimpleCanteenListAdapter extends BaseAdapter {
	
	private List<Canteen> mCanteenList;
	private Context mContext;
	
	public SimpleCanteenListAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * An existing canteen is swapped with the item at index instead of being inserted twice. For
	 * example, with [A,B,C], addCanteen(0, C) finds C at 2, puts A there and C at 0, giving
	 * [C,B,A]. The index must be valid for get or add on the current list.
	 */
	public void addCanteen(int index, Canteen canteen) {
		if (canteen != null) {
			if (mCanteenList == null) {
				mCanteenList = new ArrayList<Canteen>(10);
			}
			
			if (mCanteenList.contains(canteen)) {
				int oldIndex = mCanteenList.indexOf(canteen);
				Canteen tmp = mCanteenList.set(oldIndex, mCanteenList.get(index));
				mCanteenList.set(index, tmp);
			} else {
				mCanteenList.add(index, canteen);
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void setCanteenList(List<Canteen> canteens) {
		// A null or empty argument returns before notifyDataSetChanged, so the view keeps its
		// current rows.
		if (canteens == null || canteens.isEmpty()) {
			return;
		}
		
		if (mCanteenList == null) {
			mCanteenList = new ArrayList<Canteen>(canteens.size());
		}
		
		// Appends only canteens not already present, so existing rows keep their order.
		for (Canteen canteen : canteens) {
			if (!mCanteenList.contains(canteen)) {
				mCanteenList.add(canteen);
			}
		}		

		notifyDataSetChanged();
	}
	
	public void clearCanteens() {
		if (mCanteenList != null) {
			mCanteenList.clear();
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mCanteenList != null ? mCanteenList.size() : 0;
	}

	@Override
	public Canteen getItem(int position) {
		// getItem returns null only when the list was never created, and then getCount is 0, so
		// getView never sees a null item.
		return mCanteenList != null ? mCanteenList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.simple_canteen_item, null);
		}
		
		// The inflated layout root is cast straight to TextView.
		TextView canteenNameView = (TextView) convertView;
		canteenNameView.setText(getItem(position).getCanteenName());
		
		return convertView;
	}

}
