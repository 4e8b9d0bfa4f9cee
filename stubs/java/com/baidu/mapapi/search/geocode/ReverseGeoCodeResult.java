/*
 * Stand-in for the Baidu map SDK: the answer of reverse geocoding (point to address).
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
