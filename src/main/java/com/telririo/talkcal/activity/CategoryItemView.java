/*
 * Draws one calendar row: a rounded colour swatch and a title, plus the calendar id and an
 * accessable flag that the selection screen checks before accepting a tap. Only the three-argument
 * constructor looks up the swatch, title and background views, so setVisible and categoryRel need
 * a row built that way.
 */
package com.telririo.talkcal.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.talkcal.utils.DensityUtil;

class CategoryItemView extends LinearLayout{

	private LayoutParams TDLItemViewParams;
	public TextView titleLabel;
	public RelativeLayout categoryRel;
	public TextView colorField;
	private long calendarId=-1;
	private LayoutInflater inflater;
	private GradientDrawable gd;
	public boolean accessable=true;
	
	public CategoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CategoryItemView(Context context) {
		super(context);
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView=inflater.inflate(R.layout.category_item_layout, null);
		addView(itemView);
	}
	
	public CategoryItemView(Context context, String color, String calName) {
		super(context);
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View itemView=inflater.inflate(R.layout.category_item_layout, null);
		colorField=(TextView) itemView.findViewById(R.id.category_color_field);
		titleLabel=(TextView) itemView.findViewById(R.id.category_title_label);
		categoryRel=(RelativeLayout) itemView.findViewById(R.id.category_rel);
		
		// Corner radius is half of 30dp in pixels, which rounds the swatch. color must be a
		// Color.parseColor string such as #0000ff.
		int radius=DensityUtil.dip2px(context, 30)/2;
		int colorId=Color.parseColor(color);
		gd=new GradientDrawable();
		gd.setColor(colorId);	
		gd.setCornerRadius(radius);
		colorField.setBackground(gd);		
		titleLabel.setText(calName);	
		
		
		addView(itemView);
	}
	
	public void setVisible(int accessLevel){
		// At or below CAL_ACCESS_OVERRIDE the title is greyed and the row is marked not
		// accessible; higher levels restore black text and accessibility.
		if(accessLevel<=CalendarContract.Events.CAL_ACCESS_OVERRIDE){
			titleLabel.setTextColor(Color.LTGRAY);
			accessable=false;
		}
		else {
			titleLabel.setTextColor(Color.BLACK);
			accessable=true;
		}
	}
	
	public long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}
	
	
}
