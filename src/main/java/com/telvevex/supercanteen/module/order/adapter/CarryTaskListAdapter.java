/*
 * Lists carry tasks for one page type, kept unique and sorted with the newest update time first,
 * plus a map from task id to task for lookups. Adding and removing tasks update both the list and
 * the map, then refresh the list view. getView asks CarryTaskItemViewResolver for the resolver
 * registered under the page type, so one must have been constructed for it. A recycled row is
 * reused only if it was built for the same page type.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvevex.supercanteen.module.order.domain.CarryTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CarryTaskListAdapter extends BaseAdapter {

	/**
	 * Key for the page type a row was built for; its top byte 0x7F lets View.setTag(int, Object)
	 * accept it.
	 */
	private static final int TAG_ITEM_VIEW_TYPE = Integer.MAX_VALUE;

	private Context mContext;
	
	private int mPageType;

	private List<CarryTask> tasks;
	
	private HashMap<String, CarryTask> mTaskMapping = new HashMap<String, CarryTask>(4);
	
	private final Runnable mRefreshTask = new Runnable() {

		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	private final Handler mHandler;
	
	/**
	 * Orders by update time descending, so the task with the later update time comes first.
	 */
	public static final Comparator<CarryTask> TASK_COMPARATOR = new Comparator<CarryTask>() {

		@Override
		public int compare(CarryTask lhs, CarryTask rhs) {
			return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
		}
	};

	public CarryTaskListAdapter(Context context, int pageType) {
		mContext = context;
		mPageType = pageType;
		mHandler = new Handler();
	}
	
	public void addTaskList(List<CarryTask> taskList) {
		// Null or empty input changes nothing and skips the refresh.
		if (null == taskList || taskList.isEmpty())
			return;
		
		if (tasks == null) {
			tasks = new ArrayList<CarryTask>(taskList.size() * 2);
		}
		List<CarryTask> localTaskList = tasks;
		
		for (CarryTask task : taskList) {
			// Duplicates are found with contains, which uses the task's equals, so tasks already
			// present are skipped and not mapped again.
			if (!localTaskList.contains(task)) {
				localTaskList.add(task);
				mTaskMapping.put(task.getTaskId(), task);
			}
		}
		Collections.sort(localTaskList, TASK_COMPARATOR);

		notifyDataSetChanged();
	}
		
    public void addTask(CarryTask task) {
    	if (null == task) return;
    	
    	if (tasks == null) {
    		tasks = new ArrayList<CarryTask>();
    	}
    	
        if (!tasks.contains(task)) {
            tasks.add(task);
            mTaskMapping.put(task.getTaskId(), task);
            Collections.sort(tasks, TASK_COMPARATOR);
            notifyDataSetChanged();
        }
    }
    
    public void removeTask(CarryTask task) {
        if (tasks == null)
            return;

        // Removes the task equal to the given one, then drops the map entry for its id and
        // refreshes only if something was removed.
        if (tasks.remove(task)) {
            mTaskMapping.remove(task.getTaskId());
            notifyDataSetChanged();
        }
    }
    
    public void clear() {
        mTaskMapping.clear();
    	if (tasks != null)
    		tasks.clear();
        // The refresh runs inside this call, so the list sees the emptied data at once.
        notifyDataSetChanged();
    }
    
    public CarryTask findCarryTaskById(String taskId) {
        return mTaskMapping.get(taskId);
    }

	@Override
	public int getCount() {
		return tasks != null ? tasks.size() : 0;
	}

	@Override
	public CarryTask getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarryTaskItemViewResolver viewResolver = CarryTaskItemViewResolver.getResolver(mPageType);
		if (convertView == null) {
			convertView = viewResolver.resolveView(mContext, position, this);
			convertView.setTag(TAG_ITEM_VIEW_TYPE, mPageType);
		}
		
		// A row tagged with a different page type is discarded and a new one inflated, so a row is
		// never bound with another page's layout.
		int cachedItemViewType = (Integer) convertView.getTag(TAG_ITEM_VIEW_TYPE);
		if (cachedItemViewType != mPageType) {
			convertView = viewResolver.resolveView(mContext, position, this);
			convertView.setTag(TAG_ITEM_VIEW_TYPE, mPageType);
		}
		
		CarryTask task = getItem(position);
		viewResolver.bindView(mContext, convertView, position, task);

		return convertView;
	}
}
