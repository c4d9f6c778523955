/*
 * Describes the request for a merchant's dish list for one dish period, sending the merchant id
 * and period under MERCHANT_ID and DISH_PERIOD and expecting a JSON list of Dish back.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import java.lang.reflect.Type;
import java.util.List;

public class LoadDishListRequest extends AbstractJsonHttpRequest<Dish> {

    private final static Type TYPE;

    static {
        // The anonymous TypeToken subclass keeps the generic List<Dish> type that erasure would
        // otherwise drop; it is built once and shared by every instance.
        TYPE = new TypeToken<List<Dish>>() {
        }.getType();
    }

    /**
     * Primitive int, so a request whose setter is never called carries merchant id 0.
     */
    @Expose
    @SerializedName("MERCHANT_ID")
    private int mMerchantId;
    @Expose
    @SerializedName("DISH_PERIOD")
    private DishPeriod mPeriod;

    public void setMerchantId(int merchantId) {
        mMerchantId = merchantId;
    }

    public void setPeriod(DishPeriod period) {
        mPeriod = period;
    }

    @Override
    protected String getRequestUri() {
        return "/merchant/appLoadDishList.action";
    }

    @Override
    protected Type complexResultType() {
        return TYPE;
    }
}
