/*
 * A plain TimePicker subclass with the two-argument constructor that layout inflation needs, so
 * TimePickerDialog can cast its inflated view.
 */
package com.telririo.talkcal.sleepbot.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

//选时、分的表盘
public class RadialPickerLayout extends TimePicker {

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
