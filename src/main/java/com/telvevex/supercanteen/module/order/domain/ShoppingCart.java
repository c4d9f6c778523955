/*
 * Keeps a cart as an ordered list of distinct items plus a map from shopping id to unit count, and
 * the two have to change together. Items enter through incrementItem, counts fall through
 * decrementItem, and removeZeroItem, dropItem or dropItems take entries out of both. prepareOrder
 * then turns each item with a positive count into an order detail and totals the amount. The user
 * service is transient, so after the cart is deserialized initContext has to run before
 * prepareOrder.
 */
package com.telvevex.supercanteen.module.order.domain;

import android.content.Context;

import com.telvevex.supercanteen.module.commodity.domain.CommodityType;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShoppingCart<T extends ShoppingAble> implements Serializable {
	
	private static final long serialVersionUID = 2400095559701614465L;
	
	/**
	 * Unit count per shopping id; after decrements a key can map to 0 until removeZeroItem clears
	 * it.
	 */
	private HashMap<String, Integer> mItemMapping;
	private ArrayList<T> mCommodityList;
	
	private transient IUserService mUserService;
	
	public ShoppingCart(Context context){
		mItemMapping = new HashMap<String, Integer>(4);
		mCommodityList = new ArrayList<T>(10);
		
		mUserService = new UserServiceImpl(context);
	}
	
	public void initContext(Context context) {
		mUserService = new UserServiceImpl(context);
	}
	
	/**
	 * Casts each item to Dish and looks its count up by getDishId, so totals come out right only
	 * when every item is a Dish whose dish id equals its shopping id; for example, 3.5 times 2
	 * plus 4.0 times 1 gives 11.0.
	 */
	public float getShoppingCartTotalPirces(){
		if (mCommodityList.isEmpty()) {
			return 0;
		}
		float totalPices = 0;
		for(T commodity :mCommodityList){
			Dish dish = (Dish)commodity;
			float price = commodity.getPrice();
			int itemCount = getItemCount(dish.getDishId());
			totalPices = totalPices + itemCount * price;
		}
		return totalPices;
	}
	
	/**
	 * Adds exactly one unit per call whatever unitCount holds; on the first add the item joins the
	 * list once, matched by its equals.
	 */
	public void incrementItem(int unitCount, T commodity){
		Integer count = mItemMapping.get(commodity.getShoppingId());
		
		if (count == null) count = 0;
		if (!mCommodityList.contains(commodity))
			mCommodityList.add(commodity);
		mItemMapping.put(commodity.getShoppingId(), ++count);
	}
	
	/**
	 * Lowers the count by one without going below zero and leaves the item listed; an id that was
	 * never added is ignored.
	 */
	public void decrementItem(T commodity){
		Integer count = mItemMapping.get(commodity.getShoppingId());
		
		if (count != null){
			Integer itemCount = count - 1;
			
			if (itemCount < 0) itemCount = 0;
			
			if (itemCount >= 0)
				mItemMapping.put(commodity.getShoppingId(), itemCount);
		}
	}
	
	/**
	 * empty items from user's shopping cart
	 * 
	 * @param commodity
	 */
	public void dropItem(T commodity){
		mItemMapping.remove(commodity.getShoppingId());
		mCommodityList.remove(commodity);
	}
	
	public int getItemCount(String productId){
		Integer count = mItemMapping.get(productId);
		
		return count != null ? count : 0;
	}
	
	/**
	 * Sums units over listed items only, so counts 2 and 3 give 5.
	 */
	public int getTotalItemCount(){
		int count = 0;
		List<T> items = getItems();
		
		if (items != null && !items.isEmpty()){ 
			for(T item:items){
				count += getItemCount(item.getShoppingId());
			}
		}
		
		return count;
	}
	
	/**
	 * Returns a read-only view of the live list, so later cart changes show through it.
	 */
	public List<T> getItems(){
		return Collections.unmodifiableList(mCommodityList);
	}
	
	public void dropItems(){
		mCommodityList.clear();
		mItemMapping.clear();
	}
	
	public int indexOfItem(T item){
		return mCommodityList.indexOf(item);
	}
	
	/**
	 * Returns null when the cart holds no units; otherwise loadActiveUser has to return a user,
	 * because its id is read directly.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Order<T> prepareOrder(int merchantId, OrderType orderType,
			DishPeriod period){
		int itemCount = getTotalItemCount();
		
		if (itemCount > 0){
			Order<T> order = new Order<T>();
			User user = new User();
			user.setGender(null);
			user.setUserId(mUserService.loadActiveUser().getUserId());
			order.setUser(user);
			Merchant merchant = new Merchant();
			
			merchant.setMerchantId(merchantId);
			order.setMerchant(merchant);
			order.setOrderType(orderType);
			order.setPeriod(period);
			order.setCommodityType(CommodityType.DISH_TYPE);
			
			// Sized by total units, which is an upper bound on the number of detail lines.
			List<OrderDetail<T>> detailList = new ArrayList<OrderDetail<T>>(itemCount);
			
			order.setDetailList(detailList);
			
			float amount = 0;
			
			for(T item:getItems()){
				int cnt = getItemCount(item.getShoppingId());
				
				// Items left at zero by decrementItem are skipped, adding neither a line nor
				// anything to the amount.
				if (cnt > 0){
					amount += item.getPrice() * cnt;
					// The raw cast on the next line lets the Commodity returned by getCommodity be
					// stored in a detail typed by T.
					OrderDetail<T> detail = new OrderDetail<T>();
					((OrderDetail) detail).setCommodity(item.getCommodity());
					detail.setCount(cnt);
					detail.setPrice(item.getPrice());
					
					detailList.add(detail);
				}
			}
			order.setAmount(amount);
			
			return order;
		}else{
			return null;
		}
	}
	
	/**
	 * Removes each item whose count is zero from both the list and the map, keeping the two in
	 * step.
	 */
	public void removeZeroItem(){
		List<T> items = getItems();
		
		if (items != null && !items.isEmpty()){
			// iterate over a copy, since the backing list is modified in the loop
			for(T item : new ArrayList<T>(items)){
				if (getItemCount(item.getShoppingId()) == 0){
					mCommodityList.remove(item);
					mItemMapping.remove(item.getShoppingId());
				}
			}
		}
	}

}
