/*
 * Uploads a file as an HTTP multipart POST on a background thread and hands the server's reply to
 * a listener. execute must receive five arguments in this order: an Integer user id, the URL, the
 * file path, the device id and the token. doInBackground turns the id, token and device id into
 * text form fields and calls uploadFile, which sends them before the file part named "avatar". The
 * response body, "error" on a timeout, or the text of any other exception is delivered through
 * onComplete in onPostExecute.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends AsyncTask<Object, Integer, String> {

    private static final String LOG_TAG = "UploadTask";
    private Context m_context = null;
    private OnUploadTaskCompleteListener m_onTaskCompleteListener = null;

    /**
     * Keeps the last upload result. It is the same value that doInBackground returns.
     */
    private String strRet;

    public UploadTask(Context context, OnUploadTaskCompleteListener onTaskCompleteListener) {
        m_context = context;
        m_onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected String doInBackground(Object... args) {

        int user_id;
        String strUrl, strFilePath, strDeviceId, strToken;
        // The arguments are cast by position. A wrong type or fewer than five arguments throws
        // inside the background work.
        user_id = (Integer) args[0];
        strUrl = (String) args[1];
        strFilePath = (String) args[2];
        strDeviceId = (String) args[3];
        strToken = (String) args[4];

        // The fields are written in list order, ahead of the file part.
        List<Pair<String, String>> kvList = new ArrayList<Pair<String, String>>();
        kvList.add(new Pair<>("user_id", String.valueOf(user_id)));
        kvList.add(new Pair<>("token", strToken));
        kvList.add(new Pair<>("device_id", strDeviceId));

        strRet = uploadFile(m_context, strUrl, strFilePath, "avatar", kvList);

        return strRet;
    }

    @Override
    protected void onPostExecute(String s) {
        // The listener is optional; with none, the result is dropped.
        if (m_onTaskCompleteListener != null) {
            m_onTaskCompleteListener.onComplete(s);
        }
    }

    /**
     * 上传文件接口
     *
     * @param uploadFilePath 上传服务器链接
     * @param strFileAbsPath 文件路径
     * @return 返回上传的结果
     */
    public String uploadFile(Context context, String uploadFilePath, String strFileAbsPath, String strFieldName, List<Pair<String, String>> kvList) {

        // Connecting and reading each allow up to 10 seconds before a SocketTimeoutException.
        int DEFAULT_CONNECTION_TIMEOUT = 10000;                //默认连接超时时间
        int DEFAULT_READ_TIMEOUT = 10000;                      //默认阅读超时时间
        HttpURLConnection con = null;
        String end = "\r\n";
        String preFix = "--";
        // prefixek is the delimiter line that opens each part, and endek is the closing delimiter
        // with its trailing "--".
        String prefixek = preFix + BOUNDARY + "\r\n";
        String endek = preFix + BOUNDARY + preFix + "\r\n";

        try {
            URL url = new URL(uploadFilePath);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            con.setReadTimeout(DEFAULT_READ_TIMEOUT);

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            // The boundary named in this header must be the same one written between the parts in
            // the body.
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream ds = new DataOutputStream(con.getOutputStream());

            // A null or empty list skips the text fields, and only the file part is sent.
            if (null != kvList && 0 < kvList.size()) {
                for (Pair kv : kvList) {
                    String contentDisposition = "Content-Disposition: form-data; name=\"" + (String) kv.first + "\"";
                    String kvStr = prefixek + contentDisposition + end + end;
                    // Values are URL-encoded before they are written. For example, "a b" is sent
                    // as "a+b" and "=" as "%3D", so the receiver sees the encoded form.
                    kvStr += URLEncoder.encode((String) kv.second, "UTF-8");
                    ds.write(kvStr.getBytes("utf-8"));
                    ds.write(end.getBytes("utf-8"));
                }
            }

            ds.writeBytes(preFix + BOUNDARY + end);
            // The filename sent is the full path exactly as passed in.
            ds.write(("Content-Disposition: form-data; name=\"" + strFieldName + "\"; filename=\"" +
                    strFileAbsPath + "\"" + end).getBytes("utf-8"));
            ds.writeBytes("Content-Type: application/octet-stream");
            ds.writeBytes(end + end);

            // The file is copied into the request in 1024-byte chunks. The stream is closed even
            // if a read or write fails.
            FileInputStream fStream = new FileInputStream(strFileAbsPath);
            int length = -1;
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            try {
                while ((length = fStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
            } finally {
                fStream.close();
            }

            // The CRLF ends the file bytes before the closing boundary line.
            ds.writeBytes(end);
            ds.writeBytes(endek);

            fStream.close();
            ds.flush();
            ds.close();

            // Reading the response completes the request. An HTTP error status makes this call
            // throw, which ends in the catch below.
            InputStream is = con.getInputStream();

            StringBuffer stringBuffer = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                stringBuffer.append((char) ch);
            }
            is.close();

            // The reply is trimmed before it is returned.
            return stringBuffer.toString().trim();
        } catch (Exception e) {
            // A connect or read timeout returns the fixed string "error". Any other failure
            // returns the exception's toString.
            if (e instanceof SocketTimeoutException) {
                return "error";
            }
            e.printStackTrace();
            return e.toString();
        } finally {
            // The connection is released on every path, whether the upload succeeds, times out or
            // fails.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Used both in the Content-Type header and in every delimiter line of the body.
     */
    private static final String BOUNDARY = "a13asflad23fpo9fuaidsfjsd";

    /**
     * Receives the upload result on the main thread.
     */
    public interface OnUploadTaskCompleteListener {
        void onComplete(String s);
    }
}
