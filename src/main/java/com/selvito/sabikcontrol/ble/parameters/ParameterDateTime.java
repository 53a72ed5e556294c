/*
 * Stores one event log entry: its timestamp fields plus the page and id identifying the event, all
 * set once through the constructor's setters. The values are read back only as text.
 * formatEventName resolves the display name through ParameterLabels. formatDateTime and toString
 * render the timestamp identically, and toString also appends the raw event id.
 */
package com.selvito.sabikcontrol.ble.parameters;

import android.content.Context;

import app.device.ParameterLabels;

import java.util.Locale;

/**
 * One timestamped event. Its page and id together select its display name.
 */
public class ParameterDateTime {
    private int eventPage;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int eventId;

    public ParameterDateTime (int eventPage, int year, int month, int day, int hour, int minute, int eventId) {
        setEventPage(eventPage);
        setYear(year);
        setMonth(month);
        setDay(day);
        setHour(hour);
        setMinute(minute);
        setEventId(eventId);
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setEventPage(int eventPage) {
        this.eventPage = eventPage;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String formatEventName(Context context) {
        return ParameterLabels.getEventName(context, eventPage, eventId);
    }

    /**
     * Month, day, hour and minute are zero-padded to two digits but the year is not, so a year of
     * 5 prints as "5" while month 3 prints as "03". No field is range-checked. The default locale
     * decides which digit characters appear.
     */
    public String formatDateTime () {
        return this.year +
                "-" +
                String.format(Locale.getDefault(), "%02d", this.month) +
                "-" +
                String.format(Locale.getDefault(), "%02d", this.day) +
                " " +
                String.format(Locale.getDefault(), "%02d", this.hour) +
                ":" +
                String.format(Locale.getDefault(), "%02d", this.minute);
    }

    @Override
    public String toString() {
        // Same text as formatDateTime, followed by a space and the numeric event id, not its
        // display name.
        return year +
                "-" + String.format(Locale.getDefault(),"%02d", this.month) +
                "-" + String.format(Locale.getDefault(),"%02d", this.day) +
                " " + String.format(Locale.getDefault(),"%02d", this.hour) +
                ":" + String.format(Locale.getDefault(),"%02d", this.minute) +
                " " + this.eventId;
    }
}
