package com.telririo.talkcal.fourmob.datetimepicker.date;

interface DatePickerController {

	
	public abstract void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener onDateChangedListener);

    public abstract SimpleMonthAdapter.CalendarDay getSelectedDay();

    public abstract int getFirstDayOfWeek();

    public abstract int getMinYear();

    public abstract int getMaxYear();

    public abstract void onYearSelected(int year);

    public abstract void onDayOfMonthSelected(int year, int month, int day);

    public abstract void tryVibrate();
}
