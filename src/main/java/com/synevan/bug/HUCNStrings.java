/*
 * Shared constants in nested classes: intent extra keys, source codes for a waiting page, and
 * Chinese UI texts for common buttons and a payment-service install prompt.
 */
package com.synevan.bug;

/**
 * HUCN的一些默认值处理
 * */
public class HUCNStrings {

    /**
     * 一些公用用常量名
     * */
    public static class CommonZD {
        public final static String EXTRA_FROM = "hucnfrom";
        public final static String EXTRA_DOWN = "hucndown";
        public final static String EXTRA_OPEN_URL = "hucnopenurl";

        // 请求等待页面来源
        public final static int FROM_DOWN = 1; // 来源于下载读条
        public final static int FROM_OPEN_URL = 2; // 来源于打开网络链接
    }

    /**
     * 通用用字符串
     * */
    public static class CommonStr {

        /**
         * Each name is its own text set between $ signs, so code reads like the message it shows.
         */
        public final static String $返回$ = "返回";
        public final static String $退出$ = "退出";

        public final static String $确定$ = "确定";
        public final static String $取消$ = "取消";
        public final static String $关闭$ = "关闭";
    }

    /**
     * 一些支付的常量名
     * */
    public static class Recharge {
        /**
         * Texts shown while a payment service is checked and its installation is offered.
         */
        public static final String $正在检测安全支付服务版本$ = "正在检测安全支付服务版本";
        public static final String $支付宝控件安装后请重新充_C13$ = "支付宝控件安装后请重新充值";
        public static final String $安装提示$ = "安装提示";
        public static final String $为保证您的交易安全需要您_C46$ = "为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。";
    }
}
