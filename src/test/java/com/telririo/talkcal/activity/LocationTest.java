/*
 * Tests the location picker opened from the event editor. openLocation opens an event through
 * Screens.openEvent with a given stored location and taps the location row. The tests then type
 * into the address field, wait with Phone.await for the server's suggestion or geocoder replies,
 * and check the map marker and the saved eventLocation. A stored location has the form
 * address&latitude&longitude, and the editor and picker show only the address. The editor is kept
 * in a field so its label can be read after the picker saves.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.utils.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends Screens {

	private FormatActivity editor;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	private LocationActivity openLocation(String stored) {
		editor = openEvent("聚餐", stored);
		return click(editor, R.id.location_rel, LocationActivity.class);
	}

	/**
	 * Fails unless exactly one overlay is on the map, and returns that overlay as the marker.
	 */
	private static MarkerOptions marker(LocationActivity location) {
		BaiduMap map = ((MapView) location.findViewById(R.id.map_view)).getMap();
		assertEquals(1, map.overlays.size());
		return (MarkerOptions) map.overlays.get(0);
	}

	@Test
	public void aSuggestedPlaceIsGeocodedMarkedAndSaved() {
		LocationActivity location = openLocation(null);
		final AutoCompleteTextView label = find(location.getWindow().getDecorView(), AutoCompleteTextView.class);
		label.setText("人民");
		// Suggestions arrive from the server off the main thread, so the adapter is polled until
		// both entries are in.
		Phone.await(() -> label.getAdapter().getCount() == 2);
		View first = label.getAdapter().getView(0, null, null);
		assertEquals("人民广场", ((TextView) first.findViewById(R.id.name_label)).getText());
		assertEquals("上海市黄浦区", ((TextView) first.findViewById(R.id.location_label)).getText());

		first.performClick();
		// Choosing a suggestion first fills in its area and name; geocoding then replaces that
		// with the full address and sets the point.
		assertEquals("上海市黄浦区人民广场", label.getText().toString());
		Phone.await(() -> label.getText().toString().equals("上海市黄浦区人民大道120号"));
		assertEquals(31.2317, marker(location).position.latitude, 1e-9);
		assertEquals(121.4726, marker(location).position.longitude, 1e-9);
		// Only the typed text asked for suggestions; filling in the chosen one sent no second
		// request.
		assertEquals(1, ServerStandIn.count("/place/v2/suggestion"));
		View save = location.findViewById(R.id.btn_commit);
		assertTrue(save.isClickable());

		save.performClick();
		String stored = "上海市黄浦区人民大道120号&31.2317&121.4726";
		assertEquals(stored, column(row(Setting.calendarEventURL, "_id=1"), "eventLocation"));
		assertEquals(stored, Setting.calEvent.getEventLocation());

		location = openLocation(stored);
		assertEquals("上海市黄浦区人民大道120号", text(editor, R.id.location_view));
		assertEquals("上海市黄浦区人民大道120号", find(location.getWindow().getDecorView(), AutoCompleteTextView.class).getText().toString());
		assertEquals(31.2317, marker(location).position.latitude, 1e-9);
	}

	@Test
	public void aLocationWithoutAPointShowsNoMarker() {
		LocationActivity location = openLocation("外滩");
		// Without coordinates the stored text is not put in the field and no marker is drawn.
		assertEquals("", find(location.getWindow().getDecorView(), AutoCompleteTextView.class).getText().toString());
		MapView map = (MapView) location.findViewById(R.id.map_view);
		assertEquals(0, map.getMap().overlays.size());
		// The map view's state follows the activity from resumed to destroyed.
		assertEquals("resumed", map.state);
		leave(location);
		assertEquals("destroyed", map.state);
	}

	@Test
	public void anUnknownAddressKeepsTheStoredPoint() {
		LocationActivity location = openLocation("外滩&31.24&121.49");
		find(location.getWindow().getDecorView(), AutoCompleteTextView.class).setText("火星基地");
		location.findViewById(R.id.location_search_btn).performClick();
		Phone.await(() -> ServerStandIn.count("/geocoder/v2/") == 1);
		// Save becomes clickable again once the geocoder has answered, even with no match.
		Phone.await(() -> location.findViewById(R.id.btn_commit).isClickable());
		location.findViewById(R.id.btn_commit).performClick();
		// The new text is saved and the old point is kept.
		assertEquals("火星基地&31.24&121.49", column(row(Setting.calendarEventURL, "_id=1"), "eventLocation"));
	}
}
