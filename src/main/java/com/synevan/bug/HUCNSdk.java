/*
 * Runs a game platform's login, recharge, status reporting and in-game update flows around a
 * WebView that HUCNActivity supplies. The game calls InitSdk, then Login or Recharge; these store
 * a URL in openLoadUrl and start HUCNActivity, whose startWebView loads that URL with the user
 * info in a header or user agent. Pages talk back by navigating to custom schemes such as login:,
 * toast:, sms:, alipay: or download:, which doWithUrl dispatches. A login result fills Account and
 * SessionId, is saved to preferences and is reported through the listener; ServerLogin and
 * GameExit then send signed status refreshes, and replies keep a five-minute heartbeat going.
 * Downloads exchange broadcasts with HUCNDownService, and its progress drives an overlay added to
 * the activity layout.
 */
package com.synevan.bug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synevan.bug.Alipay.AliPayInterface;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One mutable instance holds all SDK state; each InitSdk call builds a new instance and replaces
 * _instance. The Handler fields are built with the no-argument constructor, so they bind to the
 * looper of the thread that constructs the instance.
 */
public class HUCNSdk {
	/************************** 官方平台变量，厂商无需修改	**************************/
	private final long LOAD_TIMEOUT = 25000L;												// 加载超时判断时间，单位毫秒
	/**
	 * Swapped into HUCN_HOST only by the network-failure dialog, on the third failure while a
	 * login page is showing.
	 */
	private final String HUCN_HOST_BACKUP = "http://m2.gameportal.example";					// 备用平台地址
	private final String HUCN_LOGIN = "/mango_login.asp";									// 平台登录
	private final String HUCN_AUTO_LOGIN = "/mango_autologin.asp";							// 平台自动登录
	private final String HUCN_RECHARGE = "/mango_recharge.asp";								// 平台充值
	private final String HUCN_REFRESH_URL = "/mango_refresh.asp";							// 平台刷新地址
	private final String HUCN_RECORD_URL = "/mango_record.asp";								// 平台记录地址
	
	public static final int sdkVersion = 300;												// API版本号
	
	/**
	 * Static and mutable. Once the backup host is swapped in, every later URL builder and the
	 * official-site check in LoadUrl use it for the rest of the process.
	 */
	public static String HUCN_HOST = "http://m1.gameportal.example";						// 平台主地址，多次加载失败后改为备用地址

	/**
	 * Stays null until InitSdk runs, so getInstance returns null before that.
	 */
	private static HUCNSdk _instance = null;
	/**
	 * Root layout of HUCNActivity, set in startWebView; openDownLoad adds the download overlay to
	 * it.
	 */
	private RelativeLayout FullLayout;

	/**
	 * Filled lazily by getChannelInfo, and read again by downInstall when it writes channel data.
	 */
	private ChannelInfo channelInfo = null;													// 渠道信息
	/**
	 * Replaced by the channel's app id in getChannelInfo, and sent as appid or ap in platform
	 * URLs.
	 */
	private String channelAppId = "appid";													// 渠道编号
	private int apkScreenType = 0;															// 屏幕类型
	private int apkVersionCode = 0;															// 渠道包版本号
	private String apkVersionName = "1.0";													// 渠道包版本名

	/**
	 * Set from field 2 of the login record, which the login patterns limit to one digit, so it
	 * fits a byte.
	 */
	private byte showServerListMode = 0;													// 服务器显示模式
	/**
	 * Set from field 3 of the login record.
	 */
	private int defaultServerId = 0;														// 默认服务器编号

	/**
	 * 300000 ms is five minutes between heartbeat refreshes.
	 */
	private final long HEARTBEAT_DELAYMILLIS = 300000;										// 心跳间隔时间,毫秒
	
	/**
	 * CurrentPage decides what the back key and the network-failure dialog's negative button do.
	 */
	private final byte PAGE_LOGIN = 1;														// 进入登录界面
	private final byte PAGE_RECHARGE = 2;													// 进入充值界面

	/**
	 * With a value of 1, the first failed load reloads silently; the second and later failures
	 * show the retry dialog.
	 */
	private final byte ReloadMax = 1;														// 网络加载错误重试次数
	
	/**
	 * Account and SessionId are set by doLoginInfo. Until then, the URLs that concatenate them
	 * carry the text "null".
	 */
	private String Account = null;
	private String SessionId = null;														// Session
	private String UsName = null;															// 平台帐号的昵称
	private byte CurrentPage = 0;															// 当前页面（1为登录界面，2为充值界面）
	/**
	 * Raised in realFinished and capped at 10. A value of exactly 3 on a login page swaps in the
	 * backup host on retry.
	 */
	private byte loadErrCount = 0;															// 加载错误提示次数
	/**
	 * Reset to true only when a load starts while none is in progress, so a failure in either
	 * finish signal of a load stays recorded.
	 */
	private boolean isLoadSuccess = true;													// 目标地址是否加载成功
	/**
	 * realFinished runs twice per page (progress reaches 100 and onPageFinished), so a load counts
	 * as complete only when this reaches 2.
	 */
	private byte loadStep = 0;																// 当前加载步骤（0-1）
	/**
	 * Stays true from the first onPageStarted until the second realFinished call, so redirects
	 * inside one load do not reset isLoadSuccess.
	 */
	private boolean isLoading = false;														// 是否正在加载页面
	private String defUserAgent = null;														// 系统默认UserAgent
	/**
	 * Overwritten in getMbInfo during the constructor, before the FROYO check reads it. A
	 * non-numeric SDK string leaves it at 0, which selects the user-agent path.
	 */
	private int andVersion = 7;																// 安卓系统版本
	
	/**
	 * Holds 0 until the first RefreshStatus, then one of the HUCN_STATUS_ constants. GameExit
	 * skips the logout refresh while it is still 0.
	 */
	private byte userStatus = 0;															// 用户状态(0=安全退出1=已登录2=在线3=下线)
	private int userServerId = 0;															// 用户上次登录游戏的服务器编号
	/**
	 * Replaced by getImei, which runs inside getMbInfo in the constructor, so the logging check
	 * sees the device value.
	 */
	private String userImei = "null";														// IMEI
	
	/**
	 * The page startWebView loads first. It must be set before HUCNActivity builds its WebView.
	 */
	private String openLoadUrl = null;														// 加载入口地址
	
	/**
	 * Set in startWebView. saveUserInfo, the dialogs and the download code all need it, so they
	 * work only after the activity exists.
	 */
	private Activity hucnActivity = null;
	
	private HUCNSDkListener loginListener = null;

	// 下载专用 Start 
	private LinearLayout downLayout = null;
	private ProgressBar downProgress = null;
	private TextView downTitle = null;
	private Button btnDownCancel = null;
	private Button btnDownExit = null;
	private Button btnDownRedown = null;
	private Button btnDownInstall = null;
	/**
	 * True once a download has finished or failed; cancelDownLoad then closes the overlay without
	 * asking.
	 */
	private boolean downIsback = false;
	/**
	 * True from beginDownFile until pauseDownFile, and isDownApkIng reports it.
	 */
	private boolean isDownFile = false;
	/**
	 * File name taken after the last slash of the download URL; downInstall and downRedown look
	 * for it in the external storage root.
	 */
	private String downName = null;
	/**
	 * Download URL passed in the launch intent. It is opened after the first successful page load
	 * and then cleared, so it runs once.
	 */
	private String conteDownUrl = null;
	/**
	 * Set only when the activity was launched to resume a download.
	 */
	private boolean conteInstall = false;
	// 下载专用 End
	
	private Button btnAccount = null;														// 平台帐号按钮
	
	/**
	 * True only until the first Login sends its auto-login request; every later Login goes
	 * straight to the manual page.
	 */
	private boolean isAutoLogin = true;
	/**
	 * RGserverId, RGnotifyUrl and RGextraInfo remember the last recharge request so
	 * rechargeReceive can reopen it. RGextraInfo is also sent as e= in the user info.
	 */
	private String RGserverId = null;
	private String RGnotifyUrl = null;
	private String RGextraInfo = null;
	
	/**
	 * Once set, the auto-login reply handler and its delayed runnable do nothing. No shown code
	 * resets it.
	 */
	private boolean isCancelAutoLogin = false;
	
	/****************** 厂商调整部分 Start *******************/
	private Activity gameContext;													// 游戏上下文
	private WebView webView;																// WebView控件
	private WebSettings webset;

	/**
	 * Channel query, "&m=", then device info. Built once in the constructor and appended to the
	 * user info on every startWebView.
	 */
	private String extraMbInfo;														// ExtraMbInfo手机信息

	/**
	 * User info with & and = replaced by @ and ~, so it can travel in a single header value or
	 * user-agent string.
	 */
	private String userInfo;																// 用户信息
	/**
	 * Non-null only on API level 8 and above. When it is non-null the user info goes in the
	 * HUCN-USER-INFO header; otherwise it replaces the user agent.
	 */
	private Map<String, String> extraHeaders;

	/**
	 * Non-null means the receiver is registered and HUCNDownService has been started.
	 */
	private HUCNBroadcastReceiver mReceiver = null;											// 广播接收者
	private int downFileSize = 0;
	private int downLoadSize = 0; 
	private String sunBbsName = null;
	/****************** 厂商调整部分 End *******************/
	
	// 启动时带有hucnfrom=1则在加载完成后继续下载升级包
	public HUCNSdk(Activity aty, String channelName, String channelId, String screenType, HUCNSDkListener listener){
		// gameContext must be set first, because getChannelInfo and getMbInfo both read it.
		gameContext = aty;
		loginListener = listener;
		// getMbInfo also sets andVersion and userImei, which the next two statements read.
		extraMbInfo = getChannelInfo(channelName,channelId,screenType) + "&m=" + getMbInfo();	
		// Turns verbose HUCNLog output on only for two fixed device ids.
		if (userImei!=null && (userImei.equals("A00000452B2A12") || userImei.equals("99000310392470"))) HUCNLog.isOpenLog=true;	//日志开关
		
		// FROYO is API level 8. Older systems carry the user info in the user agent instead of a
		// header.
		if (andVersion>=Build.VERSION_CODES.FROYO) extraHeaders = new HashMap<String, String>();
			else extraHeaders = null;
		
		Log.i("HUCN","Version="+sdkVersion);
		// Passes a 15*60*1000 = 900000 ms value and 3 to HUCNCommon.startAlarm.
		HUCNCommon.startAlarm(gameContext,15*60*1000L,3);
		conteDownUrl = null;
		conteInstall = false;
		// When the launch intent marks the start as coming from a download, the URL is kept so
		// realFinished can reopen the download.
		int from = gameContext.getIntent().getIntExtra(HUCNStrings.CommonZD.EXTRA_FROM,0);
		if (from==HUCNStrings.CommonZD.FROM_DOWN) {
			conteDownUrl = gameContext.getIntent().getStringExtra(HUCNStrings.CommonZD.EXTRA_DOWN);
			conteInstall = true;
		}
    }
	
	/**
	 * Null channel values are passed through to HUCNChannel.getChannelInfo.
	 */
	public HUCNSdk(Activity aty, HUCNSDkListener listener){
		this(aty,null,null,null,listener);
	}
	
	public static void InitSdk(Activity aty, HUCNSDkListener listener){
		_instance = new HUCNSdk(aty,null,null,null,listener);
	}
 
	public static void InitSdk(Activity aty, String channelName, String channelId, String screenType, HUCNSDkListener listener){
		_instance = new HUCNSdk(aty,channelName,channelId,screenType,listener);
	}
	
	/**
	 * Returns null until InitSdk has run.
	 */
	public static HUCNSdk getInstance() {
		return _instance;
	}
	
	private String getChannelInfo(String channelName, String channelId, String screenType){
		// Loaded only once. Later calls reuse the cached channel even if different arguments are
		// given.
		if (channelInfo==null) channelInfo = HUCNChannel.getChannelInfo(gameContext,channelName,channelId,screenType);

		channelAppId = channelInfo.getAppId();
		apkVersionCode = channelInfo.getApkVersionCode();
		apkVersionName = channelInfo.getApkVersionName();
		// Warns with a toast when the channel has no app id or still carries the placeholder
		// value, but carries on.
		if (channelAppId==null || channelAppId.equals("appId")) {
			Toast.makeText(gameContext, "未正确配置appId", Toast.LENGTH_LONG).show();
		}
		apkScreenType = channelInfo.getScreenType();
		HUCNLog.i("appId="+channelInfo.getAppId());
		Log.i("HUCN","channelName="+channelInfo.getName()+"/channelId="+channelInfo.getId()+"/s"+channelInfo.getScreenType()+"/"+channelInfo.isFixed());

		// Produces a query such as
		// "a=<appid>&c=<name>&t=<id>&v=300&x=<screen>&y=<code>&z=<name>&w=<width>&h=<height>".
		return "a=" + channelInfo.getAppId() + "&c=" + channelInfo.getName() + "&t=" + channelInfo.getId() + "&v=" + sdkVersion
				+ "&x=" + apkScreenType+ "&y=" + apkVersionCode + "&z=" + apkVersionName
				+ "&w="+ClientInfo.getScreenWidth(gameContext) + "&h=" + ClientInfo.getScreenHeight(gameContext);
	}
	
	/**
	 * Keeps a most-recent-first list of up to five "account.session" pairs joined by "|". For
	 * example, a saved "b.s2|a.s1" with account a and session s3 becomes "a.s3|b.s2": b is kept,
	 * the old a entry is dropped and the new pair goes first.
	 */
	private void saveUserInfo(String account, String sessionId){
		// Reads through hucnActivity, so it works only after startWebView; it is reached from
		// doWithUrl, which needs the WebView anyway.
		SharedPreferences sp = PreferenceManager.getInstance(hucnActivity);
		String savUserInfo = sp.getString("HucnUserInfo", "");
		String newUserInfo = "";
		if (savUserInfo==null) savUserInfo = "";
		// A stored value that fails the USER_INFO pattern is discarded and replaced by the new
		// pair alone.
		if (HUCNCommon.chkStr(savUserInfo,HUCNRegex.USER_INFO)){
			String[] svArray = savUserInfo.split("\\|");
			int haves = 0;
			for(String s : svArray){
				String[] sArray = s.split("\\.");
				if (!sArray[0].equals(account)){
					newUserInfo += "|"+sArray[0]+"."+sArray[1];
					haves++;
					// Stops after four other accounts, so the new pair plus four older ones give
					// at most five entries.
					if (haves>=4) break;
				}
			}
			if (newUserInfo.equals("")) newUserInfo = account+"."+sessionId;
				else newUserInfo = account+"."+sessionId+newUserInfo;
		} else newUserInfo = account+"."+sessionId;
		
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("HucnUserInfo",newUserInfo);
	    ed.commit();
	}
	
	/**
	 * Returns "i=<saved list>&", optionally "e=<extra>&", then "n=<network>&". The context is used
	 * only for the network type.
	 */
	private String getUserInfo(Context context){
		String result = PreferenceManager.getInstance(hucnActivity).getString("HucnUserInfo", "");
		if (result==null) result = ""; 
		
		if (!result.equals("")){
			// Converts the old format. For example, "u=abc&s=123" becomes "abc&s=123", then
			// "abc&123", then "abc.123".
			if (result.startsWith("u=")) result = result.replace("u=", "").replace("s=", "").replace("&", ".");	// 旧格式兼容
			result = "i=" + result + "&";
		} else {
			// With nothing saved, falls back to the pair from the current session, if there is
			// one; otherwise no i= part is added.
			if (Account!=null && SessionId!=null){
				result = "i=" + Account + "." + SessionId + "&";
			}
		}
		if (RGextraInfo!=null) result += "e="+RGextraInfo+"&";
		result += "n=" + getNetWorkTypeName(context)+"&";
		HUCNLog.i("getUserInfo="+result);
		return result;
	}

	public String getLoginUrl(){
		// gg is the current time in seconds, so the URL changes from one second to the next.
		return HUCN_HOST + HUCN_LOGIN + "?gg=" + HUCNCommon.Now()/1000;
	}
	
	public String getAutoLoginUrl(){
		return HUCN_HOST + HUCN_AUTO_LOGIN + "?gg=" + HUCNCommon.Now()/1000;
	}

	/**
	 * Records the arguments for rechargeReceive and getUserInfo as a side effect. Empty or null
	 * values leave their parameter out of the URL.
	 */
	private String getRechargeUrl(String serverId, String extraInfo, String notifyUrl) {
		RGserverId = serverId;
		RGextraInfo = extraInfo;
		RGnotifyUrl = notifyUrl;
		String Result = HUCN_HOST + HUCN_RECHARGE + "?gg=" + HUCNCommon.Now()/1000;
		if (serverId!=null && !serverId.equals("")) Result+="&rsid="+serverId;
		// The single-argument URLEncoder.encode uses the platform default charset.
		if (extraInfo!=null && !extraInfo.equals("")) Result+="&extinfo="+URLEncoder.encode(extraInfo);
		if (notifyUrl!=null && !notifyUrl.equals("")) Result+="&ntyurl="+URLEncoder.encode(notifyUrl);
		HUCNLog.i("getRechargeUrl="+Result);
		return Result;
	}
		
	/**
	 * Opens a forum page in the external browser. The page value is inserted as given, so callers
	 * pass it URL-encoded, like the default "index%2Easp".
	 */
	public void openWebsite(String page){
		HUCNLog.i("SUB=openWebsite("+page+")");
		if (page==null) page = "";
		if (page.equals("")) {
			page = "index%2Easp";
		}
		String Result = HUCN_HOST + "/mango_gobbs.asp?appid=" + channelAppId + "&account=" + Account + "&session="
				+ SessionId + "&url=" + page + "&ve=2" + "&gg=" + HUCNCommon.Now()/1000;
		OpenUrl(gameContext,Result);
	}

	/**
	 * The dialog cannot be dismissed. The retry calls Login, which goes to the manual page once
	 * auto login has been tried.
	 */
	public void failLogin(int status, String prompt){
		AlertDialog.Builder builder = new AlertDialog.Builder(gameContext);
		builder.setCancelable(false);
		builder.setTitle(null);
		builder.setMessage(prompt);
		builder.setPositiveButton("重新登陆", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				Login();
			}
		});
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				loginListener.exitApp();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Asks before closing the recharge page; cancel simply dismisses the dialog.
	 */
	private void exitRecharge(){
		AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
		builder.setCancelable(false);
		builder.setMessage("确定要关闭当前页面？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				close();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void Recharge(String serverId) {
		Recharge(serverId,null,null);
	}
	
	public void Recharge(String serverId,String extrainfo) {
		Recharge(serverId,extrainfo,null);
	}
	
	/**
	 * CurrentPage is set before the activity starts, so the back key and error dialogs treat the
	 * page as recharge.
	 */
	public void Recharge(String serverId,String extrainfo,String notifyUrl) {
		CurrentPage = PAGE_RECHARGE;
		openWeb(getRechargeUrl(serverId,extrainfo,notifyUrl));
	}
	
	/**
	 * Tries a silent login from the saved accounts once per instance; otherwise opens the manual
	 * login page.
	 */
	public void Login() {
		if (!isAutoLogin) {
			manulLogin();
		} else {
			// Reads through gameContext, because HUCNActivity may not exist yet at this point.
			String userInfo = PreferenceManager.getInstance(gameContext).getString("HucnUserInfo", "");
			if (userInfo==null) userInfo = "";
			if (HUCNCommon.chkStr(userInfo,HUCNRegex.USER_INFO)){
				final Toast toast = Toast.makeText(gameContext,"", Toast.LENGTH_SHORT);
				AlertDialog.Builder builder = new AlertDialog.Builder(gameContext);
				builder.setCancelable(false);
				builder.setTitle(null);
				builder.setMessage("正在自动登陆，请稍候...");
				builder.setPositiveButton("取消自动登陆", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						isCancelAutoLogin = true;
						manulLogin();
					}
				});
				
				final AlertDialog aDialog = builder.create();
				// Start time used to keep the waiting dialog up for at least 3 seconds.
				final long nowTime = HUCNCommon.Now();
				HUCNHttp getHttp = new HUCNHttp(getAutoLoginUrl());
				getHttp.addParams("appid", channelAppId);				// 渠道编号
				getHttp.addParams("version", sdkVersion+"");			// Sdk版本号
				getHttp.addParams("vercode", apkVersionCode+"");		// 渠道包版本号
				getHttp.addParams("imei", userImei);					// IMEI
				getHttp.addParams("userinfo", userInfo);				// 已保存的登录信息
				// The reply arrives with the HTTP status in arg1 and the body in obj. Only a 200
				// reply is examined further; any other status goes to the manual page.
				getHttp.PostWeb(new Handler(){
					public void handleMessage(Message msg) {
						if (isCancelAutoLogin) return;
	    				HUCNLog.i("autoLogin=State="+msg.arg1+"/Result="+msg.obj);
	    				if (msg.arg1==200){
			    			final String result = (String)msg.obj;
			    			// "1" or "2" go to manual login silently, "3" shows a failure toast
			    			// first, "4=msg" only shows msg, "5=msg" shows msg and then the manual
			    			// page.
			    			if (result.equals("1") || result.equals("2")){
			    				aDialog.dismiss();
			    				manulLogin();
			    			} else if (result.equals("3")){
			    				aDialog.dismiss();
			    				toast.setText("自动登陆失败！");
			    				toast.show();
			    				manulLogin();
			    			} else if (result.startsWith("4=")){
			    				aDialog.dismiss();
			    				toast.setText(result.substring(2));
			    				toast.show();
			    			} else if (result.startsWith("5=")){
			    				aDialog.dismiss();
			    				toast.setText(result.substring(2));
			    				toast.show();
			    				manulLogin();
			    			} else if (!HUCNCommon.chkStr(result,"^[a-z0-9A-Z]{1,50}\\|[a-z0-9]{5,50}\\|\\d\\|\\d{1,10}\\|[a-z0-9]{3,35}\\|\\d{3,15}(?:\\|.+)?$")){	// 登陆信息格式错误
			    				aDialog.dismiss();
			    				manulLogin();
			    			} else {
			    				long newTime = HUCNCommon.Now();
			    				// If the reply took 1200 ms, the record is applied after another
			    				// 3000-1200 = 1800 ms, so the dialog shows for at least 3 seconds.
			    				if (newTime-nowTime>=3000){
			    					aDialog.dismiss();
			    					String toastMsg = doLoginInfo(result);
		    		        		toast.setText(toastMsg);
		    		        		toast.show();
			    				} else {
			    					handler.postDelayed(new Runnable(){
					    				public void run() {
					    					if (!isCancelAutoLogin){
					    						aDialog.dismiss();
					    						String toastMsg = doLoginInfo(result);
							        			toast.setText(toastMsg);
							        			toast.show();
					    					}
					    				}
					    			}, 3000-(newTime-nowTime));
			    				}
			    			}
	    				} else {
	    					aDialog.dismiss();
		    				manulLogin();
	    				}
	        		}
	    		},1);
				// Cleared as soon as the request is sent, before any reply, so any further Login
				// call opens the manual page.
				isAutoLogin = false;
				aDialog.show();
			} else manulLogin();
		}	
	}
	
	/**
	 * Clearing RGextraInfo keeps a stale recharge e= value out of the login page's user info,
	 * which startWebView builds after this.
	 */
	public void manulLogin() {
		isAutoLogin = false;
		CurrentPage = PAGE_LOGIN;
		RGextraInfo = null;
		openWeb(getLoginUrl()+"&cv=1");
	}
	
	/**
	 * Order matters: an open download overlay takes the key first, then WebView history, then
	 * page-specific closing. It always returns true, so the key is always consumed.
	 */
	public boolean onBackKey(){
		if (downLayout!=null) cancelDownLoad();
		else if (webView.canGoBack()){
			webView.goBack();									
		} else {
			if (CurrentPage==PAGE_LOGIN) {
				close();
				// Posted so cancelLogin runs after this key handler returns and the finish request
				// has been made.
				handler.post(new Runnable(){
    		    	public void run() {
    		    		loginListener.cancelLogin();
    		    	}
    		    });
			}
			else exitRecharge();				//充值界面返回
		}
		return true;
	}

	/******************************************************
     *      【以下为SDK实现代码】
     ******************************************************/
			
	public void openWeb(String loadUrl) { 				//正式打开时进行初始化Activity
		// Only stores the URL and starts HUCNActivity; the page is loaded by startWebView once the
		// activity hands over its WebView.
		openLoadUrl = loadUrl;
		Intent hucnIntent = new Intent(gameContext, HUCNActivity.class);
		gameContext.startActivity(hucnIntent);
	}
	
	/**
	 * Use this before the WebView exists; after that, changing the field has no effect until
	 * startWebView runs again.
	 */
	public void setLoadUrl(String loadUrl){				//webview创建前传入Url
		openLoadUrl = loadUrl;
	}
	
	/**
	 * Binds the SDK to the activity's views, sets up loading and error tracking, and loads
	 * openLoadUrl. Many other methods dereference webView and hucnActivity, so they need this to
	 * have run.
	 */
	public void startWebView(Activity hucnAty, RelativeLayout hucnRL, WebView hucnWv, final TextView tvLoading, final LinearLayout lyLoading){
		hucnActivity = hucnAty;
		FullLayout = hucnRL;
		webView = hucnWv;
		
		HUCNToast.setInstance(hucnActivity);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webset = webView.getSettings();
		webset.setSavePassword(false);
		webset.setSaveFormData(false);

		// Captured once, before the user-agent path can overwrite it, so LoadUrl can restore it
		// for non-platform sites.
		if (defUserAgent==null) defUserAgent = webset.getUserAgentString();
		HUCNLog.i("HUCN","defUserAgent="+defUserAgent);
		// Rebuilt on every call, so it carries the latest saved logins and recharge extra info.
		userInfo = getUserInfo(hucnActivity) + extraMbInfo;
		// For example, "n=WIFI_x&" becomes "n~WIFI_x@".
		userInfo = userInfo.replace("&", "@");
		userInfo = userInfo.replace("=", "~");
		HUCNLog.i("userInfo="+userInfo);
		
		if (extraHeaders!=null) extraHeaders.put("HUCN-USER-INFO", userInfo);
			else webset.setUserAgentString(userInfo);					// B方法设置页面USER-INFO

		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				HUCNLog.i("HUCN","newProgress="+newProgress);
				tvLoading.setText("正在加载..."+newProgress+"%");
				// Reaching 100 counts as one of the two finish signals realFinished waits for.
				if (newProgress>=100) realFinished(lyLoading);
				else if (lyLoading.getVisibility()==View.GONE){
					// Shows the overlay with a translucent black background whenever loading
					// resumes after it was hidden.
					lyLoading.setBackgroundColor(0x82000000);
					lyLoading.setVisibility(View.VISIBLE);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Always returns true, so the WebView never follows a link by itself; ordinary
		        // URLs are reloaded through LoadUrl so the header or user-agent rule applies.
		        if (!doWithUrl(url)) LoadUrl(url);
		        return true;
		    }
		    @Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    	HUCNLog.i("HUCN","onReceivedSslError2="+(handler==null)+"/"+(error==null));
		        // Every SSL error cancels the load.
		        handler.cancel();
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	HUCNLog.i("HUCN","onPageStarted="+loadStep+"/"+url);
		    	// Restarts the 25-second timeout on every page start, including redirects.
		    	handler.removeCallbacks(loadTimeout);
		        handler.postDelayed(loadTimeout, LOAD_TIMEOUT);
		    	if (!isLoading) isLoadSuccess = true;
		    	isLoading = true;
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    	HUCNLog.i("HUCN","onPageFinished");
		    	realFinished(lyLoading);
		    }
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    	HUCNLog.i("HUCN","errorCode="+errorCode+"/description="+description+"/failingUrl="+failingUrl);
		    	// Negative codes are the WebViewClient ERROR_ constants; positive values do not
		    	// mark a failure.
		    	if (errorCode<0) isLoadSuccess = false;
		    }
		});
		
		webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            	HUCNLog.i("HUCN","DOWNLOAD="+url+"/mimetype="+mimetype);
                Uri uri = Uri.parse(url);
                // Downloads started by a page are handed to whatever app handles ACTION_VIEW for
                // the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                hucnActivity.startActivity(intent);
            }
        });
		
        if (extraHeaders!=null) webView.loadUrl(openLoadUrl,extraHeaders);	// A方法加载USER-INFO
            else webView.loadUrl(openLoadUrl);
        webView.requestFocus();
	}
	
	/**
	 * Acts only while the page title equals the waiting-for-result title. Success reopens the
	 * remembered recharge request, and failure steps two entries back in history.
	 */
	public void rechargeReceive(final boolean result,String message){
		HUCNLog.i("SUB=rechargeReceive("+result+","+message+")");
		HUCNLog.i("webView.getTitle()==="+webView.getTitle());
		if (webView.getTitle().equals("等待充值结果")){
			AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
			builder.setTitle("充值结果");
			builder.setMessage(message);
			builder.setPositiveButton((result?"继续充值":"重新尝试"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					if (result) LoadUrl(getRechargeUrl(RGserverId, RGextraInfo, RGnotifyUrl));
						else webView.goBackOrForward(-2);
				}
			});
			builder.setNegativeButton("返回游戏", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					close();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Finishes a load on its second call. A success shows the page and opens any pending download.
	 * A failure first reloads silently and, after ReloadMax failures, shows a retry dialog.
	 */
	private void realFinished(LinearLayout lyLoading) {
		handler.removeCallbacks(loadTimeout);
		loadStep++;
		HUCNLog.i("HUCN","realFinished==========="+loadStep+"/"+isLoadSuccess+"/title="+webView.getTitle());
		if (loadStep>=2){
			loadStep = 0;
			isLoading = false;
			HUCNLog.i("HUCN","realFinished===========执行最后方法");
			lyLoading.setVisibility(View.GONE);				// 终于加载完毕
			
			if (isLoadSuccess){
				loadErrCount = 0;
				HUCNLog.i("HUCN","realFinished===========加载成功");
				webView.setVisibility(View.VISIBLE);	// 加载成功
				if (conteDownUrl!=null){
					openDownLoad(conteDownUrl);
					conteDownUrl = null;
				}
			} else {
				HUCNLog.i("HUCN","realFinished===========加载失败");
				webView.setVisibility(View.GONE);		// 加载失败
				loadErrCount++;
				// The first failure gives loadErrCount 1, which is not more than ReloadMax, so it
				// reloads silently; the second failure shows the dialog.
				if (loadErrCount<=ReloadMax) {
					HUCNLog.i("HUCN","第"+loadErrCount+"次失败reload");
					webView.reload();
				}
				else {
					// Keeps the byte counter bounded no matter how many retries fail.
					if (loadErrCount>10) loadErrCount = 10;
					AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
					builder.setCancelable(false);
					builder.setTitle("无法连接网络");
					builder.setMessage("网络连接失败，请确认网络是否畅通");
					builder.setPositiveButton("重新尝试", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							// The third failure on a login URL swaps in the backup host and
							// reloads the login page there; the fourth and later failures only
							// reload.
							if (loadErrCount==3 && webView.getUrl().indexOf(HUCN_LOGIN)>=0){
								HUCN_HOST = HUCN_HOST_BACKUP;
								HUCNLog.i("HUCN","===========B启动备用地址"+HUCN_HOST);
								LoadUrl(getLoginUrl());
							} else { 
								webView.reload();
								HUCNLog.i("HUCN","=========第"+loadErrCount+"次失败reload");
							}
							
						}
					});
					if (CurrentPage==PAGE_LOGIN){
						builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								HUCNLog.i("HUCN","退出游戏===22");
								close();
								handler.post(new Runnable(){
					    		    	public void run() {
					    		    		loginListener.exitApp();
					    		    	}
					    		    });
							}
						});
					} else {
						builder.setNegativeButton("返回游戏", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								close();
							}
						});
					}
					builder.create().show();
				}
			}
		}
	}
	
	/**
	 * Only finishes the activity; hucnActivity and webView keep their references.
	 */
	public void close() {
		if (hucnActivity!=null) hucnActivity.finish();
	}
	
	/**
	 * Official means the URL starts with HUCN_HOST followed by the end, "/", "?" or "#". For
	 * example, the host plus "/a.asp" matches, but the host followed by ".other/" does not.
	 * Pattern.quote keeps the dots literal.
	 */
	private void LoadUrl(String url){							// 官方站地址自动加上用户信息
		boolean official = HUCNCommon.chkStr(url, "^" + Pattern.quote(HUCN_HOST) + "(?:[/?#].*)?$");
		if (extraHeaders!=null){
			if (official) {
				HUCNLog.i("HUCN","A官方站="+url);
				webView.loadUrl(url,extraHeaders);
			} else {
				HUCNLog.i("HUCN","A非官方站="+url);
				webView.loadUrl(url);
			}
		} else {
			if (official) {
				HUCNLog.i("HUCN","B官方站="+url);
				// On the user-agent path, the agent is swapped before each load, so only official
				// pages receive the user info.
				webset.setUserAgentString(userInfo);
			} else {
				HUCNLog.i("HUCN","B非官方站="+url);
				webset.setUserAgentString(defUserAgent);			// B方法设置页面USER-INFO
			}
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Splits the record on "|" and takes fields 0 to 5 in order. Callers check the record against
	 * a pattern first, so the numeric parses see digits.
	 */
	private String doLoginInfo(String info){
		//account|session|showservermode|defaultserver|sign|timestamp|nickname|toast|bbsname
		String[] infoArray = info.split("\\|");
		Account = infoArray[0];
		SessionId = infoArray[1];
		showServerListMode = Byte.parseByte(infoArray[2]);
		defaultServerId = Integer.parseInt(infoArray[3]);
		final String signStr = infoArray[4];
		final String timestamp = infoArray[5];
		UsName = null;
		if (infoArray.length>=7) {
			UsName = infoArray[6];
			// A nickname also updates userName, which getNickName and the logout refresh use.
			updateNickName(UsName);
		}
		String toastMsg = "";
		if (infoArray.length>=8) toastMsg = infoArray[7];
		// With no toast field, a welcome message built from the nickname is returned instead.
		if (toastMsg.equals("") && UsName!=null) toastMsg = UsName+"，欢迎回来！";
		if (infoArray.length>=9) addAccountBtn(infoArray[8]);
		HUCNLog.i("HUCN","Account="+Account+"/SessionId="+SessionId+"/UsName="+UsName);
		// Posted to the handler, so LoginSuccess runs after this method returns.
		handler.post(new Runnable(){
    		public void run() {
    			loginListener.LoginSuccess(Account,signStr,timestamp);	// 回调游戏主界面
    		}
    	});
		return toastMsg;
	}
	
	/**
	 * Handles the custom schemes and returns true for each one, even on bad input. A false result
	 * makes the caller load the URL through LoadUrl.
	 */
	private boolean doWithUrl(String url){
		boolean handled = false;
		HUCNLog.i("HUCN","URL:"+url+"==="+url.indexOf("app:close"));
		if (url.indexOf("app:close") == 0) {						// 关闭界面
	        close();
	        handled = true;
		} else if (HUCNCommon.chkStr(url,"^login:.*$")){			// 返回登陆信息
			// Drops "login:". The pattern accepts "|" or its encoded form "%7C" as the separator,
			// and decoding happens only after the check passes.
			String info = url.substring(6);
			if (HUCNCommon.chkStr(info,"^[a-z0-9A-Z]{1,50}(?:\\||\\%7C)[a-z0-9]{5,50}(?:\\||\\%7C)\\d(?:\\||\\%7C)\\d{1,10}(?:\\||\\%7C)[a-z0-9]{3,35}(?:\\||\\%7C)\\d{3,15}(?:(?:\\||\\%7C).+)?$")){
				try {
					info = URLDecoder.decode(info,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String toastMsg = doLoginInfo(info);
				if (!toastMsg.equals("")) HUCNToast.getInstance().show(toastMsg);
		        // Must follow doLoginInfo, which sets Account and SessionId.
		        saveUserInfo(Account,SessionId);
		        close();
			} else HUCNToast.getInstance().show("登陆信息格式错误，详情请咨询管理员");
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^(?:toast|dialo):.*$")){	// 显示系统提示toast或者弹出框dialo
			// Both "toast:" and "dialo:" are six characters, so substring(6) leaves the message in
			// either case.
			String info = url.substring(6);
			if (info.equals("")) handled = true;
			else {
				try {
					info = URLDecoder.decode(info,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				boolean isClose = false;
				// A leading "x" is removed. For a dialog it closes the page when the user taps OK;
				// a toast ignores it.
				if (info.indexOf("x")==0) {
					isClose = true;
					info = info.substring(1);
				}
				if (url.indexOf("dialo:")==0){
					AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
					builder.setTitle(null);
					info = info.replace("<br/>", "\n");
					builder.setMessage(info);
					final boolean closeFlag = isClose;
					builder.setPositiveButton("好的", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							if (closeFlag) close();
						}
					});
					builder.create().show();
				} else HUCNToast.getInstance().show(info);
				handled = true;
			}
		} else if (HUCNCommon.chkStr(url,"^sms:.*$")){				// 发送短信
			// The expected form is sms:<digits>?body=<text>. For example, "sms:12345?body=hi"
			// gives number "12345" and body "hi"; the body is everything after the first "=".
			if (!HUCNCommon.chkStr(url,"^sms\\:\\d+\\?body=.+$")){
				HUCNToast.getInstance().show("短信指令错误");
			} else {
				String info = url.substring(4);
				String smsToNumber = info.substring(0,info.indexOf("?"));
				String smsToContent = info.substring(info.indexOf("=")+1);
				Uri smsToUri = Uri.parse("smsto:"+smsToNumber);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", smsToContent);
				hucnActivity.startActivity(intent);
			}
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^gourl:.+$")){				// 重新加载链接地址
			String info = url.substring(6);
			// "gtinfo" is replaced by the manual login URL carrying the encoded user info as mb.
			if (info.equals("gtinfo")){								// 请求获取登陆信息
				info = getLoginUrl()+"&cv=1&mb="+URLEncoder.encode(userInfo);
			}
			LoadUrl(info);
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^openurl:.+$")){			// 请求调用外部浏览器
			// Drops "openurl:", eight characters, and opens the rest in an external browser.
			String info = url.substring(8);
			OpenUrl(hucnActivity, info);
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^alipay:.+$")){			// 请求调用支付宝
			// "alipay:" is seven characters; the rest is decoded and passed to AliPayInterface.
			String info = url.substring(7);
			try {
				info = URLDecoder.decode(info,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HUCNLog.i("HUCN","alipay="+info+"=");
			AliPayInterface.setInstance(hucnActivity);
			AliPayInterface.getInstance(hucnActivity).openAlipay(info);
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^unipa[y2]:.+$")){			// 请求银联支付
			// "unipay:" and "unipa2:" are both seven characters; the "unipa2:" form passes true as
			// the second argument.
			String info = url.substring(7);
			try {
				info = URLDecoder.decode(info,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HUCNLog.i("HUCN","unipay="+info+"=");
			startUnionPay(info,url.startsWith("unipa2:"));
			handled = true;
		} else if (HUCNCommon.chkStr(url,"^download:.+$")){	// 下载文件
			String info = url.substring(9);
			if (!HUCNCommon.chkStr(info,"^http:\\/\\/.{10,120}$")){
				HUCNToast.getInstance().show("文件下载网址错误");
				handled = true;
			} else {
				openDownLoad(info);
				handled = true;
			}
		} else if (HUCNCommon.chkStr(url,"^start:.+$")){				// 已安装则启动，否则下载或打开地址
			String info = url.substring(6);
			if (!HUCNCommon.chkStr(info,"^[a-z0-9A-Z\\.\\_\\-]{5,120}\\@\\d+\\@http:\\/\\/.{10,120}$")){
				HUCNToast.getInstance().show("格式配置错误");
				handled = true;
			} else {
				String[] iArray = info.split("\\@");
				InstallPackageCheck ipc = new InstallPackageCheck(hucnActivity, iArray[0]);
				if (ipc.isStart(Integer.parseInt(iArray[1]))){
					ipc.startApp();
				} else if (iArray[2].endsWith(".apk")){
					openDownLoad(iArray[2]);
				} else LoadUrl(iArray[2]);
				handled = true;
			}
		} 
		return handled;
	}
	
	public byte getShowServerListMode(){
		return showServerListMode;
	}
	
	public int getDefaultServerId(){
		return defaultServerId;
	}
	
	/**
	 * Opens the URL in an external browser. Any context can be used, so it works before
	 * HUCNActivity exists.
	 */
	private void OpenUrl(Context context, String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * These are the values userStatus takes and the st= parameter sends.
	 */
	public final static byte HUCN_STATUS_LOGIN = 1;
	public final static byte HUCN_STATUS_ONLINE = 2;
	public final static byte HUCN_STATUS_LOGOUT = 3;
	
	/**
	 * Receives replies to LOGIN and ONLINE refreshes, which RefreshStatus requests with what set
	 * to 1, status in arg1 and body in obj.
	 */
	private Handler ntHandler = new Handler(){
    	public void handleMessage(Message msg){
    		switch (msg.what) {
    		case 1:
    			takeHeartbeat(msg.arg1, (String) msg.obj);
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };
    
    /**
     * Shared by the heartbeat, the load timeout and the deferred listener callbacks.
     */
    private Handler handler = new Handler();
	private Runnable heartbeat = new Runnable(){
		public void run() {
			// The reply comes back through ntHandler to takeHeartbeat, which schedules the next
			// run, so the chain lasts only as long as replies arrive.
			RefreshStatus(HUCN_STATUS_ONLINE);		// 刷新在线状态
		}
	};
	
	// 页面加载超时则停止加载并标记为失败
	private Runnable loadTimeout = new Runnable(){
		// Fires only if no finish signal cancelled it within LOAD_TIMEOUT. Below 100% it stops the
		// load and marks it failed.
		public void run() {
			int progress = webView.getProgress();
			HUCNLog.i("HUCN","加载超时="+progress+"/"+LOAD_TIMEOUT);
			if (progress<100){
				webView.stopLoading();
				isLoadSuccess = false;
				// Raising the count to 1 makes the next realFinished increment it to 2, which is
				// above ReloadMax, so a timeout goes straight to the dialog without a silent
				// reload.
				if (loadErrCount<1) loadErrCount = 1;
			}
		}
	};
	
	private void sendHeartbeat(){
		// Removing first keeps at most one heartbeat pending.
		handler.removeCallbacks(heartbeat);
		handler.postDelayed(heartbeat, HEARTBEAT_DELAYMILLIS);
	}
	
	private void takeHeartbeat(int state, String Result){
		HUCNLog.i("HUCN","收到心跳包="+state+"/Result="+Result);
		// A 200 reply of "kill_user" exits the game. Any other reply, including a failed request,
		// reschedules unless the status is logout.
		if (state==200 && Result.equals("kill_user"))
			loginListener.exitApp();			//服务器要求下线，关闭游戏
		else if (userStatus!=HUCN_STATUS_LOGOUT) sendHeartbeat();
	}
	
	/**
	 * Records the server id and sends the LOGIN refresh; its reply starts the heartbeat chain.
	 */
	public void ServerLogin(int serverId){
		HUCNLog.i("SUB=ServerLogin("+serverId+")");
		userServerId = serverId;
		RefreshStatus(HUCN_STATUS_LOGIN);		//刷新登入状态
	}
	
	/**
	 * Stops the heartbeat before reporting logout. Nothing is sent if no status was ever reported.
	 */
	public void GameExit(){
		HUCNLog.i("SUB=GameExit()"+userStatus);
		handler.removeCallbacks(heartbeat);
		if (userStatus!=0) RefreshStatus(HUCN_STATUS_LOGOUT);  //刷新下线状态
	}

	/**
	 * Sent as lv in ONLINE and LOGOUT refreshes and included in the refresh signature.
	 */
	private short userLevel = 0;
	public void updateLevel(short level){
		HUCNLog.i("SUB=updateLevel("+level+")");
		userLevel = level;
	}
	
	private String userName = null;
	public void updateNickName(String name){
		HUCNLog.i("SUB=updateNickName("+name+")");
		userName = name;
	}
	
	public String getNickName(){
		// Returns null for no name and for names that start with the guest prefix.
		return (userName!=null?(userName.startsWith("游客")?null:userName):null);
	}
	
	/**
	 * Reports userStatus with a signed GET. LOGIN adds install and device data; other states add
	 * the level, and LOGOUT also adds the nickname or "n".
	 */
	private void RefreshStatus(byte status) {
		HUCNLog.i("SUB=刷新游戏状态:"+status);
		userStatus = status;
		//生成新的游戏刷新URL
		String RefreshUrl = HUCN_HOST + HUCN_REFRESH_URL;
		RefreshUrl += "?ap=" + channelAppId;
		RefreshUrl += "&us=" + Account;
		RefreshUrl += "&ps=" + SessionId;
		RefreshUrl += "&st=" + userStatus;
		RefreshUrl += "&se=" + userServerId;
		RefreshUrl += "&sv=" + sdkVersion;
		RefreshUrl += "&sn=" + apkScreenType;
		RefreshUrl += "&vc=" + apkVersionCode;		// 渠道包版本号
		RefreshUrl += "&vn=" + apkVersionName;		// 渠道包版本名
		if (userStatus==HUCN_STATUS_LOGIN){
			InstallPackageInfo ipInfo = new InstallPackageInfo(gameContext);
			RefreshUrl += "&az=" + ipInfo.getInstallMd5();
			RefreshUrl += "&mb=" + URLEncoder.encode(getMbInfo());
		} else {
			RefreshUrl += "&lv=" + userLevel;
			if (userStatus==HUCN_STATUS_LOGOUT){
				if (userName!=null) RefreshUrl += "&nk=" + URLEncoder.encode(userName);
				else RefreshUrl += "&nk=n";
			}
		}
		long randNow = HUCNCommon.Now()/1000;
		RefreshUrl += "&gg=" + randNow;
		// The signature covers the account, session, status, server, SDK version, level, IMEI,
		// timestamp and a fixed suffix. Any field change on either side alters sg.
		String signStr = Account + "&" + SessionId + "&" + userStatus + "&" + userServerId + "&" + sdkVersion + "&" + userLevel + "&" + userImei + "&" + randNow + "&ps" + 294 + "REFRESH_SIGN_SALT";
		// Sends twelve characters, indexes 9 to 20, of the MD5 string.
		RefreshUrl += "&sg=" + MessageDigestUtil.getMD5(signStr).substring(9,21);
		HUCNHttp getHttp = new HUCNHttp(RefreshUrl,10000);
		// LOGOUT is sent without a reply handler, so takeHeartbeat does not run and no heartbeat
		// follows.
		if (userStatus==HUCN_STATUS_LOGOUT){
			getHttp.GetWeb();
		} else getHttp.GetWeb(ntHandler,1,false);
	}

	/**
	 * Builds a "|"-separated device record with a short MD5 check value appended. As a side
	 * effect, it also sets andVersion and userImei.
	 */
	private String getMbInfo(){
		String imei = getImei();
		String imsi = getImsi();
		String strVersion = android.os.Build.VERSION.SDK;		//取版本号
		andVersion = 0;
		if (HUCNCommon.chkStr(strVersion, "^\\d{1,8}$")) andVersion = Integer.parseInt(strVersion);
		int[] px = getPixels();
		String mbinfo = andVersion + "&" + px[0] + "&" + px[1] + "&" + px[2] + "&" + px[3] + "&"
				+ px[4] + "&" + imei + "&" + imsi + "&" + getMac()+ "&"
				+ android.os.Build.MANUFACTURER.toUpperCase() + "&" + android.os.Build.MODEL+ "&"
				+ android.os.Build.VERSION.RELEASE;
		// Whitespace and "|" are removed from all values before "&" becomes "|", so the separators
		// stay unambiguous; for example "8&480&800" becomes "8|480|800".
		mbinfo = mbinfo.replaceAll("[\\s\\|]", "").replace("&", "|");
		// Appends twelve characters, indexes 7 to 18, of an MD5 over the record and a fixed
		// suffix.
		mbinfo = mbinfo + "|" + MessageDigestUtil.getMD5(mbinfo+"&ps"+294+"MBINFO_SIGN_SALT").substring(7,19);
		return mbinfo;
	}

	//取网络类型，wifi_cmnet,wifi_default,apn_cmnet,apn_cmwap等
	private String getNetWorkTypeName(Context context) {		
		// Returns the type name of the first connected network joined to the mobile network's
		// extra info, or "null" when none is connected.
		String networkName = "null";
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		//读取MOBILE网络信息
			String netType = "null";
			// getExtraInfo can return null, which concatenation turns into "null", as in
			// "WIFI_null".
			if (mobNetInfo!=null) netType = mobNetInfo.getExtraInfo();
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {						
						networkName = info[i].getTypeName()+"_"+netType;
						break;
					}
				}
			}
		}
		return networkName;
	}
	
	//取SIM串号
	private String getImsi(){
		String Imsi = "null";
		TelephonyManager telMgr = (TelephonyManager)gameContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the text "null" when no subscriber id is available.
		if (telMgr.getSubscriberId()!=null) Imsi = telMgr.getSubscriberId();
		return Imsi;
	}

	//取IMEI
	private String getImei() {
		TelephonyManager telMgr = (TelephonyManager)gameContext.getSystemService(Context.TELEPHONY_SERVICE);
		String Imei = telMgr.getDeviceId();
		if (Imei==null) Imei = "null";
		// Also caches the value in userImei for the logging check and the refresh signature.
		userImei = Imei;
		return Imei;
	}

	private String getMac(){
		WifiManager wifi = (WifiManager) gameContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		// Falls back to the text "null" when no MAC address is reported.
		if (mac==null) mac = "null";
		return mac;
	}
	
	public int[] getPixels(){
		DisplayMetrics dm = new DisplayMetrics();
		gameContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The last two entries repeat the width and height, so the device record carries five
		// screen values.
		int[] res = { dm.widthPixels, dm.heightPixels, dm.densityDpi,
				dm.widthPixels, dm.heightPixels };
		return res;
	}
	
/******************************************************
 *      【以下为在线游戏更新】
 ******************************************************/
	 private void openDownLoad(final String downUrl){
		 // Builds the download overlay over the activity and starts the download. Index 0 is the
		 // margin, 1 the bar height, 2 the title size, 3 the button text size and 4 the install
		 // text size.
		 Context context = hucnActivity;
		 int[] screenPixes = {40,60,32,24,28};
		 // Pixel type 1 selects the smaller set of sizes.
		 if (ClientInfo.getPixelsType(gameContext)==1) screenPixes = new int[] {20,30,20,16,20};

		 downLayout = new LinearLayout(context);											//创建主LinearLayout
		// Clickable so touches on the overlay do not reach the WebView underneath.
		downLayout.setClickable(true);
		downLayout.setOrientation(LinearLayout.VERTICAL);									//设置主LinearLayout对象的布局朝向
		downLayout.setBackgroundColor(0xAF000000);											//设置主LinearLayout对象的布局背景颜色
		downLayout.setGravity(Gravity.CENTER_VERTICAL);										//设置主LinearLayout对象布局的对齐方式

		downTitle = new TextView(context);													//创建Textview对象
		downTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenPixes[2]);											//设置text内容文字字号
		downTitle.setTextColor(Color.WHITE);												//设置text内容文字颜色
		downTitle.setText("在线更新即将开始...");				   							//设置text内容

		downProgress = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);	
		downProgress.setMax(100);															//设置Progress对象的最大进度值
		downProgress.setProgress(1);														//设置Progress对象的当前进度
		
		btnDownCancel = new Button(context);
		btnDownCancel.setText("取消更新");
		btnDownCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenPixes[3]);
		btnDownCancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				cancelDownLoad();
			}
        });
		
		btnDownExit = new Button(context);
		// The exit, redownload and install buttons stay hidden until receiveDownMsg reports a
		// state that needs them.
		btnDownExit.setVisibility(View.GONE);
		btnDownExit.setText("下载完通知我安装");
		btnDownExit.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenPixes[3]);
		btnDownExit.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				close();
			    handler.post(new Runnable(){
		    		public void run() {
		    			loginListener.exitApp();		// 回调游戏主界面
		    		}
		    	});
			}
        });
		btnDownRedown = new Button(context);
		btnDownRedown.setVisibility(View.GONE);
		btnDownRedown.setText("重新下载");
		btnDownRedown.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenPixes[3]);
		btnDownRedown.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				downRedown(downUrl);
			}
        });
		btnDownInstall = new Button(context);
		btnDownInstall.setVisibility(View.GONE);
		btnDownInstall.setText("安装程序");
		btnDownInstall.setTextColor(Color.RED);
		btnDownInstall.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenPixes[4]);
		btnDownInstall.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				downInstall();
			}
        });
        
	    LinearLayout btnLayout = new LinearLayout(context);									// 创建按钮布局
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		btnLayout.addView(btnDownCancel);
		btnLayout.addView(btnDownExit);
		btnLayout.addView(btnDownRedown);
		btnLayout.addView(btnDownInstall);
		
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(screenPixes[0], screenPixes[0], screenPixes[0], 3);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenPixes[1]);
		progressParams.setMargins(screenPixes[0], 3, screenPixes[0], 3);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(screenPixes[0], screenPixes[0], screenPixes[0], 3);
		downLayout.addView(downTitle, titleParams);				// 名称
		downLayout.addView(downProgress, progressParams);		// 进度条
		downLayout.addView(btnLayout, btnParams);				// 按钮

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		FullLayout.addView(downLayout, params);
		// The overlay views must exist before beginDownFile, which changes their visibility and
		// text.
		beginDownFile(downUrl);
	}

	 private void cancelDownLoad(){
		 // Once the download has finished or failed, the overlay closes without confirmation.
		 if (downIsback) pauseDownFile();
		 else {
			 AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
			 builder.setCancelable(false);
			 builder.setTitle("取消下载");
			 builder.setMessage("确认要取消下载？\n提示：支持断点续传，下次可继续更新！");
			 builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int whichButton) {
					  pauseDownFile();
				  }
			 });
			 builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
			 });
			 builder.create().show();
		 }
	 }
	 
	 public boolean isDownApkIng(){
		 return isDownFile;
	 }
	 
	 /**
	  * Acts only while isDownFile is true. It tells the service to stop (action 2), removes the
	  * overlay and clears downLayout so the back key returns to the WebView.
	  */
	 private void pauseDownFile(){
		 if (isDownFile){
			 isDownFile = false;
			 Intent i = new Intent("sdk_to_service");
			 i.putExtra("action", (byte) 2);
			 hucnActivity.sendBroadcast(i);
			 downLayout.removeAllViews();
			 FullLayout.removeView(downLayout);
			 downLayout = null;
			 stopReceiverOrService();
		 }
	 }
	 
	 /**
	  * Resets the overlay to its preparing state and hands the URL to the service. An empty or
	  * null URL only shows a toast.
	  */
	 public void beginDownFile(String downUrl){
		if (downUrl!=null && !downUrl.equals("")){
			isDownFile = true;
			downIsback = false;
			btnDownExit.setVisibility(View.GONE);
			btnDownRedown.setVisibility(View.GONE);
			btnDownInstall.setVisibility(View.GONE);
			downTitle.setTextColor(Color.WHITE);												//设置text内容文字颜色
			downTitle.setText("请稍候，正在准备更新...");				   							//设置text内容
			openReceiverOrService(downUrl);
		} else HUCNToast.getInstance().show("下载地址不存在!");
	 }
	 
	 private void sendDownMsg(String downUrl){
		 if (downUrl!=null){
			 downName = downUrl.substring(downUrl.lastIndexOf("/")+1);
			 HUCNLog.i("HUCN","downName="+downName);
			 HUCNLog.i("HUCN","downUrl="+downUrl);
			 Intent i = new Intent("sdk_to_service");
			 i.putExtra("action", (byte) 1);
			 i.putExtra("url", downUrl);
			 i.putExtra("name", downName);
			 i.putExtra("classname", hucnActivity.getClass().getName());
			 hucnActivity.sendBroadcast(i);
		 }
	 }
	 
	 /**
	  * If the receiver exists, the service is already running and gets the URL at once. Otherwise
	  * the receiver is registered and the service started, and the URL is sent when the service
	  * broadcasts action 1.
	  */
	 private void openReceiverOrService(final String downUrl){
		 HUCNLog.i("HUCNSdk=openReceiverOrService="+downUrl);
		 if (mReceiver!=null) {
			 sendDownMsg(downUrl);
		 }else{
			 try {
				 mReceiver = new HUCNBroadcastReceiver(new IHUCNBroadListener() {
					 @Override
					 public void onReceive(Intent intent) {
						 if (intent.getAction().equals("service_to_sdk")) {
							 // Action 1 means the service answered and wants the URL; action 2
							 // carries the state, bytes done and total size.
							 switch (intent.getByteExtra("action",(byte)0)) {
							 case 1:
								 sendDownMsg(downUrl);
								 break;
							 case 2:
								 int stat = intent.getIntExtra("stat", 0);
								 int size = intent.getIntExtra("size", 0);
								 int tota = intent.getIntExtra("tota", 0);
								 receiveDownMsg(stat,size,tota);
								 break;
							 }
						 }
					 }
				 });
				 HUCNCommon.registerReceiver(hucnActivity, mReceiver, "service_to_sdk");
			 } catch (Exception e) { e.getStackTrace(); }
			 Intent sv = new Intent(hucnActivity, HUCNDownService.class);
			 sv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 hucnActivity.startService(sv);
		 }
	 }
	 
	 /**
	  * Unregisters and stops the service only if a receiver was registered; the field is cleared
	  * either way.
	  */
	 private void stopReceiverOrService(){
		 if (mReceiver!=null){
			 hucnActivity.unregisterReceiver(mReceiver);
			 hucnActivity.stopService(new Intent(hucnActivity, HUCNDownService.class));
		 }
		 mReceiver = null;
	 }

	/**
	 * The progress bar's maximum becomes the file size in bytes, so setProgress takes byte counts
	 * directly.
	 */
	private void initDownProgress(int size){
		downFileSize = size;
		downProgress.setMax(downFileSize);
		btnDownExit.setVisibility(View.GONE);
		btnDownRedown.setVisibility(View.GONE);
		btnDownInstall.setVisibility(View.GONE);
		downTitle.setTextColor(Color.WHITE);
	}

	/**
	 * State 0 sets the total from size and falls through into state 1 with 0 bytes done. For
	 * example, 512000 of 2048000 bytes shows 25%.
	 */
	private void receiveDownMsg(int stat, int size, int total){
		switch (stat){
		case 0:
			initDownProgress(size);
		case 1:
			// If the start state never arrived, the total from a progress message sets up the bar.
			if (downFileSize==0 && total>0) initDownProgress(total);
			downLoadSize = (stat==0?0:size);
			downProgress.setProgress(downLoadSize);
			int result = (int)(downLoadSize*1.0f/downFileSize*100f);
			String remark = "" + HUCNCommon.viewSize(downLoadSize) + "/" + HUCNCommon.viewSize(downFileSize);
			downTitle.setText("下载进度："+result+"%　"+remark);
			// The exit button appears once at least 1% has arrived.
			if (result>0)
				btnDownExit.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 3:
			// States 2 and 3 mark the download complete, show the redownload and install buttons
			// and stop the service.
			downIsback = true;
			downTitle.setText("文件已经下载完成");
			downTitle.setTextColor(Color.GREEN);
			downProgress.setProgress(downProgress.getMax());
			btnDownExit.setVisibility(View.GONE);
			btnDownRedown.setVisibility(View.VISIBLE);
			btnDownInstall.setVisibility(View.VISIBLE);
			stopReceiverOrService();
			//是否自动覆盖安装
			if (stat!=3 || conteInstall) {
				// conteInstall is only cleared here; no install is started from this branch.
				conteInstall = false;
			}
			break;
		case -1:
			// -1 reports a failed connection and -2 a missing SD card; both stop the service and
			// offer a redownload.
			downIsback = true;
			downTitle.setText("连接远程服务器失败");
			downTitle.setTextColor(Color.RED);
			btnDownExit.setVisibility(View.GONE);
			btnDownRedown.setVisibility(View.VISIBLE);
			stopReceiverOrService();
			break;
		case -2:
			downIsback = true;
			downTitle.setText("更新失败，没有SD卡无法自动更新");
			downTitle.setTextColor(Color.RED);
			btnDownExit.setVisibility(View.GONE);
			btnDownRedown.setVisibility(View.VISIBLE);
			stopReceiverOrService();
			break;
		}
	}
	
	private void downInstall(){
		// Looks for downName in the external storage root.
		File file = new File(Environment.getExternalStorageDirectory(), downName);
		if (!file.isFile()){
			HUCNToast.getInstance().show("文件不存在，不能安装程序！");
		} else {
			// Channel data is written only for file names with "_0" after the first character,
			// from a fixed channel with an id above 100.
			if (downName.indexOf("_0")>0 && channelInfo!=null
					&& channelInfo.isFixed() && channelInfo.getId()>100){
				String wrChannel = channelInfo.getName()+","+channelInfo.getId();
			    byte wrStatus = HUCNChannel.writeChannel(wrChannel);
			    HUCNLog.i("升级写入渠道信息C="+wrStatus+"__"+wrChannel);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			hucnActivity.startActivity(intent);
			HUCNLog.i("receiveDownMsg=nm.cancelAll()");
			((NotificationManager) hucnActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DownNotification.NOTIFY_ID);
		}
	}
	 
	private void downRedown(final String downUrl){
		final File file = new File(Environment.getExternalStorageDirectory(), downName);
		// A missing file or one under 1024 bytes restarts the download without asking; a larger
		// file is deleted only after confirmation.
		if (!file.isFile()) beginDownFile(downUrl);
		else if (file.length()<1024) beginDownFile(downUrl);
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(hucnActivity);
			builder.setTitle("重新下载");
			builder.setMessage("确认要删除文件并重新下载？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int whichButton) {
					  if  (!file.delete()){
						  HUCNToast.getInstance().show("无法删除旧文件，请确认SD卡正常");
					  } else beginDownFile(downUrl);
				  }
			 });
			 builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
			 });
			 builder.create().show();
		}
	}
	 
	 /**
	  * 添加平台帐号按钮
	  */
	 public void setAccountBtn(Button btn) {
		// Must be set before login completes; addAccountBtn ignores the forum name while this is
		// null.
		btnAccount = btn;
	}
	 
	/**
	 * Shows the button with the forum name minus its dots, so "Forum." reads "Forum"; the button
	 * opens the forum index.
	 */
	private void addAccountBtn(String bbsName){
		if (btnAccount!=null && bbsName!=null && !bbsName.equals("")){
			sunBbsName = bbsName;
			btnAccount.setVisibility(View.VISIBLE);
			btnAccount.setText(bbsName.replace(".",""));
			btnAccount.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					openWebsite("");
				}
			});
		}
	 }
	 
	 public String getRecordUrl(String mgUrl){
		 String url = mgUrl;
		 // A dot anywhere in the forum name switches the record link to the platform record URL;
		 // otherwise the game's own URL is returned.
		 if (sunBbsName != null && sunBbsName.indexOf(".")>=0){
			 url = HUCN_HOST + HUCN_RECORD_URL + "?appid="+channelAppId
					 +"&us="+Account+"&ps="+SessionId+"&se="+userServerId+"&sv="+sdkVersion;
		 }
		 return url;
	 }
	
	 /******************************************************
     *      【以下为支付管理】
     ******************************************************/
	 private void startUnionPay(String orderInfo,boolean isCreditCard){
		//tn=xxxxxxxxxxxxxx
		if (HUCNCommon.chkStr(orderInfo,"tn\\=\\d{10,50}")){
			// Drops "tn=", so "tn=1234567890" passes "1234567890" to UPPayAssistEx.
			String s = orderInfo.substring(3);
			HUCNLog.i("orderInfo="+s);
			UPPayAssistEx.startPayByJAR(hucnActivity, PayActivity.class, null, null, s, "00");
		}
	 }
}
