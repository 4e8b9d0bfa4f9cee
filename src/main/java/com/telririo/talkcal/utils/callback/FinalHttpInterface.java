/*
 * One listener takes the results of several requests, told apart by id.
 */
package com.telririo.talkcal.utils.callback;

//网络请求结果，id 区分是哪个请求
public interface FinalHttpInterface {
	void onSuccess(int id, Object resp);

	void OnFail(int id, Object resp);
}
