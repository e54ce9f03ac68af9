package com.yx.extend.Utils;

public interface SdkHttpListener {

	/** The response body, or null when there was no response. */
	void onResponse(String response);

	void onCancelled();
}
