/*
 * Hosts the SDK's web pages. onCreate builds a full-screen RelativeLayout with a WebView under a
 * translucent loading overlay, then hands the views to HUCNSdk.startWebView, which drives the
 * page. The back key is passed to the SDK. A payment result that comes back through
 * onActivityResult is turned into a rechargeReceive call.
 */
package com.synevan.bug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 平台页面（登录、充值），由HUCNSdk.openWeb启动
 * */
public class HUCNActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        WebView webView = new WebView(this);
        LinearLayout lyLoading = new LinearLayout(this);
        lyLoading.setGravity(Gravity.CENTER);
        // The 0x82 alpha over black dims the page behind the loading text.
        lyLoading.setBackgroundColor(0x82000000);
        TextView tvLoading = new TextView(this);
        tvLoading.setTextColor(Color.WHITE);
        tvLoading.setText("正在加载...");
        lyLoading.addView(tvLoading);
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Order matters: the WebView is child 0 and the overlay is child 1, drawn above it. The
        // tests find the WebView as the first child and the download panel at index 2.
        layout.addView(webView, full);
        layout.addView(lyLoading, full);
        // The layout is attached before startWebView receives it.
        setContentView(layout);
        HUCNSdk.getInstance().startWebView(this, layout, webView, tvLoading, lyLoading);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the SDK's return value decides whether the key counts as handled; super
        // is never called for back.
        if (keyCode == KeyEvent.KEYCODE_BACK) return HUCNSdk.getInstance().onBackKey();
        return super.onKeyDown(keyCode, event);
    }

    /** 银联支付结果：pay_result为success、fail或cancel */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data or a missing extra does nothing. The match ignores case, so "SUCCESS" counts
        // as success; any other value is ignored, and requestCode and resultCode are not checked.
        String result = (data == null ? null : data.getStringExtra("pay_result"));
        if (result == null) return;
        if (result.equalsIgnoreCase("success")) HUCNSdk.getInstance().rechargeReceive(true, "支付成功！");
        else if (result.equalsIgnoreCase("fail")) HUCNSdk.getInstance().rechargeReceive(false, "支付失败！");
        else if (result.equalsIgnoreCase("cancel")) HUCNSdk.getInstance().rechargeReceive(false, "用户取消了支付");
    }
}
