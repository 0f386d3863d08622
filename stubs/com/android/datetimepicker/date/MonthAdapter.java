/*
 * Stands in for com.android.datetimepicker.date.MonthAdapter (the AOSP date-time picker library,
 * not served): only its CalendarDay, the day a DatePickerDialog holds.
 */
package com.android.datetimepicker.date;

public class MonthAdapter {
    public static class CalendarDay {
        private final int year;
        private final int month;
        private final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        /** Zero-based, as in Calendar. */
        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }
    }
}
