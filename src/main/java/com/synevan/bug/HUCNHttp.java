/*
 * Performs one HTTP GET or POST with the Apache HTTP client. Parameters are kept as name/value
 * pairs that become a URL-encoded query string for GET or a UTF-8 form body for POST. RequestWeb
 * stores the status code in state and the body, or an error text, in result. The synchronous
 * GetWeb and PostWeb return after that call. The Handler variants run it on a new thread and post
 * a Message with what = msgId, arg1 = state and obj = result. An instance keeps only its last
 * state and result, so parallel requests on one instance share these fields.
 */
package com.synevan.bug;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings({ "unused", "deprecation" })
public class HUCNHttp {

    /**
     * 提交方式GET
     */
    public final static byte GET = 1;

    /**
     * 提交方式POST
     */
    public final static byte POST = 2;

    // Reset to 0 at each request and left at 0 when an exception occurs before a response arrives.
    private int state = 0;
    // The body on status 200, the status line text for other codes, or a short error text when an
    // exception is caught.
    private String result = null;

    private String url = null;
    // In milliseconds; values below 1 become 90000 in RequestWeb.
    private int timeout = 0; // HttpGet默认超时会很长
    private String userAgent = null;
    // The list given to the constructor is stored as is, so addParams appends to the caller's
    // list.
    private List<NameValuePair> params = null;

    /** Constructor */
    public HUCNHttp(String Url) {
        url = Url;
    }

    /** Constructor */
    public HUCNHttp(String Url, int Timeout) {
        url = Url;
        timeout = Timeout;
    }

    /** Constructor */
    @SuppressWarnings("BooleanParameter")
    public HUCNHttp(String Url, int Timeout, List<NameValuePair> Params) {
        url = Url;
        timeout = Timeout;
        params = Params;
    }

    /**
     * 添加系统数据
     */
    public void addSystemParams() {
        // Does nothing.
        return;
    }

    /**
     * 添加 参数数据
     * 
     * @param Key : 参数名
     * @param Value : 参数值
     */
    public void addParams(String Key, String Value) {
        // The list is created on first use; pairs with a null value are not added.
        if (params == null) params = new ArrayList<NameValuePair>();
        if (Value != null) params.add(new BasicNameValuePair(Key, Value));
    }

    /*
     * 设置 UserAgent
     */
    public void setUserAgent(String ua) {
        userAgent = ua;
    }

    /**
     * 获取 Url
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取 Query 参数，不转码
     */
    public String getQuery() {
        return getQuery(false);
    }

    /**
     * 获取 Query 参数
     * 
     * @param isURLEncode : 是否转码
     */
    public String getQuery(boolean isURLEncode) {
        // Stays null until the first pair with a value, which avoids a leading "&". For example,
        // [a=1, b=null, c=2] gives "a=1&c=2", and a list with no values gives null.
        String _params = null;
        if (params == null) return null;
        for (NameValuePair param : params) {
            if (param.getValue() == null) continue;
            if (_params == null) {
                _params = "";
            } else {
                _params += "&";
            }
            _params += param.getName();
            _params += "=";
            // Only values are encoded, with the one-argument URLEncoder.encode, which uses the
            // platform default charset; names are sent raw.
            _params += (isURLEncode ? URLEncoder.encode(param.getValue()) : param.getValue());
        }
        return _params;
    }

    /**
     * 获取 HttpCode,请求执行结果的状态码
     */
    public int getState() {
        return state;
    }

    /**
     * 获取Web请求返回结果
     */
    public String getResult() {
        return result;
    }

    /**
     * POST方式，提交，异步操作
     */
    public void PostWeb(Handler handler, int msgId) {
        newThread(HUCNHttp.POST, handler, msgId, true);
    }

    @SuppressWarnings("BooleanParameter")
    public void PostWeb(Handler handler, int msgId, boolean isPanel) {
        newThread(HUCNHttp.POST, handler, msgId, isPanel);
    }

    /**
     * GET方式，提交，异步操作
     */
    public void GetWeb(Handler handler, int msgId) {
        newThread(HUCNHttp.GET, handler, msgId, true);
    }

    @SuppressWarnings("BooleanParameter")
    public void GetWeb(Handler handler, int msgId, boolean isPanel) {
        newThread(HUCNHttp.GET, handler, msgId, isPanel);
    }

    /**
     * 开启一个线程处理Web请求
     * 
     * @param Method : HttpGet,HttpPost
     * @param handler : 处理消息的线程Handler
     * @param msgId : 请求成功，返回给Handler的消息ID
     */
    private void newThread(final byte Method, final Handler handler, final int msgId, boolean isPanel) {
        // Each call starts a new thread and reuses this instance's fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestWeb(Method); // 提交请求
                // With msgId 0 the request still runs, but no Message is posted.
                if (msgId != 0) {
                    Message msg = new Message();
                    msg.what = msgId;
                    // Read on the same thread right after RequestWeb returns, so they hold this
                    // request's outcome.
                    msg.arg1 = HUCNHttp.this.state;
                    msg.obj = HUCNHttp.this.result;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * POST方式，提交，同步操作
     */
    public void PostWeb() {
        RequestWeb(HUCNHttp.POST);
    }

    /**
     * GET方式，提交，同步操作
     */
    public void GetWeb() {
        RequestWeb(HUCNHttp.GET);
    }

    /**
     * 发送Web请求
     * 
     * @param Method : HttpGet,HttpPost
     * */
    private void RequestWeb(final byte Method) {
        // The log shows the unencoded query even for POST, where the parameters go into the body.
        HUCNLog.i("GetHttp", "RequestWeb:" + (Method == HUCNHttp.POST ? "POST" : "GET") + "=" + url + "?" + getQuery());
        HttpRequestBase httpRequest = null;
        int connectTimeout = timeout;
        String encodeUrl = url;
        state = 0;

        // POST keeps the bare URL; its parameters become the form entity before execute.
        if (Method == HUCNHttp.POST) {
            httpRequest = new HttpPost(encodeUrl);
        } else {
            String query = getQuery(true);
            if (query != null) {
                encodeUrl += ("?" + query);
            }
            HUCNLog.i("GetHttp", "Encode:" + encodeUrl);
            httpRequest = new HttpGet(encodeUrl);
        }

        // The default connect timeout is 90 s.
        if (connectTimeout < 1) connectTimeout = 90000;

        HttpParams httpParameters = new BasicHttpParams();
        // The read timeout is always 10 s longer than the connect timeout: 90000 gives 100000.
        int readTimeout = connectTimeout + 10000; // 读取数据
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
        if (userAgent != null) {
            // The user agent always starts with the fixed "MANGO;" prefix, with any custom value
            // appended.
            HttpProtocolParams.setUserAgent(httpParameters, "MANGO;" + userAgent);
        } else {
            HttpProtocolParams.setUserAgent(httpParameters, "MANGO;");
        }
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpResponse httpResponse = null;
        try {
            if (Method == HUCNHttp.POST) {
                if (params != null) {
                    ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
            }
            httpResponse = httpClient.execute(httpRequest);
            state = httpResponse.getStatusLine().getStatusCode();

            if (state == 200) {
                result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            } else {
                // For a non-200 code the status line itself becomes the result, for example
                // "HTTP/1.1 404 Not Found".
                result = httpResponse.getStatusLine() + "";
            }
        } catch (ClientProtocolException e) {
            result = "客户端协议异常";
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            result = "连接超时";
            e.printStackTrace();
        } catch (IOException e) {
            result = "目标服务器异常";
            e.printStackTrace();
        } catch (Exception e) {
            result = "其它异常";
            e.printStackTrace();
        }
        // A new client is built for each request, so its connection manager is shut down every
        // time, on success and on failure.
        httpClient.getConnectionManager().shutdown();
        HUCNLog.i("GetHttp", "RequestReturn:" + state + "=" + result);
    }
}
