/*
 * Represents one discounted shake (摇一摇) item that can be used both as a Commodity and as a
 * ShoppingAble. Name, merchant name and thumbnail come from the nested Dish when one is present
 * and otherwise fall back to the Commodity values. For shopping it is identified by its dish id
 * and priced at the shake price. Equality requires both the shake id and the dish to match.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.commodity.domain.Commodity;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.io.Serializable;

/**
 * Summary:摇一摇单品
 */

public class ShakeSettingItem extends Commodity implements Serializable, ShoppingAble {

	/**
	 * A fixed id keeps Java serialization from deriving one from the class shape, which includes
	 * the Commodity parent.
	 */
	private static final long serialVersionUID = -6993398403427237691L;
	
	// 摇一摇单品的ID
	@Expose
	@SerializedName("SHAKE_ID")
	private String shakeId;
	
	// 菜品编号
	@Expose
	@SerializedName("DISH_ID")
	private String dishId;
	
	// 摇一摇价格
	@SerializedName("SHAKE_PRICE")
	private float shakePrice;
	
	// 商品
	@Expose
	@SerializedName("DISH")
	private Dish mDish;
	
	// 剩余份数
	@SerializedName("SURPLUSSHU")
	private int surplusShu;
	
	// 是否需要配菜
	@SerializedName("REQUIRE_GARNISH")
	private boolean requireGarnish;
	
	@SerializedName("MERCHANT")
	private Merchant mMerchant;

    public String getDishId() {
        return dishId;
    }

    public void setDishId(String dishId) {
        this.dishId = dishId;
    }

    @Override
    public String getMerchantName() {
        // Uses the dish's merchant name when a dish is attached; without a dish, the Commodity
        // value is returned.
        return mDish != null ? mDish.getMerchantName() : super.getMerchantName();
    }

    @Override
    public String getName() {
        return mDish != null ? mDish.getDishName() : super.getName();
    }

    public String getShakeId() {
		return shakeId;
	}

	public void setShakeId(String shakeId) {
		this.shakeId = shakeId;
	}

	public float getShakePrice() {
		return shakePrice;
	}

	public void setShakePrice(float shakePrice) {
		this.shakePrice = shakePrice;
	}

	public Dish getDish() {
		return mDish;
	}

	public void setDish(Dish dish) {
		mDish = dish;
	}
	
	@Override
	public String getThumbnail() {
        return mDish != null ? mDish.getThumbnail() : super.getThumbnail();
    }

	public int getSurplusShu() {
		return surplusShu;
	}

	public void setSurplusShu(int surplusShu) {
		this.surplusShu = surplusShu;
	}

	public boolean isRequireGarnish() {
		return requireGarnish;
	}

	public void setRequireGarnish(boolean requireGarnish) {
		this.requireGarnish = requireGarnish;
	}

	@Override
	public String getShoppingId() {
		// Identifies the item by its dish id, so two shake items for the same dish share one
		// shopping id.
		return getDishId();
	}

	@Override
	public float getPrice() {
		// Reports the shake price in place of the Commodity price, so any code pricing through
		// getPrice sees the discounted amount.
		return getShakePrice();
	}
	
	public Merchant getMerchant() {
		return	mMerchant;
	}

	@Override
	public Commodity getCommodity() {
		// The item already is a Commodity, so it returns itself instead of a wrapped copy.
		return	this;
	} 
	
	@Override
    public boolean equals(Object o) {
        if (o instanceof ShakeSettingItem) {
            ShakeSettingItem that = (ShakeSettingItem) o;
            // Needs a non-null shake id and dish on this object; the dishes are compared with
            // Dish.equals.
            return this.getShakeId().equals(that.getShakeId()) && this.getDish().equals(that.getDish());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 37 * hash(dishId) + hash(shakeId); both ids must be non-null.
        int hashCode = getDishId().hashCode();
        hashCode = 37 * hashCode + getShakeId().hashCode();
        return hashCode;
    }  
}
