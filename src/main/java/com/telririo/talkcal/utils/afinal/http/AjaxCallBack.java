/*
 * Every method does nothing by default, so a caller overrides only the events it needs. FinalHttp
 * calls them through an unchecked cast.
 */
package com.telririo.talkcal.utils.afinal.http;

/**
 * Result of a FinalHttp request, called on the main thread: onStart, then onSuccess with the body
 * text (or the downloaded File), or onFailure with the HTTP status (0 when there was none).
 */
public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
