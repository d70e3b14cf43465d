package com.synevan.bug;

import android.app.Activity;

/**
 * 广告界面，下载通知以它为目标
 * */
public class ADVActivity extends Activity {
}
