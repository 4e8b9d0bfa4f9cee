/*
 * Lets the user pick a place for the shared calendar event on a Baidu map and saves it into the
 * event's location as a name, latitude and longitude joined by "&". Typing in the label asks the
 * map helper for suggestions, whose JSON reply arrives in onSuccess and fills the drop-down. A
 * forward geocode of the label text moves the marker and then starts a reverse lookup, which
 * writes the address back into the label. The label's view id doubles as a mode flag read by the
 * text watcher, so code that sets the text sets the flag first. The event objects are the static
 * ones in Setting, shared with the other screens.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.reflect.TypeToken;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.model.MapDetail;
import com.telririo.talkcal.ui.adapter.LocationListAdapter;
import com.telririo.talkcal.utils.BaiduMapUtil;
import com.telririo.talkcal.utils.JsonTools;
import com.telririo.talkcal.utils.LogUtil;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.callback.FinalHttpInterface;
import com.telririo.talkcal.utils.callback.OnLocationRecieved;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity  extends Activity implements FinalHttpInterface,OnLocationRecieved{

	private Button locationSearchBtn;
	private Button backBtn;
	private Button commitBtn;

	private LocationListAdapter adapter;

	private BaiduMapUtil mapApi;
	/**
	 * Coordinates of the current pick, which commit writes out; they stay 0.0 until a stored
	 * location or a geocode result sets them.
	 */
	private double lat;
	private double lng;
	private String eventLocation;
	private CalendarEvent calEvent;

	private AutoCompleteTextView locationLabel;
	private MapView mMapView;

	private BaiduMap mBaiduMap;

	private ArrayList<MapDetail> suggestion;
	/**
	 * Both callback fields are this activity, handed to the map helper so its replies land in
	 * onSuccess and the geocode handlers below.
	 */
	private FinalHttpInterface callBack = this;
	private OnLocationRecieved locationCallBack = this;

	/**
	 * Same ContentValues object as Setting.event, so puts made here change that shared object.
	 */
	private ContentValues event;
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.location_layout);
				
		event = Setting.event;
		calEvent = Setting.calEvent;

		// init must run before setListener, which attaches listeners to the views init looks up,
		// and both must run before the label text is set below.
		init();
		setListener();

		// Stored form is "name&lat&lng": "Office&31.23&121.47" splits into three parts, shows
		// "Office" and puts the marker at 31.23, 121.47; any other number of parts shows an empty
		// label and no marker.
		eventLocation = calEvent.getEventLocation();

		if(eventLocation!=null&&!eventLocation.equals(""))
		{
			String[] locationinfo = eventLocation.split("&");
			if(locationinfo.length==3)
			{
				
				eventLocation = locationinfo[0];
				lat = Double.parseDouble(locationinfo[1]);
				lng = Double.parseDouble(locationinfo[2]);

				showLocationInMap(mBaiduMap,lat,lng);
			}
			else
			{
				eventLocation = "";
			}
			// Flag 2 makes the watcher skip the lookup for this setText and just reset the flag to
			// 0.
			locationLabel.setId(2);
			locationLabel.setText(eventLocation);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	private void init()
	{
		locationSearchBtn = (Button)findViewById(R.id.location_search_btn);
		backBtn = (Button)findViewById(R.id.btn_back);
		commitBtn = (Button)findViewById(R.id.btn_commit);
		
		// Helper from a static factory; its lookups report back through the two callback fields.
		mapApi = BaiduMapUtil.initUtil();

		suggestion = new ArrayList<MapDetail>();

		locationLabel = (AutoCompleteTextView)findViewById(R.id.location_name_label);	
		// Suggestions are requested from the first typed character.
		locationLabel.setThreshold(1);
		// Id 0 is the typing mode, in which each text change requests suggestions.
		locationLabel.setId(0);

		adapter = new LocationListAdapter(LocationActivity.this,suggestion,locationLabel);
		locationLabel.setAdapter(adapter);

		mMapView = (MapView)findViewById(R.id.map_view);
		// Drops the single child view at index 2 from the map view.
		mMapView.removeViews(2, 1);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
	}

	private void setListener()
	{
		locationLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(locationLabel.getId()==0)
				{
					// Each change in mode 0 sends the text with a fixed city name, and the reply
					// comes back through onSuccess.
					mapApi.getAutoCompleteData(s.toString(), "上海", callBack);
				}
				else if(locationLabel.getId()==1)
				{
					// Mode 1 is used once: the flag returns to 0, commit is disabled until a
					// geocode result handler re-enables it, and the full text is geocoded.
					locationLabel.setId(0);
					commitBtn.setClickable(false);
					mapApi.locationtoCoordinate("上海", s.toString(), locationCallBack);
				}
				else if(locationLabel.getId()==2)
				{
					// Mode 2 marks text set by code; only the flag is reset, so the user's next
					// edit requests suggestions again.
					locationLabel.setId(0);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		locationSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.closeBoard(context);
				// Flag 0 here means the address written back later by the reverse lookup still
				// goes through mode 2, not this search.
				locationLabel.setId(0);
				mapApi.locationtoCoordinate("上海",locationLabel.getText().toString(), locationCallBack);
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		commitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				eventLocation = locationLabel.getText().toString();

				// With label "Office", lat 31.23 and lng 121.47 the value is
				// "Office&31.23&121.47", the form onCreate splits; it goes to both the shared
				// ContentValues and calEvent before the row with this _id is updated.
				event.put("eventLocation",eventLocation+"&"+lat+"&"+lng);
				calEvent.setEventLocation(eventLocation+"&"+lat+"&"+lng);

				Utils.updateEvent(context, event, "_id="+ calEvent.getEventId());

				finish();
			}
		});
	}

	@Override
	public void onSuccess(int id, Object resp) {
		switch (id) {
		case 0:
			LogUtil.v("resp", resp.toString());
			try {
				JSONObject result = new JSONObject(resp.toString());
				// getInt and getString throw JSONException when status or message is missing,
				// which lands in the catch and leaves the list unchanged.
				result.getInt("status");
				result.getString("message");
				if(result.has("result"))
				{		
					// The result array is parsed into a new list that replaces the suggestion
					// field and is handed to the adapter.
					suggestion = JsonTools.gson.fromJson(result.getString("result"),
							new TypeToken<ArrayList<MapDetail>>(){}.getType());

					adapter.notifyDataSetChanged(suggestion);
					adapter.getCount();
					// If the label can't take focus, this reply only makes it focusable and no
					// drop-down is shown until a later reply.
					if(locationLabel.isFocusable())
						locationLabel.showDropDown();
					else
						locationLabel.setFocusable(true);

				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}		
	}

	@Override
	public void OnFail(int id, Object resp) {
	}

	private void showLocationInMap(BaiduMap mBaiduMap,double lat,double lng)
	{
		LatLng point = new LatLng(lat, lng);
		// Clearing first leaves a single marker on the map.
		mBaiduMap.clear();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding);

		OverlayOptions option = new MarkerOptions()
		.position(point)
		.icon(bitmap);

		mBaiduMap.addOverlay(option);
		// Zoom is four levels below the map's maximum, e.g. 17 when the maximum is 21.
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, mBaiduMap.getMaxZoomLevel()-4));	
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

		// A failed forward lookup only re-enables commit; lat, lng and the marker keep their
		// earlier values.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			//未找到相应的结果
			Log.v("tocoor","-1");	
			commitBtn.setClickable(true);
		} else {
			Log.v("tocoor",result.getAddress()+"  "+mBaiduMap.getMaxZoomLevel()+" "+result.getLocation());
			// Success stores the coordinates commit will save, moves the marker, then asks for the
			// address of that point; commit is re-enabled by the reverse result handler.
			lat = result.getLocation().latitude;
			lng = result.getLocation().longitude;

			showLocationInMap(mBaiduMap, lat, lng);	
			mapApi.coordinatetoLocation(result.getLocation());
		}

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Commit is re-enabled on both outcomes, so a failed address lookup still allows saving
		// the coordinates already stored.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			//未找到相应的结果
			commitBtn.setClickable(true);
			Log.v("tolocation","-1");
		} else {
			//获取反向地理编码结果
			Log.v("tolocation",result.getAddress()+"  "+result.getLocation());
			// Flag 2 before setText keeps the watcher from starting another lookup for the address
			// just written.
			locationLabel.setId(2);
			locationLabel.setText(result.getAddress());
			commitBtn.setClickable(true);
		}

	}

}
