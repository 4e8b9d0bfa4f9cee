/*
 * Setting.callback holds the single listener notified after events change.
 */
package com.telririo.talkcal.utils.callback;

//日程改动后刷新列表
public interface EventlistCallBack {
	void onDataChanged();
}
