/*
 * Contract that date picker parts use to read the selection, year range and first weekday, report
 * picks, register listeners and ask for vibration.
 */
package com.telririo.talkcal.fourmob.datetimepicker.date;

interface DatePickerController {

	
	void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener onDateChangedListener);

    SimpleMonthAdapter.CalendarDay getSelectedDay();

    int getFirstDayOfWeek();

    int getMinYear();

    int getMaxYear();

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void tryVibrate();
}
