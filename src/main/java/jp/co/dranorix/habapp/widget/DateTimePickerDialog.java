/*
 * Shows a date picker and a time picker in one alert dialog, both seeded from the given Date in
 * the device's default time zone. The fields hold the seeded values until the positive button
 * copies the pickers into them and passes them to the listener. Cancelling skips that copy, so
 * after a cancel the getters still return the initial values.
 */
package jp.co.dranorix.habapp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import jp.co.dranorix.habapp.R;

/**
 * A dialog with a DatePicker and a TimePicker. The getters give the date and time set last: the
 * initial one until the user confirms a new one. The month is 0-based, as in Calendar.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(DatePicker view, TimePicker timePicker, int year, int month, int day, int hour, int min);
    }

    private final OnDateTimeSetListener listener;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private int year;
    private int month;
    private int date;
    private int hour;
    private int minute;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, Date initDate, boolean is24HourView) {
        super(context);
        this.listener = listener;

        // 初期値
        Calendar cal = Calendar.getInstance();
        // initDate must not be null. Calendar.getInstance uses the default time zone, so a Date at
        // 23:30 UTC becomes 08:30 on the next day on a device set to UTC+9.
        cal.setTime(initDate);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        date = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_date_time_picker, null);
        datePicker = (DatePicker) view.findViewById(R.id.dateTimePickerDate);
        // With a null listener, changing the date notifies nothing; values are read only when the
        // set button is pressed.
        datePicker.init(year, month, date, null);
        timePicker = (TimePicker) view.findViewById(R.id.dateTimePickerTime);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        setView(view);

        setButton(BUTTON_POSITIVE, context.getString(R.string.date_time_picker_set), this);
        // A null listener makes the negative button just dismiss the dialog; the cast picks the
        // OnClickListener overload over the one taking a Message.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.date_time_picker_cancel), (DialogInterface.OnClickListener) null);
    }

    // 設定ボタン
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus commits a value still being typed into a picker's text field, so the
        // reads below get what the user sees.
        datePicker.clearFocus();
        timePicker.clearFocus();
        year = datePicker.getYear();
        month = datePicker.getMonth();
        date = datePicker.getDayOfMonth();
        hour = timePicker.getHour();
        minute = timePicker.getMinute();
        if (listener != null) {
            listener.onDateTimeSet(datePicker, timePicker, year, month, date, hour, minute);
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDate() {
        return date;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
