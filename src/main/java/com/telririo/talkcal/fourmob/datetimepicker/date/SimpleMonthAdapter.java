/*
 * Defines only the nested CalendarDay, whose package-private fields DatePickerDialog in this
 * package reads directly.
 */
package com.telririo.talkcal.fourmob.datetimepicker.date;

//日期选择的月份数据
public class SimpleMonthAdapter {

	//选中的一天，month 从 0 开始
	public static class CalendarDay {
		int year;
		int month;
		int day;

		public CalendarDay(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}
}
