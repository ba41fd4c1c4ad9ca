package com.solrofen.plbv5.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rensalia.StreamTool;
import com.solrofen.plbv5.entity.Info;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends an Info to the media-share server and reads the JSON reply back into it.
 */
public class Json {
	private static final String TAG = "Json";
	private static final int TIMEOUT = 60 * 1000;

	/** The connection sendJson opened, for receiveJsonString on the same thread. */
	private final ThreadLocal<HttpURLConnection> connection = new ThreadLocal<HttpURLConnection>();

	/** Opens the request at info.toJson() with info.getMethod(); a POST sends info.getParams(). */
	public void sendJson(Info info) {
		connection.remove();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(info.toJson()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			String method = info.getMethod() == null ? "GET" : info.getMethod();
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write((info.getParams() == null ? "" : info.getParams()).getBytes("UTF-8"));
				out.close();
			}
			connection.set(conn);
		} catch (IOException e) {
			V5Log.e(TAG, "sendJson " + e);
		}
	}

	/** Reads the reply into info.fromJson; false when there was none or it was not JSON. */
	public boolean receiveJsonString(Info info) {
		HttpURLConnection conn = connection.get();
		connection.remove();
		if (conn == null) {
			return false;
		}
		try {
			String text = new String(StreamTool.readInputStream(conn.getInputStream()), "UTF-8");
			V5Log.i(TAG, "receiveJsonString:" + text);
			info.fromJson(new JSONObject(text));
			return true;
		} catch (Exception e) {
			V5Log.e(TAG, "receiveJsonString " + e);
			return false;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends info off the main thread. The handler gets the what-1 reply, with info as its obj and
	 * data holding "ret" and, when the request failed, an empty "ret" and "exception"; a what-999
	 * timeout comes after a minute only when no reply has come by then.
	 */
	public void doAction(final Info info, final Handler handler) {
		handler.sendMessageDelayed(handler.obtainMessage(999, info), TIMEOUT);
		new Thread(new Runnable() {
			public void run() {
				sendJson(info);
				boolean ok = receiveJsonString(info);
				Message msg = handler.obtainMessage(1, info);
				Bundle bundle = new Bundle();
				bundle.putString("ret", ok ? info.getToJsonResult() : "");
				if (!ok) {
					bundle.putString("exception", "请求超时");
				}
				msg.setData(bundle);
				handler.removeMessages(999, info);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
