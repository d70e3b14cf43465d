/*
 * Downloads one file to external storage on a worker thread and reports progress both to a status
 * notification and, as "service_to_sdk" broadcasts, to the SDK side. On start the service
 * registers a receiver for "sdk_to_service" and broadcasts action 1. An incoming action 1 carries
 * url, name and classname and starts the download; action 2 interrupts it. The worker resumes from
 * an existing partial file with a Range request. Every outcome goes through downSendMsg, which
 * updates the notification in receiveDownMsg and then broadcasts through sendSdkMsg. A partial
 * wake lock is taken when a download starts and released in pauseDownFile.
 */
package com.synevan.bug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class HUCNDownService extends Service {

    /**
     * Acquired in beginDownFile and released and cleared by pauseDownFile, so it is held only
     * while a worker thread is registered.
     */
    private PowerManager.WakeLock wakeLock;
    private Runnable downloader = null;
    /**
     * Non-null while a download counts as running. beginDownFile returns early when it is set, and
     * receiveDownMsg creates the notification only while it is set, so messages from a thread that
     * was stopped do not bring the notification back.
     */
    private Thread downLoadThread = null;
    private HUCNBroadcastReceiver mReceiver = null;
    /**
     * Created lazily on the first progress message (type 1). It is closed and cleared on a stop
     * request, and closed before the installer is launched.
     */
    DownNotification downNotification = null;

    /**
     * Overwritten by every begin request, even one that is ignored because a download is already
     * running. It is passed to the notification.
     */
    private String downTheUrl = null;
    /**
     * True when the requesting class name ends with "ADVActivity". The notification is then built
     * with ADVActivity.class instead of null.
     */
    private boolean isADVActivity = false;
    private File downApkFile = null;
    /**
     * downFileSize is the expected total in bytes, set by message type 0; downLoadSize is the
     * number of bytes received so far. currentProgress is the last percentage shown. It starts at
     * -10, so the first computed percent, even 0, is greater and gets displayed.
     */
    private int downFileSize = 0, downLoadSize = 0, currentProgress = -10;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HUCNLog.i("HUCNDownService=onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HUCNLog.i("HUCNDownService=onDestroy");
        // Unregisters the receiver and stops any running download, so no thread or wake lock
        // outlives the service.
        closeDownFile();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        HUCNLog.i("HUCNDownService=onStart");
        // onStart can run many times; openReceiver registers only on the first call.
        openReceiver();
        // The announce with action 1 is sent after registration, so a reply on "sdk_to_service"
        // can already be received.
        Intent msgIntent = new Intent("service_to_sdk");
        msgIntent.putExtra("action", (byte) 1);
        sendBroadcast(msgIntent);
    }

    /**
     * 打开广播监听
     * */
    private void openReceiver() {
        HUCNLog.i("HUCNDownService=openReceiver=" + (mReceiver != null));
        if (mReceiver == null) {
            try {
                mReceiver = new HUCNBroadcastReceiver(new IHUCNBroadListener() {
                    @SuppressWarnings("hiding")
                    @Override
                    public void onReceive(Intent intent) {
                        // Only "sdk_to_service" intents are handled; action bytes other than 1 and
                        // 2, including the default 0, are ignored.
                        if (intent.getAction().equals("sdk_to_service")) {
                            String className = null;
                            HUCNLog.i("HUCNDownService=onReceive=sdk_to_service");
                            switch (intent.getByteExtra("action", (byte) 0)) {
                                case 1:
                                    HUCNLog.i("HUCNDownService=onReceive=ACTION_DOWN_BEGIN");
                                    String Url = intent.getStringExtra("url");
                                    String AppName = intent.getStringExtra("name");
                                    // Appending "" turns a missing classname into the text "null",
                                    // so endsWith below cannot throw on null.
                                    className = intent.getStringExtra("classname") + "";
                                    isADVActivity = className.endsWith("ADVActivity");
                                    HUCNLog.i("HUCNDownService=className=" + className + "/" + isADVActivity);
                                    beginDownFile(Url, AppName);
                                    break;
                                case 2:
                                    HUCNLog.i("HUCNDownService=onReceive=ACTION_DOWN_STOP");
                                    // After a stop the notification is closed and nulled, so the
                                    // next download's first progress message creates a fresh one.
                                    pauseDownFile();
                                    if (downNotification != null) {
                                        downNotification.close();
                                        downNotification = null;
                                    }
                                    break;
                            }
                        }
                    }
                });
                HUCNCommon.registerReceiver(this, mReceiver, "sdk_to_service");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * 暂停下载的文件
     * */
    private void pauseDownFile() {
        HUCNLog.i("HUCNDownService=pauseDownFile");
        // interrupt only sets a flag. The worker checks it after each read, so it stops once the
        // current read returns, not at once.
        if (downLoadThread != null) {
            downLoadThread.interrupt();
        }
        // Cleared whether or not the old thread has finished, so a later begin request can start a
        // new thread right away.
        downLoadThread = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 关闭下载的文件
     * */
    private void closeDownFile() {
        HUCNLog.i("HUCNDownService=closeDownFile");
        // The receiver is unregistered before the download is stopped, so no stop or begin request
        // can arrive in between.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        pauseDownFile();
    }

    /**
     * 开始下载文件
     * */
    @SuppressWarnings("WrongThread")
    private void beginDownFile(final String url, final String downName) {
        HUCNLog.i("HUCNDownService=beginDownFile=" + (downLoadThread != null) + "=" + url);
        downTheUrl = url;
        // While a thread is registered, a second begin request only changes downTheUrl and starts
        // nothing.
        if (downLoadThread != null) {
            HUCNLog.i("HUCNDownService=isInterrupted=" + downLoadThread.isInterrupted());
            return;
        }
        // Reset so a new download shows its percentages again from the start.
        currentProgress = -10;
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the transfer
        // continues.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HUCNDownService.class.getName());
        wakeLock.acquire();
        downloader = new Runnable() {
            @SuppressWarnings("unused")
            @Override
            public void run() {
                // 1 KB reads; each chunk written triggers a type 1 message.
                byte[] buf = new byte[1024];
                int ch = -1, count = 0;
                int contentLength = 0;
                int messageType = 0;
                int messageSize = 0;
                boolean isConnected = false;
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                HttpURLConnection httpURLConnection = null;
                String ContentType = null;
                int ResponseCode = 0;
                try {
                    String sdStatus = Environment.getExternalStorageState();
                    // Without mounted storage, message -2 reports the failure and no connection is
                    // opened.
                    if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
                        messageType = -2;
                        downSendMsg(messageType, 0);
                    } else {
                        File baseDir = Environment.getExternalStorageDirectory();
                        File file = new File(baseDir, downName);
                        // Canonical-path check that rejects names resolving outside the storage
                        // root, such as "../x". The IOException is caught below and reported as
                        // -1.
                        if (!isInsideDir(baseDir, file)) {
                            throw new IOException("invalid file name: " + downName);
                        }
                        downApkFile = file;
                        HUCNLog.i("HUCN", "DownPath=" + file.getPath());
                        // 设置URL
                        httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                        httpURLConnection.setConnectTimeout(5000);
                        httpURLConnection.setRequestMethod("GET");
                        // An existing file is resumed. Its length becomes the start offset and the
                        // file is opened for append. For example, 4096 bytes on disk gives the
                        // header "bytes=4096-".
                        if (file.isFile()) {
                            count = (int) file.length();
                            HUCNLog.i("HUCN", "start download file from pos=" + count);
                            httpURLConnection.setRequestProperty("Range", "bytes=" + count + "-");
                            fileOutputStream = new FileOutputStream(file, true);
                        } else {
                            fileOutputStream = new FileOutputStream(file);
                        }
                        // For a ranged response this is the remaining length, not the full size.
                        // The value is -1 when the server sends no length.
                        contentLength = httpURLConnection.getContentLength();
                        ResponseCode = httpURLConnection.getResponseCode();
                        ContentType = httpURLConnection.getContentType();
                        HUCNLog.i("HUCN", "start download " + ContentType + ",filesize=" + contentLength + "/getResponseCode()=" + ResponseCode);
                        // 416 (range not satisfiable) and a full 200 body equal to the bytes on
                        // disk both mean the file is already complete. Type 3 reports completion
                        // without launching the installer.
                        if (ResponseCode == 416 || (ResponseCode == 200 && count > 0 && count == contentLength)) {
                            messageType = 3;
                            messageSize = count;
                        } else if (ContentType != null && ContentType.indexOf("html") != -1) {
                            messageType = -1;
                        } else if (contentLength == 0 && count > 1 * 1024 * 1024 * 10) {
                            messageType = 2;
                            messageSize = count;
                        } else {
                            // A 200 answer to a Range request sends the whole file. The file is
                            // therefore reopened without append, which truncates it, and the
                            // offset is reset.
                            if (ResponseCode == 200 && count > 0) { // 服务器不支持断点续传，从头下载
                                fileOutputStream.close();
                                fileOutputStream = new FileOutputStream(file);
                                count = 0;
                            }
                            // Total size is the remaining length plus the bytes on disk. For
                            // example, 4096 on disk and a ranged length of 10000 gives 14096.
                            contentLength += count;
                            HUCNLog.i("downSendMsg0=" + contentLength);
                            // An unknown length (-1) on a fresh file gives a total below 1, so it
                            // is treated as a failed connection.
                            if (contentLength < 1) {
                                messageType = -1;
                            } else {
                                messageType = 0;
                                messageSize = contentLength;
                                isConnected = true;
                            }
                        }
                        // Sent before streaming starts. Type 0 sets downFileSize, which every
                        // later progress percentage divides by.
                        downSendMsg(messageType, messageSize);
                        if (!isConnected) {
                            // Without a usable response the connection is dropped here; the output
                            // stream is closed in the finally block.
                            if (httpURLConnection != null) httpURLConnection.disconnect();
                        } else { // 连接成功
                            is = httpURLConnection.getInputStream();
                            if (is != null) {
                                while ((ch = is.read(buf)) != -1) {
                                    // Checked after a read and before the write, so the chunk just
                                    // read is dropped and count stays equal to the bytes in the
                                    // file.
                                    if (Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    fileOutputStream.write(buf, 0, ch);
                                    count += ch;
                                    // Sent for every chunk; receiveDownMsg updates the
                                    // notification only when the percentage rises.
                                    downSendMsg(1, count);
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                }
                                is.close();
                                httpURLConnection.disconnect();
                            }
                            // A stopped download ends without type 2, so no completion notice or
                            // installer follows an interrupt.
                            if (!Thread.currentThread().isInterrupted()) { // 未阻断
                                downSendMsg(2, 0);
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    // Every I/O failure, including a rejected file name or an unreachable host, is
                    // reported as -1. That message also releases the thread and the wake lock
                    // through pauseDownFile.
                    downSendMsg(-1, 0);
                    e.printStackTrace();
                    HUCNLog.i("downloadView", e.getMessage());
                } catch (IOException e) {
                    downSendMsg(-1, 0);
                    e.printStackTrace();
                    HUCNLog.i("downloadView", e.getMessage());
                } finally {
                    try {
                        // Also runs after the close in the success path; closing a
                        // FileOutputStream a second time has no effect.
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // The field is assigned before start, so the worker's first type 1 message sees a non-null
        // thread and creates the notification.
        downLoadThread = new Thread(downloader);
        downLoadThread.start();
    }

    /**
     * 判断文件是否位于指定目录之内
     * */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        // Canonical paths resolve "." and "..". The added separator stops a sibling such as
        // "/sdcard2" from matching the prefix "/sdcard", and the root itself does not match
        // because its canonical path lacks the trailing separator.
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * 发送消息队列到下载进度界面
     * 
     * @param messageType : 消息类型
     * @param size : 下载文件大小
     * */
    private void downSendMsg(int messageType, int size) {
        // Called on the worker thread. The notification is updated first, so a type 0 broadcast
        // already carries the new total in "tota".
        HUCNLog.i("HUCNDownService=downSendMsg=" + messageType + "/" + size);
        receiveDownMsg(messageType, size);
        sendSdkMsg(messageType, size);
    }

    private void sendSdkMsg(int messageType, int size) {
        Intent msgIntent = new Intent("service_to_sdk");
        // Action 2 carries the message type as "stat", the byte count as "size" and the current
        // downFileSize as "tota".
        msgIntent.putExtra("action", (byte) 2);
        msgIntent.putExtra("stat", messageType);
        msgIntent.putExtra("size", size);
        msgIntent.putExtra("tota", this.downFileSize);
        sendBroadcast(msgIntent);
    }

    private void receiveDownMsg(int messageType, int size) {
        // Created only on progress messages and only while a thread is registered.
        if (messageType == 1 && downLoadThread != null && downNotification == null) {
            HUCNLog.i("receiveDownMsg=" + messageType + "/" + size);
            if (this.isADVActivity) {
                downNotification = new DownNotification(this, "下载中...完成后启动安装", downTheUrl, ADVActivity.class);
            } else {
                downNotification = new DownNotification(this, "下载中...完成后启动安装", downTheUrl, null);
            }
            downNotification.start();
        }
        switch (messageType) {
            // Failure types show their text, if a notification exists, and release the thread and
            // the wake lock.
            case -2: // 没有SD卡
                if (downNotification != null) {
                    downNotification.notify(-2, "更新失败，没有SD卡无法自动更新");
                }
                pauseDownFile();
                break;
            case -1: // 连接远程服务器失败
                if (downNotification != null) {
                    downNotification.notify(-1, "连接远程服务器失败");
                }
                pauseDownFile();
                break;
            // Falls through to case 1 on purpose: after the total is recorded, the downloaded size
            // is set to 0, so 0% is shown at once.
            case 0: // 包含0次,获取文件大小
                downFileSize = size;
            case 1: // 开始下载
                downLoadSize = (messageType == 0) ? 0 : size;
                // For example, 524288 of 2097152 bytes gives 25.
                int _percent = (int) ((1.0F * downLoadSize / this.downFileSize) * 100);
                // Only a rising percentage updates the notification, which limits updates to about
                // one per percent.
                if (_percent > currentProgress) { // 返回百分比
                    currentProgress = _percent;
                    String _size = HUCNCommon.viewSize(downLoadSize) + "/" + HUCNCommon.viewSize(downFileSize);
                    _size = "下载进度：" + _percent + "%\u3000" + _size;
                    if (downNotification != null) {
                        downNotification.notify(_percent, _size);
                    }
                }
                break;
            // Both completion types show the finished text and release the thread and the wake
            // lock.
            case 3: // 文件已下完
            case 2: // 文件下载完成
                HUCNLog.i("receiveDownMsg=" + messageType + "/" + size + "文件下载完成");
                if (downNotification != null) {
                    downNotification.notify(100, "文件下载完成，点击安装程序");
                }
                pauseDownFile();
                // Only a download that finished in this run launches the installer; a file found
                // already complete (type 3) does not.
                if (messageType == 2) {
                    downInstall(this);
                }
                break;
        }
    }

    /**
     * 下载完成后开始安装
     * 
     * @param context : 启动安装的context
     * */
    private void downInstall(final Context context) {
        // The installer is launched only if the downloaded file exists as a regular file.
        if (downApkFile.isFile()) {
            HUCNLog.i("downInstall=downNotification.close()");
            if (downNotification != null) {
                downNotification.close(); // 安装关闭通知
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(downApkFile), "application/vnd.android.package-archive");
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
