package com.synevan.bug;

/**
 * 正则处理基类
 * */
public class HUCNRegex {

    /**
     * 用户信息,用户名1-20位,用户ID1-30位，用|隔开下：admin.admin|test.test
     */
    public static final String USER_INFO = "^[a-zA-Z0-9\\-\\_]{1,20}\\.[a-zA-Z0-9\\-\\_]{1,30}(?:\\|[a-zA-Z0-9\\-\\_]{1,20}\\.[a-zA-Z0-9\\-\\_]{1,30})*$";
}
