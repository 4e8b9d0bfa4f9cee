/*
 * Stand-in for the Baidu map SDK (a map renderer, not rebuilt): the map keeps its type, its
 * overlays and the last status update, so a run can read them; it draws nothing.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public int mapType;
	public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	public MapStatusUpdate status;

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void clear() {
		overlays.clear();
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		status = update;
	}

	public float getMaxZoomLevel() {
		return 21;
	}
}
