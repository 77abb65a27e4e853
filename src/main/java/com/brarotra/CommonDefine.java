/*
 * Shared constants: short string keys, integer action codes, result codes and request codes for
 * activity results and permissions. None of these is computed, so their values matter only when
 * compared against the same constant elsewhere. Changing a value changes every comparison that
 * uses it.
 */
package com.brarotra;

public class CommonDefine {
	public static final String action = "act";
	public static final String orderId = "orderid";
	public static final String productSKU = "sku";
	public static final String productPrice = "pri";
	public static final String extData = "ext";
	public static final String error = "err";
	public static final String receipt = "d_rep";
	public static final String signature = "d_sig";
	public static final String payType = "pt";
	public static final String products = "products"; 
	public static final String supportGP = "supportGP";
	public static final String rank = "perf";
	
	public static final int Action_init = 1;
	public static final int Action_login = 2;
	public static final int Action_logout = 3;
	public static final int Action_pay = 4;
	public static final int Action_product = 100;
	public static final int Action_Refer = 101;
	public static final int Action_GAID = 102;
	
	/**
	 * Request code that DeviceUtils.GetWritePermission passes with the storage-permission request.
	 * The permission-result callback must check this same number to recognise the answer.
	 */
	public static final int PERMISSION_REQUEST = 1111;
	
	public static final int ERROR_SUCCESS = 1;
	public static final int ERROR_UNKNOWN = -200;
	public static final int ERROR_NOT_WECHAT = -202;
	public static final int ERROR_NOT_ALIPAY = -203;
	public static final int ERROR_NOT_SUPPORT = -100;

	public static final int GooglePlusSignin = 2223;
	public static final int Checkout_request = 2222;
	public static final int Alipay_request = 2224;
	
	public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
	public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;
	
	
}
