/*
 * Renders a refund order row: the parent fills the shared dish fields, then the refund id, status,
 * amount and reason are written from the order's refund info. A report-merchant button is shown
 * only if the merchant has not been reported yet. The button keeps the order under
 * TAG_REPORT_MERCHANT, which its listener reads back to open the report screen.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.Refund;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

/**
 * 退款订单列表项渲染处理器
 */
public class RefundDishItemViewResolver extends
        AbstractDishItemViewResolver {

    @Override
    protected View resolveView(Context context, int position, OrderListAdapter adapter) {
        return View.inflate(context, R.layout.order_list_item_refund_layout, null);
    }

    @Override
    protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
        super.bindView(context, convertView, position, order);
        
        TextView refundId = (TextView)ViewHolder.get(convertView, R.id.refund_id);
        TextView status = (TextView)ViewHolder.get(convertView, R.id.status);
        TextView refundAmount = (TextView)ViewHolder.get(convertView, R.id.refund_amount);
        TextView refundReason = (TextView)ViewHolder.get(convertView, R.id.refund_reason);
        
        Button reportMerchantBtn = (Button)convertView.findViewById(R.id.report_merchant);
        // The order is set on every bind, so a recycled row reports the order it now shows.
        reportMerchantBtn.setTag(TAG_REPORT_MERCHANT, order);
        reportMerchantBtn.setOnClickListener(mClickListener);
        // Visibility is set in both branches because the row may be reused from an order whose
        // merchant was already reported.
        if(order.isReportedMerchant()) {
            reportMerchantBtn.setVisibility(View.GONE);
        } else {
            reportMerchantBtn.setVisibility(View.VISIBLE);
        }
        
        Refund refundInfo = order.getRefundInfo();
        // Without refund info, the four text fields are not written.
        if(refundInfo != null) {
            refundId.setText(refundInfo.getRefundId());
            status.setText(refundInfo.getStatus().getName());
            // The amount is formatted through the price_per_copy string resource.
            refundAmount.setText(context.getString(R.string.price_per_copy, refundInfo.getAmount()));
            refundReason.setText(refundInfo.getReason());
        }
    }
    
    @Override
    protected int forViewType() {
        return OrderListPagerType.REFUND.getPagerType();
    }
    
    /**
     * Equals 536870911 (0x7FFFFFFF shifted right by two); setTag and getTag must use this same
     * key.
     */
    private static final int TAG_REPORT_MERCHANT = Integer.MAX_VALUE >>> 2;
    /**举报商家**/
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Read as Order<Dish>; because generics are erased, the cast checks only that the tag
            // is an Order.
            Order<Dish> order = (Order<Dish>) v.getTag(TAG_REPORT_MERCHANT);
            UiUtil.launchReportMerchantUI(v.getContext(), order);
        }
    };

}
