/*
 * Turns a message timestamp in epoch milliseconds into a label relative to the current time from
 * Configs.getReportTime(). getTime() gives a short form: clock time today, yesterday, a weekday,
 * month and day, or a full date. getDetailTime() adds the period of day and the clock time in
 * every case. Both compare local calendar days through days() and read the hour from the first two
 * characters of the time_format_hours pattern, so that pattern must start with a two-digit 24-hour
 * field or parseInt fails.
 */
package com.dorneren.message;

import android.content.Context;

import cn.jpush.android.Configs;

import com.dorneren.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {
	private long mTimeStamp;
	private Context mContext;

	public TimeFormat(Context context, long timeStamp) {
		this.mContext = context;
		this.mTimeStamp = timeStamp;
	}

	public String getTime() {
		long currentTime = Configs.getReportTime();
		Date currentDate = new Date(currentTime);
		Date messageDate = new Date(mTimeStamp);
		String time = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				mContext.getString(R.string.time_format_hours), Locale.CHINA);
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
				mContext.getString(R.string.time_format_accuracy),
				Locale.CHINA);
		String time2 = simpleDateFormat.format(mTimeStamp);
		// The hour picks the period: 0–5 before dawn, 6–11 morning, 12–17 afternoon, 18–23 night;
		// a formatted time starting with 14 gets the afternoon label.
		int morningOrAfternoon = Integer.parseInt(time2.substring(0, 2));
		// Branches are checked in this order: same day, one day apart, earlier weekday, same year,
		// and then the full format. Day values are whole local days (days()), so months and years count.
		if ((days(currentDate) - days(messageDate)) == 0) {
			if (morningOrAfternoon < 6) {
				time = mContext.getString(R.string.before_dawn) + " " + time2;
			} else if (morningOrAfternoon < 12) {
				time = mContext.getString(R.string.morning) + " " + time2;
			} else if (morningOrAfternoon < 18) {
				time = mContext.getString(R.string.afternoon) + " " + time2;
			} else {
				time = mContext.getString(R.string.night) + " " + time2;
			}

		} else if (days(currentDate) - days(messageDate) == 1) {
			time = mContext.getString(R.string.yesterday);
		} else if (days(currentDate) - days(messageDate) < 7 && currentDate.getDay() - messageDate.getDay() > 0) {
			switch (messageDate.getDay()) {
			case 1:
				time = mContext.getString(R.string.monday);
				break;
			case 2:
				time = mContext.getString(R.string.tuesday);
				break;
			case 3:
				time = mContext.getString(R.string.wednesday);
				break;
			case 4:
				time = mContext.getString(R.string.thursday);
				break;
			case 5:
				time = mContext.getString(R.string.friday);
				break;
			case 6:
				time = mContext.getString(R.string.saturday);
				break;
			// Default also takes getDay() 0, which is Sunday.
			default:
				time = mContext.getString(R.string.sunday);

			}
            
		} else {
			// getYear() counts from 1900 on both sides, so only equality matters; getMonth() is
			// zero-based, hence the +1, e.g. 5 March gives 3, month, 5, day.
			if ((currentDate.getYear() == (messageDate.getYear()))) {
				time = (messageDate.getMonth() + 1)
						+ mContext.getString(R.string.month)
						+ messageDate.getDate()
						+ mContext.getString(R.string.day);
			} else {
				// A different year uses the full time_format_accuracy pattern.
				time = simpleDateFormat2.format(mTimeStamp);
			}
		}
		return time;
	}

	/**
	 * Same day checks as getTime() but with no weekday step; period labels join the clock time
	 * without a space, and yesterday and date prefixes are followed by one space.
	 */
	public String getDetailTime() {
		long currentTime = Configs.getReportTime();
		Date currentDate = new Date(currentTime);
		Date messageDate = new Date(mTimeStamp);
		String nowTime = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				mContext.getString(R.string.time_format_hours), Locale.CHINA);
		String time2 = simpleDateFormat.format(mTimeStamp);
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
				mContext.getString(R.string.time_format_year_month_day),
				Locale.CHINA);
		String yearMonthDay = simpleDateFormat2.format(mTimeStamp);
		int morningOrAfternoon = Integer.parseInt(time2.substring(0, 2));
		if ((days(currentDate) - days(messageDate)) == 0) {
			if (morningOrAfternoon < 6) {
				nowTime = mContext.getString(R.string.before_dawn) + time2;
			} else if (morningOrAfternoon < 12) {
				nowTime = mContext.getString(R.string.morning) + time2;
			} else if (morningOrAfternoon < 18) {
				nowTime = mContext.getString(R.string.afternoon) + time2;
			} else {
				nowTime = mContext.getString(R.string.night) + time2;
			}

		} else if (days(currentDate) - days(messageDate) == 1) {
			if (morningOrAfternoon < 6) {
				nowTime = mContext.getString(R.string.yesterday) + " "
						+ mContext.getString(R.string.before_dawn) + time2;
			} else if (morningOrAfternoon < 12) {
				nowTime = mContext.getString(R.string.yesterday) + " "
						+ mContext.getString(R.string.morning) + time2;
			} else if (morningOrAfternoon < 18) {
				nowTime = mContext.getString(R.string.yesterday) + " "
						+ mContext.getString(R.string.afternoon) + time2;
			} else {
				nowTime = mContext.getString(R.string.yesterday) + " "
						+ mContext.getString(R.string.night) + time2;
			}

		} else {
			if ((currentDate.getYear() == (messageDate.getYear()))) {
				if (morningOrAfternoon < 6) {
					nowTime = (messageDate.getMonth() + 1)
							+ mContext.getString(R.string.month)
							+ messageDate.getDate()
							+ mContext.getString(R.string.day) + " "
							+ mContext.getString(R.string.before_dawn) + time2;
				} else if (morningOrAfternoon < 12) {
					nowTime = (messageDate.getMonth() + 1)
							+ mContext.getString(R.string.month)
							+ messageDate.getDate()
							+ mContext.getString(R.string.day) + " "
							+ mContext.getString(R.string.morning) + time2;
				} else if (morningOrAfternoon < 18) {
					nowTime = (messageDate.getMonth() + 1)
							+ mContext.getString(R.string.month)
							+ messageDate.getDate()
							+ mContext.getString(R.string.day) + " "
							+ mContext.getString(R.string.afternoon) + time2;
				} else {
					nowTime = (messageDate.getMonth() + 1)
							+ mContext.getString(R.string.month)
							+ messageDate.getDate()
							+ mContext.getString(R.string.day) + " "
							+ mContext.getString(R.string.night) + time2;
				}
			} else {
				// Other years are prefixed with the time_format_year_month_day date.
				if (morningOrAfternoon < 6) {
					nowTime = yearMonthDay + " "
							+ mContext.getString(R.string.before_dawn) + time2;
				} else if (morningOrAfternoon < 12) {
					nowTime = yearMonthDay + " "
							+ mContext.getString(R.string.morning) + time2;
				} else if (morningOrAfternoon < 18) {
					nowTime = yearMonthDay + " "
							+ mContext.getString(R.string.afternoon) + time2;
				} else {
					nowTime = yearMonthDay + " "
							+ mContext.getString(R.string.night) + time2;
				}
			}
		}
		return nowTime;
	}

	/**
	 * getTimezoneOffset() is in minutes and negative east of UTC: for UTC+8 it is -480, so
	 * 28,800,000 ms are added; e.g. 72,000,000 ms (20:00 UTC on day 0) becomes 100,800,000 /
	 * 86,400,000 = 1, the next local day.
	 */
	private static long days(Date date) {
		return (date.getTime() - date.getTimezoneOffset() * 60000L) / 86400000L;
	}
}
