/*
 * Serializable type for a merchant window entry; it declares no fields of its own.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import java.io.Serializable;

/**
 * Summary:商家窗口（商家信息中的 WINDOWS 列表项）
 */
public class MerchantWindow implements Serializable {

	private static final long serialVersionUID = 1L;
}
