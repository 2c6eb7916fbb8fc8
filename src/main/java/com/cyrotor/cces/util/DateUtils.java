package com.cyrotor.cces.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.TimePickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the services write them ("yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss") and
 * the date and time pickers of the forms.
 */
public class DateUtils {

	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static String formatDate(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String formatTime(Date date) {
		return format("HH:mm", date);
	}

	public static String formatDateMinute(Date date) {
		return format("yyyy-MM-dd HH:mm", date);
	}

	public static String currentDate() {
		return formatDate(new Date());
	}

	public static String currentDateTime() {
		return format("yyyy-MM-dd HH:mm:ss", new Date());
	}

	public static String currentDateTimeMinute() {
		return formatDateMinute(new Date());
	}

	public static String currentCompactDate() {
		return format("yyyyMMdd", new Date());
	}

	/** The time of a list's last refresh: "MM月dd日 HH:mm". */
	public static String currentChineseTime() {
		return format("MM月dd日 HH:mm", new Date());
	}

	public static String firstDayOfMonth() {
		return format("yyyy-MM-01", new Date());
	}

	/** Today moved by amount of the Calendar field, as "yyyy-MM-dd". */
	public static String dateOffsetFromNow(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return formatDate(c.getTime());
	}

	/** date ("yyyy-MM-dd...") moved by amount of the Calendar field, as "yyyy-MM-dd"; "" if unreadable. */
	public static String addToDate(String date, int field, int amount) {
		Date d = parse(date);
		if (d == null) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(field, amount);
		return formatDate(c.getTime());
	}

	public static String nextDay(String date) {
		return addToDate(date, Calendar.DATE, 1);
	}

	/** Monday and Sunday of this week, as "yyyy-MM-dd". */
	public static String[] getWeekRange() {
		Calendar c = Calendar.getInstance();
		int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DATE, -offset);
		String monday = formatDate(c.getTime());
		c.add(Calendar.DATE, 6);
		return new String[] { monday, formatDate(c.getTime()) };
	}

	/**
	 * Reads "yyyy-MM-dd", "yyyy/MM/dd" with or without " HH:mm" or " HH:mm:ss"; null if it cannot.
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		text = text.trim().replace('/', '-').replace('T', ' ');
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
				f.setLenient(false);
				return f.parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/**
	 * Compares two dates or date-times: negative, 0 or positive like compareTo. An unreadable or
	 * empty value counts as the earliest.
	 */
	public static int compareDateTimes(String a, String b) {
		Date da = parse(a);
		Date db = parse(b);
		if (da == null) return db == null ? 0 : -1;
		if (db == null) return 1;
		return da.compareTo(db);
	}

	/** A date-time written in full, "yyyy-MM-dd HH:mm:ss"; text that is no date is given back. */
	public static String completeDate(String text) {
		Date d = parse(text);
		return d == null ? (text == null ? "" : text) : format("yyyy-MM-dd HH:mm:ss", d);
	}

	private static Calendar calendarOf(String text) {
		Calendar c = Calendar.getInstance();
		Date d = parse(text);
		if (d != null) c.setTime(d);
		return c;
	}

	/** Picks a date into the text view v, as "yyyy-MM-dd". */
	public static void showDatePicker(View v) {
		final TextView textView = (TextView) v;
		pickDate(v, textView.getHint() == null ? null : textView.getHint().toString(), textView.getText().toString().trim(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Calendar c = Calendar.getInstance();
						c.set(year, month, day);
						textView.setText(formatDate(c.getTime()));
					}
				});
	}

	/** Picks a time into the text view v, as "HH:mm". */
	public static void showTimePicker(View v) {
		final TextView textView = (TextView) v;
		pickTime(v, textView.getText().toString().trim(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				textView.setText(formatTime(c.getTime()));
			}
		});
	}

	/** A date picker titled hint, set to the date text (today if none). */
	public static void pickDate(View v, String hint, String text, DatePickerDialog.OnDateSetListener listener) {
		Calendar c = calendarOf(text);
		DatePickerDialog dialog = new DatePickerDialog(v.getContext(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		if (hint != null) dialog.setTitle(hint);
		dialog.show();
	}

	/** A time picker set to the time text "HH:mm" (now if none). */
	public static void pickTime(View v, String text, TimePickerDialog.OnTimeSetListener listener) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("HH:mm", Locale.CHINA).parse(text));
		} catch (Exception e) {
		}
		new TimePickerDialog(v.getContext(), listener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	/**
	 * Picks a date and then a time, starting from time ("yyyy-MM-dd HH:mm"); with no time given it
	 * starts at the beginning of today for a range start (edge &lt; 0) and at its end otherwise.
	 */
	public static void pickDateTimeRange(final View v, String caption, String time, int edge,
			final TimePickerView.OnTimeSelectListener listener) {
		final Calendar c = calendarOf(time);
		if (parse(time) == null) {
			c.set(Calendar.HOUR_OF_DAY, edge < 0 ? 0 : 23);
			c.set(Calendar.MINUTE, edge < 0 ? 0 : 59);
		}
		DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				c.set(year, month, day);
				new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						c.set(Calendar.HOUR_OF_DAY, hour);
						c.set(Calendar.MINUTE, minute);
						listener.onTimeSelect(c.getTime());
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (caption != null) dialog.setTitle(caption);
		dialog.show();
	}
}
