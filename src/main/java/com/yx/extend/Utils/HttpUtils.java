/*
 * Sends form-encoded POST requests or plain GET requests through Apache HttpClient and returns the
 * raw response, or null when executing the request throws. The public post and get pick an
 * API-level flag and pass it to private overloads. Each overload builds a new DefaultHttpClient
 * and adds the carrier proxy when the connection is mobile. It then sets a 15 s connect timeout
 * and a 20 s read timeout, turns off redirect following and executes the request. Calls share only
 * the constants, so nothing carries over from one request to the next.
 */
package com.yx.extend.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpUtils {
	
	// 请求的头信息
	private static final String HTTP_CONTENT_USER_AGENT = "Qhopensdk-HttpUtils";

	// 建立http请求的连接超时和连接建立后
	private static final int CONN_TIMEOUT = 15000;
	private static final int SO_TIMEOUT = 20000;


	/**
	 * Calls the private overload with true on API 11 (Honeycomb) or later and false below. params
	 * holds NameValuePair entries, and null sends a POST with no body.
	 */
	@SuppressWarnings("rawtypes")
	public static HttpResponse post(Context context, String urlstr, ArrayList params){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {			
			return post(context, urlstr, params, true);
		}
		return post(context, urlstr, params, false);		
	}
	

	/**
	 * Uses the same API-level split as post, then delegates to the private get.
	 */
	public static HttpResponse get(Context context, String urlstr) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return get(context, urlstr, true);
		}
		return get(context, urlstr, false);		
	}

	@SuppressWarnings({ "rawtypes", "unchecked"})
	private static HttpResponse post(Context context, String urlstr,
			ArrayList params, boolean isHoneycombOrHigher) {
		HttpResponse hrps = null;
		// isPost depends only on params being non-null, so an empty list still gets an empty form
		// entity.
		boolean isPost = false;
		if (params != null) {
			isPost = true;
		}

		
		// Only spaces are escaped, so "a b" becomes "a%20b"; every other character passes through
		// as given.
		String url = urlstr.replaceAll(" ", "%20");

		HttpClient httpclient = initHttpClient(context, url, isHoneycombOrHigher);
		// 设置代理
		setProxyIfNecessary(context, httpclient);
		// 设置连接查询超时时间，如果超时查询连接或查询结果将要自动断开连接
		HttpParams parms = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(parms, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);
		// Redirects are not followed, so a 3xx status reaches the caller unchanged.
		HttpClientParams.setRedirecting(parms, false);


		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		httpRequest.setHeader("Charset", HTTP.UTF_8);
		httpRequest.setHeader("User-Agent", HTTP_CONTENT_USER_AGENT);

		// 最后一个参数为Cookie时作为请求头发送
		if(params != null && !params.isEmpty()){
			// Only the last entry is checked. A Cookie entry there becomes a header and is removed
			// from the caller's own list, so it stays out of the form body; calling again with the
			// same list will not find it.
			NameValuePair namevalue = (NameValuePair) params.get(params.size()-1);
			if("Cookie".equals(namevalue.getName())){
				httpRequest.setHeader("Cookie",namevalue.getValue());
				params.remove(namevalue);
			}
		}
		if (isPost) {
			try {

				// If UTF-8 encoding throws, the error is printed and the request goes out without
				// a body.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				httpRequest.setEntity(entity);
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}

		// 执行网络连接请求
		try {
			// Protocol and I/O failures, timeouts among them, are printed and leave hrps null, so
			// callers must check for null because nothing is thrown to them.
			hrps = httpclient.execute(httpRequest);
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return hrps;
	}
	
	
	private static HttpResponse get(Context context, String urlstr,
			boolean isHoneycombOrHigher) {

		HttpResponse hrps = null;

		// Escapes spaces the same way as post, e.g. "q=x y" becomes "q=x%20y".
		String url = urlstr.replaceAll(" ", "%20");

		// 获取HttpClient对象
		HttpClient httpclient = initHttpClient(context, url, isHoneycombOrHigher);
		// 设置代理
		setProxyIfNecessary(context, httpclient);
		// 设置连接查询超时时间，如果超时查询连接或查询结果将要自动断开连接
		HttpParams parms = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(parms, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);
		
		HttpClientParams.setRedirecting(parms, false);


		HttpGet httpRequest = new HttpGet(url);

		httpRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		httpRequest.setHeader("Charset", HTTP.UTF_8);
		httpRequest.setHeader("User-Agent", HTTP_CONTENT_USER_AGENT);
		// 执行网络连接请求
		try {
			hrps = httpclient.execute(httpRequest);
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return hrps;
	}

	
	/**
	 * Returns a new client for each request, or null if construction throws.
	 */
	private static HttpClient initHttpClient(Context context, String url,
			boolean isHoneycombOrHigher) {
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpclient;
	}

	/**
	 * 设置代理
	 * 
	 * @param context
	 * @param httpClient
	 */
	private static void setProxyIfNecessary(Context context,
			HttpClient httpClient) {
		// Only an available mobile connection gets a proxy, so Wi-Fi or no active network leaves
		// the client connecting directly.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isAvailable()
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();

			// Proxy.getDefaultPort returns -1 when the APN has no proxy, and this check skips that
			// case.
			if ((proxyHost != null) && (proxyPort >= 0)) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
	}

}
