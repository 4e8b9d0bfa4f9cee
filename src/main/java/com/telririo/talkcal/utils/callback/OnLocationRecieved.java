package com.telririo.talkcal.utils.callback;

import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;

//地址与坐标互查的结果（onGetGeoCodeResult、onGetReverseGeoCodeResult）
public interface OnLocationRecieved extends OnGetGeoCoderResultListener {
}
