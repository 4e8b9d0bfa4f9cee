/*
 * Supplies the drop-down rows for an AutoCompleteTextView of location suggestions. Each row shows
 * a place name and, below it, city plus district. Tapping a row writes city, district and name
 * into the text field and closes the keyboard through Utils.closeBoard. The suggestions are kept
 * in this class's own list rather than in ArrayAdapter's storage, so getCount and getView read
 * that list. notifyDataSetChanged(list) swaps it before the redraw.
 */
package com.telririo.talkcal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.model.MapDetail;
import com.telririo.talkcal.utils.Utils;

import java.util.ArrayList;

public class LocationListAdapter extends ArrayAdapter<MapDetail> {

	private ArrayList<MapDetail> items;

	private LayoutInflater mInflater;

	private Context mContext;

	private ViewHolder holder = null;
	
	private AutoCompleteTextView autoComp;

	public LocationListAdapter(Context context, ArrayList<MapDetail> items_, AutoCompleteTextView label) {

		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0);

		this.mContext = context;
		this.items = items_;
		this.autoComp = label;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MapDetail getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Final so that the click listener below can capture this row's location.
		final MapDetail location = items.get(position);

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater
					.inflate(R.layout.location_pop_item_layout, null);

			holder.nameLabel = (TextView) convertView
					.findViewById(R.id.name_label);
			holder.locationLabel = (TextView) convertView
					.findViewById(R.id.location_label);
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameLabel.setText(location.getName());
		holder.locationLabel.setText(location.getCity() + location.getDistrict());
		
		// Set on every call, so a recycled row's listener refers to the location it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				
				autoComp.setId(1);
				autoComp.setText(location.getCity() + location.getDistrict() + location.getName());
				Utils.closeBoard(mContext);
			}
		});

		return convertView;
	}
	
	/**
	 * Replaces the list reference first, so that the refresh from the base class reads the new
	 * items.
	 */
	public void notifyDataSetChanged(ArrayList<MapDetail> items_){
		this.items = items_;
		super.notifyDataSetChanged();
	}

	private class ViewHolder {
		public TextView nameLabel;
		public TextView locationLabel;
	}

}
