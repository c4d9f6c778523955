/*
 * Models an order that Gson maps to and from JSON through its upper-case SerializedName keys,
 * generic over the item type held in its detail lines. A cart's prepareOrder fills the user,
 * merchant, order type, period, commodity type, details and amount, while fields such as status,
 * times and refund info are read from replies. Identity is the order id alone: equals and hashCode
 * both read it, so it has to be set before orders are compared or put into hash-based collections.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.commodity.domain.CommodityType;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.user.domain.User;

import java.io.Serializable;
import java.util.List;

public class Order<T extends ShoppingAble> implements Serializable {

	/**
	 * Fixed so that Java serialization of orders keeps matching this class across compatible
	 * changes.
	 */
	private static final long serialVersionUID = 5068340007671891329L;
	
	@Expose
	@SerializedName("DETAIL_LIST")
	private List<OrderDetail<T>> mDetailList;
	
	@SerializedName("PAY_TYPE")
	private PayType mPayType;
	
	@SerializedName("AMOUNT")
	private float mAmount;
	
	@Expose
	@SerializedName("ORDER_STATUS")
	private OrderStatus mOrderStatus;
	
	@Expose
	@SerializedName("COLLAR_TIME")
	private String mCollarTime;
	
	@Expose
	@SerializedName("LEAVE_WORDS")
	private String mLeaveWords;
	
	@Expose
	@SerializedName("USER")
	private User mUser;
	
	@Expose
	@SerializedName("MERCHANT")
	private Merchant mMerchant;
	
	@Expose
	@SerializedName("ORDER_TYPE")
	private OrderType mOrderType;
	
	/**
	 * Filled from ATTACHED_CARRY_TASK on parsing, but isCarrytaskAttached does not read it.
	 */
	@SerializedName("ATTACHED_CARRY_TASK")
	private boolean mCarrytaskAttached;
	
	@SerializedName("COMMODITY_TYPE")
	private CommodityType mCommodityType;
	
	@SerializedName("COMMENT_STATUS")
	private int mCommentStatus;
	
	@SerializedName("ORDER_ID")
	private String mOrderId;
	
	@SerializedName("MERGE_PAY_ORDER_ID")
	private String mMergePayOrderId;

	/**
	 * Starts as white; because Order has a no-argument constructor, Gson runs this initializer,
	 * and the value stays when a reply has no COLOR key.
	 */
	@SerializedName("COLOR")
	private String mColor = "#FFFFFF";
	
	@Expose
	@SerializedName("CONFIRM_TYPE")
	private int mConfirmType;
	
	@SerializedName("TRADE_TIME")
	private String mTradeTime;
	
	@SerializedName("EXPIRE_TIME")
	private String mExpireTime;
	
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
	@Expose
	@SerializedName("PERIOD")
	private DishPeriod mPeriod;
	
	@SerializedName("REPORTED_MERCHANT")
	private boolean mReportedMerchant;
	
	@SerializedName("REFUND_INFO")
	private Refund mRefundInfo;
	
	@SuppressWarnings("unused")
	private int id;
	
	public void setId(int id){
		this.id = id;
	}
	
	public Merchant getMerchant() {
		return mMerchant;
	}

	public void setMerchant(Merchant mMerchant) {
		this.mMerchant = mMerchant;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String mOrderId) {
		this.mOrderId = mOrderId;
	}
	
	public String getMergePayOrderId() {
		return mMergePayOrderId;
	}

	public void setMergePayOrderId(String mergePayOrderId) {
		mMergePayOrderId = mergePayOrderId;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	/**
	 * Derived from the order type: true only for CARRY, false for PURCHASE or a null type.
	 */
	public boolean isCarrytaskAttached() {
		return OrderType.CARRY == mOrderType;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}

	public String getCollarTime() {
		return mCollarTime;
	}

	public void setCollarTime(String mCollarTime) {
		this.mCollarTime = mCollarTime;
	}

	public String getExpireTime() {
		return mExpireTime;
	}

	public void setExpireTime(String mExpireTime) {
		this.mExpireTime = mExpireTime;
	}

	public String getTradeTime() {
		return mTradeTime;
	}

	public void setTradeTime(String mTradeTime) {
		this.mTradeTime = mTradeTime;
	}

	public String getLeaveWords() {
		return mLeaveWords;
	}

	public void setLeaveWords(String leaveWords) {
		this.mLeaveWords = leaveWords;
	}

	public void setCommodityType(CommodityType type){
		this.mCommodityType = type;
	}
	
	public CommodityType getCommodityType(){
		return mCommodityType;
	}

	public DishPeriod getPeriod() {
		return mPeriod;
	}

	public void setPeriod(DishPeriod mPeriod) {
		this.mPeriod = mPeriod;
	}

	public float getAmount() {
		return mAmount;
	}

	public void setAmount(float amount) {
		this.mAmount = amount;
	}

	public OrderStatus getOrderStatus() {
		return mOrderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus) {
		this.mOrderStatus = orderStatus;
	}

	public OrderType getOrderType() {
		return mOrderType;
	}

	public void setOrderType(OrderType orderType) {
		this.mOrderType = orderType;
	}

	public PayType getPayType() {
		return mPayType;
	}

	public void setPayType(PayType payType) {
		this.mPayType = payType;
	}

	public List<OrderDetail<T>> getDetailList() {
		return mDetailList;
	}

	public void setDetailList(List<OrderDetail<T>> mDetailList) {
		this.mDetailList = mDetailList;
	}

	public int getCommentStatus() {
		return mCommentStatus;
	}

	public void setCommentStatus(int commentStatus) {
		this.mCommentStatus = commentStatus;
	}

	public String getColor() {
		return mColor;
	}

	public void setColor(String mColor) {
		this.mColor = mColor;
	}

	public int getConfirmType() {
		return mConfirmType;
	}

	public void setConfirmType(int confirmType) {
		this.mConfirmType = confirmType;
	}
	
	public boolean isReportedMerchant() {
		return mReportedMerchant;
	}

	public void setReportedMerchant(boolean reportedMerchant) {
		mReportedMerchant = reportedMerchant;
	}
	
	public Refund getRefundInfo() {
		return mRefundInfo;
	}

	public void setRefundInfo(Refund refundInfo) {
		mRefundInfo = refundInfo;
	}

	/**
	 * Joins each detail's summary with commas, so summaries a and b give "a,b"; a null or empty
	 * detail list gives an empty string.
	 */
	public String getSummary(){
		if (mDetailList != null) {
			StringBuilder sb = new StringBuilder();
			for(OrderDetail<T> detail:mDetailList){
				sb.append(detail.getSummary()).append(",");
			}
			// drop the trailing separator
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		return "";
	}

	/**
	 * Compares only order ids, so orders with different item types but the same id are equal; a
	 * null id on this order throws NullPointerException, while a null id on the other one gives
	 * false.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Order<?>))
			return false;
		Order oo = (Order) o;
		return this.mOrderId.equals(oo.mOrderId);
	}

	/**
	 * Hashes the id alone to stay consistent with equals, and also throws when the id is null.
	 */
	@Override
	public int hashCode() {
		return this.mOrderId.hashCode();
	}

}
