package com.synevan.bug;

public interface HUCNSDkListener {

    public void exitApp(); // 退出APP

    public void LoginSuccess(String user_id, String auth_token, String user_name); // 成功登录

    public void cancelLogin(); // 取消登录
}
