/*
 * Callbacks to the host app: exit, successful login with account, sign and timestamp, and
 * cancelled login.
 */
package com.synevan.bug;

public interface HUCNSDkListener {

    public void exitApp(); // 退出APP

    public void LoginSuccess(String account, String sign, String timestamp); // 成功登录

    public void cancelLogin(); // 取消登录
}
