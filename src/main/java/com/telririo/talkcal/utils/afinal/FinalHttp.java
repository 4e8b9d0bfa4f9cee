/*
 * Each call builds a URL or form body and hands it to request. request posts onStart to the main
 * thread, runs the connection on a shared cached thread pool, and posts onSuccess or onFailure
 * back through a main-looper Handler. A null form means GET; any non-null form, even an empty one,
 * makes a form POST. With a target file the body is written there and the File is the result;
 * otherwise the result is the body text.
 */
package com.telririo.talkcal.utils.afinal;

import android.os.Handler;
import android.os.Looper;

import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP: requests run on a background thread, callbacks come on the main thread.
 */
public class FinalHttp {

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void get(String url, AjaxCallBack<? extends Object> callBack) {
		get(url, null, callBack);
	}

	public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		if (params != null)
			url += (url.contains("?") ? "&" : "?") + params.getParamString();
		request(url, null, null, callBack);
	}

	//表单方式提交
	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		// An empty string keeps the request a POST when there are no params.
		request(url, params == null ? "" : params.getParamString(), null, callBack);
	}

	//下载到文件，onSuccess 得到该文件
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		request(url, null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private void request(final String url, final String form, final File target,
			final AjaxCallBack<? extends Object> callBack) {
		final AjaxCallBack<Object> cb = (AjaxCallBack<Object>) callBack;
		handler.post(new Runnable() {
			public void run() {
				// onStart is posted before the work starts, so it runs ahead of any result on the
				// main queue.
				cb.onStart();
			}
		});
		executor.execute(new Runnable() {
			public void run() {
				// status stays 0 when the failure comes before any response, e.g. a connect
				// timeout, so onFailure then receives 0.
				int status = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (form != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						conn.getOutputStream().write(form.getBytes("UTF-8"));
					}
					status = conn.getResponseCode();
					// Any status of 300 or more becomes a failure that carries that status.
					if (status >= 300)
						throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
					InputStream in = conn.getInputStream();
					OutputStream out = target != null ? new FileOutputStream(target) : new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					in.close();
					out.close();
					// The body is decoded as UTF-8, whatever charset the server declares.
					final Object result = target != null ? target : ((ByteArrayOutputStream) out).toString("UTF-8");
					handler.post(new Runnable() {
						public void run() {
							cb.onSuccess(result);
						}
					});
				} catch (final IOException e) {
					final int errorNo = status;
					handler.post(new Runnable() {
						public void run() {
							cb.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		});
	}
}
