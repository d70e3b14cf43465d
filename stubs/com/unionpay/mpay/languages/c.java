/* Stand-in (UnionPay SDK, billing): the page texts. */
package com.unionpay.mpay.languages;

public final class c {
    public static final c aC = new c();

    public final String r = "银行卡支付";
    public final String X = "正在处理，请稍候...";
    public final String s = "确认支付";
    public final String t = "返回";
    public final String D = "我已阅读并同意";
    public final String as = "请先阅读并同意用户协议";
}
