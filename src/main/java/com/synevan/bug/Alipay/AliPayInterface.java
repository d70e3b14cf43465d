/*
 * Starts an Alipay payment from an Activity and reports the outcome to the user. openAlipay first
 * checks for the secure-pay component. When no pre-signed order is given, it builds the order
 * string and RSA-signs it. It then passes the order to MobileSecurePayer with mHandler as the
 * callback and shows a progress dialog while waiting. mHandler takes the RQF_PAY message, cuts
 * resultStatus and memo out of the returned string, and maps them to success, failure or cancel
 * toasts. The instance lives in a public static field: setInstance replaces it, while getInstance
 * creates it only when none exists.
 */
package com.synevan.bug.Alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.synevan.bug.HUCNLog;
import com.synevan.bug.HUCNSdk;
import com.synevan.bug.HUCNToast;

import java.net.URLEncoder;

public class AliPayInterface {
	/**
	 * Shared instance; getInstance keeps the Activity it was first built with and ignores later
	 * arguments, so only setInstance switches to another Activity.
	 */
	public  static AliPayInterface _instance = null;
	private static final String TAG = "AppDemo4";
	private ProgressDialog mProgress = null;

	private Activity context;
	
    public static final byte PAY_TRUE = 0;      // 交易成功
    public static final byte PAY_FAIL = 1;      // 交易失败
    public static final byte PAY_CANCEL  = 2;   // 交易取消
	
	private AliPayInterface(Activity aty) {
		context = aty;
	}
	
	public static void setInstance(Activity aty) {
		_instance = new AliPayInterface(aty);
	}
	
	public static AliPayInterface getInstance(Activity activity) {
		if (_instance == null) {
			_instance = new AliPayInterface(activity);
		}
		
		return _instance;
	}
	
	/**
	 * Pays the given amount with an order that is built and signed on the device.
	 */
	public void openAlipay(int amount) {
		openAlipay(amount, null);
	}
	
	/**
	 * Pays with an order string signed elsewhere; the amount becomes 0 and is never read, because
	 * the order is not rebuilt.
	 */
	public void openAlipay(String signInfo) {
		openAlipay(0, signInfo);
	}

	/**
	 * A null signInfo means the order is built from amount; any other value is sent exactly as
	 * given.
	 */
	private void openAlipay(int amount, String signInfo) {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(context);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		
		// 测试是否存在
		if (!isMobile_spExist) {
			// Stops before any network work when the component is missing; the toast tells the
			// user to pay again once the Alipay component is installed.
			HUCNToast.getInstance().show("支付宝控件安装后请重新充值");
			return;
		}
		
		try {
			if (null == signInfo) {
				String orderInfo = getOrderInfo(amount);
				String signType = getSignType();
				// The signature is URL-encoded, wrapped in quotes, and followed by the sign type
				// clause, giving ...&sign="<encoded>"&sign_type="RSA".
				String strsign = sign(signType, orderInfo);
				strsign = URLEncoder.encode(strsign);
				signInfo = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
			}
			MobileSecurePayer msp = new MobileSecurePayer();
			HUCNLog.i("TIGER", "signInfo=" + signInfo);
			// The progress dialog is shown only when pay returns true, and it replaces any earlier
			// one; the handler closes it when RQF_PAY arrives.
			boolean bRet = msp.pay(signInfo, mHandler, AlixId.RQF_PAY, context);
			if (bRet) {
				closeProgress();
				mProgress = BaseHelper.showProgress(context, null, "正在支付", false, true);
			}
		} catch (Exception ex) {
			// Any exception while building, signing or starting the payment ends in a short toast
			// instead of a crash.
			Toast.makeText(context, "Failure calling remote service", Toast.LENGTH_SHORT).show();
		}
	}
    /**
     * Created with the no-argument Handler constructor, so it runs on the thread whose Looper
     * built this object; for RQF_PAY, msg.obj is read as the raw result string.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                String strRet = (String) msg.obj;
                HUCNLog.i("HUCN", "Alipay="+strRet);
                switch (msg.what) {
                    case AlixId.RQF_PAY: {
                    	closeProgress();
                        BaseHelper.log(TAG, strRet);
                        try {
                             String memo = "memo=";
                             // memo is the text between "memo=" and ";result=". If either marker
                             // is missing, indexOf gives -1 and substring throws, which lands in
                             // the catch below and shows the raw result in a dialog.
                             int imemoStart = strRet.indexOf("memo=");
                             imemoStart += memo.length();
                             int imemoEnd = strRet.indexOf(";result=");
                             memo = strRet.substring(imemoStart, imemoEnd);
                             // resultStatus={9000}，跳过'{'截取到第一个'}'之前的状态码
                             String resultStatus = "resultStatus=";
                             int iresultStart = strRet.indexOf(resultStatus);
                             // Trace: for "resultStatus={6001};memo={x};result={}", the start
                             // lands on '6' and the end on the first '}', giving "6001". This
                             // relies on the resultStatus braces being the first to close in the
                             // string.
                             iresultStart += resultStatus.length()+1;
                             int iresultEnd = strRet.indexOf("}");
                             resultStatus=strRet.substring(iresultStart,iresultEnd);
                             HUCNLog.i("HUCN", "resultStatus="+resultStatus);
                             // Any code other than 9000 or 6001 counts as failure.
                             byte status = PAY_FAIL;
                             if(resultStatus.equals("9000")){//支付成功
                            	 status = PAY_TRUE;
                             }
                             if(resultStatus.equals("6001")){//取消支付
                            	 status = PAY_CANCEL;
                             }
                             // Braces are stripped so the memo reads as plain text; an empty memo
                             // gives no failure toast at all.
                             memo = memo.replace("{", "");
                             memo = memo.replace("}", "");
                             switch (status) {
                                 case PAY_TRUE: {
                                     Toast.makeText(context, "支付成功，请稍候...", Toast.LENGTH_SHORT).show();
                                     HUCNSdk.getInstance().close();
                                     break;
                                 }
                                 case PAY_FAIL: {
                                	 if(!memo.equals(""))
                                		 Toast.makeText(context,memo, Toast.LENGTH_SHORT).show();
                                     break;
                                 }
                                 case PAY_CANCEL: {
                                     Toast.makeText(context, "取消支付", Toast.LENGTH_SHORT).show();
                                     break;
                                 }
                                 default:
                                     break;
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                             // When parsing fails, the unparsed result string is shown to the user
                             // in an alert.
                             BaseHelper.showDialog(context, "提示", strRet,
                                     android.R.drawable.ic_dialog_alert);
                         }
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }catch (Exception e){
                e.printStackTrace();

            }
        }
    };
    
	/**
	 * Builds the order as key="value" pairs joined by '&', in this order: partner, seller,
	 * out_trade_no, subject, body, total_fee and notify_url. The amount is written as an integer,
	 * so 10 gives total_fee="10".
	 */
	private String getOrderInfo(int amount) {	String strOrderInfo = "partner=" + "\"";
	strOrderInfo += PartnerConfig.PARTNER;
	strOrderInfo += "\"";
	
	strOrderInfo += "&";
	strOrderInfo += "seller=" + "\"" + PartnerConfig.SELLER + "\"";
	
	strOrderInfo += "&";
	strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
	
	strOrderInfo += "&";
	strOrderInfo += "subject=" + "\"" + "游戏充值" + "\"";
	
	strOrderInfo += "&";
	strOrderInfo += "body=\"充值游戏币\"";
	
	strOrderInfo += "&";
	strOrderInfo += "total_fee=\"" + amount + "\"";
	
	strOrderInfo += "&";
	strOrderInfo += "notify_url=\"" + "http://notify.example/index.jsp" + "\"";
	
	return strOrderInfo;
	}
	
	
	String getOutTradeNo() {
		return "11";
	}
		
	String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	String sign(String signType, String content) {
		return Rsa.sign(content, PartnerConfig.RSA_PRIVATE);
	}
	
	/**
	 * Clears the field after dismissing, so a second call does nothing; exceptions from dismiss
	 * are only printed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Cancel listener that turns a cancelled dialog into a Back key press on the stored Activity,
	 * passing a null KeyEvent.
	 */
	public static class AlixOnCancelListener implements
	DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
}
