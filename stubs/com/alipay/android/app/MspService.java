/*
 * Stand-in for Alipay's secure-payment service (billing), the service that
 * com.synevan.bug.Alipay.MobileSecurePayer binds. It is not Alipay's code: it
 * answers every order unpaid, unless a test's own call sets that order's status.
 */
package com.alipay.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MspService extends Service {
    public static final String IALIXPAY = "com.alipay.android.app.IAlixPay";

    private static final Map<String, String> statuses = new ConcurrentHashMap<>();

    /** A test's own call: the status (9000 paid, 6001 cancelled) that this order gets. */
    public static void setResultStatus(String orderInfo, String resultStatus) {
        statuses.put(orderInfo, resultStatus);
    }

    public static void reset() {
        statuses.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
                data.enforceInterface(IALIXPAY);
                String order = data.readString();
                reply.writeNoException();
                reply.writeString(pay(order));
                return true;
            }
        };
    }

    static String pay(String order) {
        String status;
        String memo;
        if (order == null || !order.contains("partner=") || !order.contains("sign=")) {
            status = "4001";
            memo = "订单信息错误";
        } else {
            status = statuses.getOrDefault(order, "4000");
            memo = status.equals("9000") ? "支付成功" : status.equals("6001") ? "用户中途取消" : "余额不足，订单未支付";
        }
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }
}
