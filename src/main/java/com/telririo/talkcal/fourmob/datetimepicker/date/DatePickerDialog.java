/*
 * Wraps the platform DatePicker in a DialogFragment and keeps the current choice in mSelectedDay,
 * which is what the done button or single-tap closing reports. Every change, whether from the
 * picker or from onYearSelected, goes through onDayOfMonthSelected. That method stores a fresh
 * CalendarDay, tells each registered change listener, and may close the dialog. It also answers
 * DatePickerController queries with the device's first weekday and a fixed year range.
 */
package com.telririo.talkcal.fourmob.datetimepicker.date;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.telririo.talkcal.activity.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 选日期的对话框：点“完成”（或设了单击关闭时点选一天）把年、月（从 0 开始）、日交给 OnDateSetListener。
 */
public class DatePickerDialog extends DialogFragment implements DatePickerController {

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
	}

	public interface OnDateChangedListener {
		void onDateChanged();
	}

	private OnDateSetListener mCallBack;
	/**
	 * Listeners are added in order and never removed; each one is told about every change.
	 */
	private ArrayList<OnDateChangedListener> mListeners = new ArrayList<OnDateChangedListener>();
	private SimpleMonthAdapter.CalendarDay mSelectedDay;
	private boolean mCloseOnSingleTapDay;

	/**
	 * The dialog must be built here, because onCreateView reads mSelectedDay and onDoneButtonClick
	 * calls mCallBack, and a bare constructor leaves both null.
	 */
	public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year, int month, int day,
			boolean vibrate) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.mCallBack = onDateSetListener;
		dialog.mSelectedDay = new SimpleMonthAdapter.CalendarDay(year, month, day);
		return dialog;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		mCloseOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.date_picker_dialog, container, false);
		DatePicker picker = (DatePicker) view.findViewById(R.id.date_picker);
		// Both sides count months from 0, so values pass through unchanged; March is 2.
		picker.init(mSelectedDay.year, mSelectedDay.month, mSelectedDay.day, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				onDayOfMonthSelected(year, month, day);
			}
		});
		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDoneButtonClick();
			}
		});
		return view;
	}

	private void onDoneButtonClick() {
		// Dismisses before reporting, so the listener runs while the dialog is already closing.
		dismiss();
		mCallBack.onDateSet(this, mSelectedDay.year, mSelectedDay.month, mSelectedDay.day);
	}

	@Override
	public void registerOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
		mListeners.add(onDateChangedListener);
	}

	@Override
	public SimpleMonthAdapter.CalendarDay getSelectedDay() {
		return mSelectedDay;
	}

	@Override
	public int getFirstDayOfWeek() {
		return Calendar.getInstance().getFirstDayOfWeek();
	}

	@Override
	public int getMinYear() {
		return 1902;
	}

	@Override
	public int getMaxYear() {
		return 2036;
	}

	@Override
	public void onYearSelected(int year) {
		// Changes only the year and keeps the current month and day.
		onDayOfMonthSelected(year, mSelectedDay.month, mSelectedDay.day);
	}

	@Override
	public void onDayOfMonthSelected(int year, int month, int day) {
		// A new object is made on each change, so a CalendarDay returned earlier by getSelectedDay
		// keeps its old values.
		mSelectedDay = new SimpleMonthAdapter.CalendarDay(year, month, day);
		for (OnDateChangedListener listener : mListeners)
			listener.onDateChanged();
		// With close-on-tap on, every change closes the dialog and reports at once.
		if (mCloseOnSingleTapDay)
			onDoneButtonClick();
	}

	@Override
	public void tryVibrate() {
	}
}
