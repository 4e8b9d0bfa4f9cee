/*
 * Shows a TimePicker in a DialogFragment and keeps the chosen hour and minute in its own fields,
 * which are what OnTimeSetListener receives. newInstance stores the starting time and the 12- or
 * 24-hour mode. Pressing done, or changing the minute while close-on-tap is on, dismisses the
 * dialog and reports.
 */
package com.telririo.talkcal.sleepbot.datetimepicker.time;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.telririo.talkcal.activity.R;

/**
 * 选时间的对话框：点“完成”（或设了单击关闭时选定分钟）把时、分交给 OnTimeSetListener。
 */
public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener mCallback;
	private RadialPickerLayout mTimePicker;
	private int mHourOfDay;
	private int mMinute;
	private boolean mIs24HourMode;
	private boolean mCloseOnSingleTapMinute;

	public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
			boolean is24HourMode, boolean vibrate) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.mCallback = callback;
		dialog.mHourOfDay = hourOfDay;
		dialog.mMinute = minute;
		dialog.mIs24HourMode = is24HourMode;
		return dialog;
	}

	public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
		mCloseOnSingleTapMinute = closeOnSingleTapMinute;
	}

	/**
	 * Before the view exists only the fields change; after that, the picker is moved too.
	 */
	public void setStartTime(int hourOfDay, int minute) {
		mHourOfDay = hourOfDay;
		mMinute = minute;
		if (mTimePicker != null) {
			mTimePicker.setHour(hourOfDay);
			mTimePicker.setMinute(minute);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_picker_dialog, container, false);
		mTimePicker = (RadialPickerLayout) view.findViewById(R.id.time_picker);
		// The starting values are applied before the change listener is attached, so these sets
		// never count as user changes.
		mTimePicker.setIs24HourView(mIs24HourMode);
		mTimePicker.setHour(mHourOfDay);
		mTimePicker.setMinute(mMinute);
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
				// Must compare before the fields are overwritten: going from 9:30 to 9:45 counts
				// as a minute tap, while 9:30 to 10:30 does not.
				boolean minuteTapped = minute != mMinute;
				mHourOfDay = hourOfDay;
				mMinute = minute;
				if (minuteTapped && mCloseOnSingleTapMinute)
					onDoneButtonClick();
			}
		});
		view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDoneButtonClick();
			}
		});
		return view;
	}

	private void onDoneButtonClick() {
		// Dismisses first, then reports the picker and the stored values; mTimePicker is set only
		// once onCreateView has run.
		dismiss();
		mCallback.onTimeSet(mTimePicker, mHourOfDay, mMinute);
	}
}
