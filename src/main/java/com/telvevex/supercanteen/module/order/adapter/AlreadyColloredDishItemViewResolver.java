/*
 * Binds rows of the already-collared order page. It marks the row with that pager type, runs the
 * base binding, and wires the delete, comment and fate buttons to itself with the row's order
 * stored on each button. Clicks read that order back and then fire a delete through
 * OrderHandlerManager or open the evaluation or pay-success screen.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;

public class AlreadyColloredDishItemViewResolver extends AbstractDishItemViewResolver implements View.OnClickListener {

	@Override
	protected View resolveView(Context context, int position, OrderListAdapter adapter) {
		View orderView = View.inflate(context, R.layout.order_list_item_already_collored_layout, null);
		return orderView;
	}

	@Override
	protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
		// Stored on the row so getAttachedOrderListPagerType can later tell which page the row
		// belongs to.
		attachOrderListPagerType(convertView, OrderListPagerType.ALREADY_COLLARED);
		super.bindView(context, convertView, position, order);
		
		View deleteOrder = convertView.findViewById(R.id.delete_order);
		View commentOrder = convertView.findViewById(R.id.comment_order);
		View fate = convertView.findViewById(R.id.fate);
		
		deleteOrder.setOnClickListener(this);
		commentOrder.setOnClickListener(this);
		fate.setOnClickListener(this);
		
		deleteOrder.setTag(TAG_ORDER, order);
		commentOrder.setTag(TAG_ORDER, order);
		fate.setTag(TAG_ORDER, order);
		
		// Both branches are needed because rows are reused: a comment status of 1 hides the
		// button, and any other value shows it again.
		if (order.getCommentStatus() == 1)
			commentOrder.setVisibility(View.GONE);
		else
			commentOrder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_order:
			OrderHandlerManager.fireDeleteOrder(OrderListPagerType.ALREADY_COLLARED, (Order) v.getTag(TAG_ORDER));
			break;
		case R.id.comment_order:
			final Order<ShoppingAble> order = (Order<ShoppingAble>) v.getTag(TAG_ORDER);
			UiUtil.launchMarkAndEvaluteUI(v.getContext(), (Order) order);
			break;
		case R.id.fate:
			UiUtil.launchPaySuccessUI(v.getContext(), (Order<ShoppingAble>) v.getTag(TAG_ORDER));
			break;
		}
	}

	/**
	 * Registers this resolver under the already-collared pager type.
	 */
	@Override
	protected int forViewType() {
		return OrderListPagerType.ALREADY_COLLARED.getPagerType();
	}
}
