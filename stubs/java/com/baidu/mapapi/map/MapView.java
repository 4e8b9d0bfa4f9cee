/*
 * Stand-in for the Baidu map SDK's map view (a renderer, not rebuilt): a plain grey area holding
 * the map surface, a label and the zoom controls as its three children.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View surface = new View(context);
		surface.setBackgroundColor(Color.rgb(0xe0, 0xe4, 0xe8));
		addView(surface);
		TextView label = new TextView(context);
		label.setText("地图");
		label.setGravity(Gravity.CENTER);
		addView(label);
		TextView zoom = new TextView(context);
		zoom.setText("+  -");
		zoom.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		addView(zoom);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** What the screen last passed on to the map: "resumed", "paused" or "destroyed", for a run to read. */
	public String state = "";

	public void onResume() {
		state = "resumed";
	}

	public void onPause() {
		state = "paused";
	}

	public void onDestroy() {
		state = "destroyed";
	}
}
