/*
 * Sends an order to the secure-pay service and reports its reply asynchronously. pay binds to the
 * service, and bindService's result is returned, so false means no message will ever arrive. On
 * connection, a new thread performs one raw binder transaction carrying the interface token and
 * the order string, unbinds, and then sends the reply string to handler as Message.obj with the
 * caller's what.
 */
package com.synevan.bug.Alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 绑定支付宝安全支付服务，在后台线程中提交订单，结果以Message交给handler
 * */
public class MobileSecurePayer {
    static final String IALIXPAY = "com.alipay.android.app.IAlixPay";
    /**
     * FIRST_CALL_TRANSACTION is the code of the first method of a remote interface.
     */
    static final int TRANSACTION_PAY = IBinder.FIRST_CALL_TRANSACTION;

    public boolean pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
        // Binding through the application context keeps the binding independent of the activity
        // that asked for payment.
        final Context context = activity.getApplicationContext();
        Intent intent = new Intent(IALIXPAY);
        intent.setPackage(MobileSecurePayHelper.SECURE_PAY_PACKAGE);
        return context.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, final IBinder service) {
                // Keeping this connection lets the worker thread unbind exactly the binding that
                // delivered the service.
                final ServiceConnection connection = this;
                // transact blocks until the service answers, so it runs on a separate thread
                // instead of in onServiceConnected on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        String result = call(service, orderInfo);
                        // Each pay unbinds once, before the result is posted.
                        context.unbindService(connection);
                        handler.sendMessage(Message.obtain(handler, what, result));
                    }
                }).start();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private static String call(IBinder service, String orderInfo) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IALIXPAY);
            data.writeString(orderInfo);
            service.transact(TRANSACTION_PAY, data, reply, 0);
            // readException throws any failure that the service wrote into the reply, so the
            // string is read only after a normal return.
            reply.readException();
            return reply.readString();
        } catch (RemoteException e) {
            // The failure is built in the same key={value} shape as a service reply, with status
            // 4000 and the exception's message as memo, so the handler parses it like any other
            // answer.
            return "resultStatus={4000};memo={" + e.getMessage() + "};result={}";
        } finally {
            // Both pooled parcels are recycled on every path, including the failure path.
            reply.recycle();
            data.recycle();
        }
    }
}
