/*
 * Stand-in for the Baidu map SDK: an image for a marker.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
