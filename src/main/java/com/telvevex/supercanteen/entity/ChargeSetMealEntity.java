/*
 * Holds a paged set-meal list reply: result code, message, page number, page size and total pages,
 * plus a RESULT list. Each item carries merchant and commodity IDs, name, prices, sales, stock,
 * level, comment count, sale state and time, a type ID, and attribute name/value pairs.
 */
package com.telvevex.supercanteen.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 套饭对象
 */
public class ChargeSetMealEntity extends BaseEntity {

	/**
	 * The nested types implement Serializable themselves, because Java serialization of the outer
	 * entity needs every object it references to be serializable.
	 */
	public static class RESULTEntity implements Serializable {

		public static class COMMODITYTYPEEntity implements Serializable {
			public String TYPE_ID;
		}

		// 商品属性值
		public static class ATTRIBUTESEntity implements Serializable {
			public String ATTR_NAME;
			public String ATTR_VALUE;
		}

		public int COMMENT_COUNT;
		// 商家ID
		public int MERCHANT_ID;
		// 商品ID
		public String COMMODITY_ID;
		// 商品类型ID
		public COMMODITYTYPEEntity COMMODITY_TYPE;
		// 商家名字
		public String MERCHANT_NAME;
		// 商品属性
		public List<ATTRIBUTESEntity> ATTRIBUTES;
		// 商品名字
		public String NAME;
		// 销售量
		public int SALES_VOLUME;
		// 原始价格
		public double ORIGINAL_PRICE;
		// 是否在售
		public boolean ON_SALE;
		// 售卖时间
		public String ON_SALE_TIME;
		// 价格
		public double PRICE;
		// 等级
		public int LEVEL;
		// 库存
		public int INVENTORY;

	}

	// 序列号
	public static final long serialVersionUID = -3006747020196554931L;
	// 返回代码
	public String RESULT_CODE;
	// 所有套饭对象
	public List<RESULTEntity> RESULT;
	// 返回的信息
	public String MSG;
	public int TOTAL_PAGES;
	public int PAGE;
	public int PAGESIZE;
}
