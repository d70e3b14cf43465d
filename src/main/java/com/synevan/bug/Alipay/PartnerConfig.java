/*
 * Merchant constants read by AliPayInterface: PARTNER and SELLER fill the order string, and
 * RSA_PRIVATE is the key the order is signed with.
 */
package com.synevan.bug.Alipay;

public class PartnerConfig {
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";
	
	// 合作商户ID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	
	// 商户收款账号
	public static final String SELLER = "seller@mail.example";
	
	// 商户私钥
	public static final String RSA_PRIVATE = "1111";
	
	// 支付宝公钥
	public static final String RSA_ALIPAY_PUBLIC = "2222";
	
	//用于支付的URL
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
