/*
 * Binds rows for carry-task orders on top of the base dish binding, showing the carry indicator
 * and wiring the detail, cancel, confirm and fate buttons to one shared listener. Each button
 * carries the order under TAG_ORDER, and cancel, confirm and detail also carry the row view under
 * TAG_CONVERT_VIEW. Confirm and cancel read the pager type attached to that row and pass it with
 * the order to OrderHandlerManager. Detail opens the carry-task screen by order id, and fate opens
 * the pay-success screen.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;

class CarryTaskDishItemViewResolver extends AbstractDishItemViewResolver {

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The pager type comes from the row, not the button, so bindView must tag the button
			// with its row view.
			case R.id.confirm_carry_task:
				OrderListPagerType pageType = getAttachedOrderListPagerType((View)v.getTag(TAG_CONVERT_VIEW));
				Order<ShoppingAble> order = (Order<ShoppingAble>) v.getTag(TAG_ORDER);
				OrderHandlerManager.fireConfirmCarryTaskAndOrder(pageType, order);
				break;
			case R.id.cancel_carry_task:
				pageType = getAttachedOrderListPagerType((View)v.getTag(TAG_CONVERT_VIEW));
				order = (Order<ShoppingAble>) v.getTag(TAG_ORDER);
				OrderHandlerManager.fireCancelCarryTask(pageType, order);
				break;
			case R.id.carry_task_detail:
				order = (Order<ShoppingAble>) v.getTag(TAG_ORDER);
				String orderId = order.getOrderId();
				UiUtil.launchCarryTaskDetailUI(v.getContext(), orderId, null);
				break;
			case R.id.fate:
				order = (Order<ShoppingAble>) v.getTag(TAG_ORDER);
				UiUtil.launchPaySuccessUI(v.getContext(), order);
				break;
			}
		}
	};

	@Override
	protected View resolveView(Context context, int position, OrderListAdapter adapter) {
		View orderView = View.inflate(context, R.layout.order_list_item_not_collar_carrytask, null);

		return orderView;
	}

	@Override
	protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
		super.bindView(context, convertView, position, order);

		convertView.findViewById(R.id.carry_indicator).setVisibility(View.VISIBLE);
		View carryTaskDetail = convertView.findViewById(R.id.carry_task_detail);
		carryTaskDetail.setOnClickListener(mClickListener);
		carryTaskDetail.setTag(TAG_ORDER, order);
		carryTaskDetail.setTag(TAG_CONVERT_VIEW, convertView);

		View cancelCarryTask = convertView.findViewById(R.id.cancel_carry_task);
		cancelCarryTask.setOnClickListener(mClickListener);
		cancelCarryTask.setTag(TAG_ORDER, order);
		cancelCarryTask.setTag(TAG_CONVERT_VIEW, convertView);

		View confirmCarryTask = convertView.findViewById(R.id.confirm_carry_task);
		confirmCarryTask.setOnClickListener(mClickListener);
		confirmCarryTask.setTag(TAG_ORDER, order);
		confirmCarryTask.setTag(TAG_CONVERT_VIEW, convertView);
		
		// Only the order is stored here because the fate branch of the listener needs nothing
		// else.
		Button fateBtn = (Button)convertView.findViewById(R.id.fate);
		fateBtn.setTag(TAG_ORDER, order);
		fateBtn.setOnClickListener(mClickListener);
	}

	/**
	 * Registers this resolver under view type 0.
	 */
	@Override
	protected int forViewType() {
		return 0;
	}
}
