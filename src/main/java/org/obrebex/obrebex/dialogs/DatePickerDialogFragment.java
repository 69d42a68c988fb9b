/*
 * Shows a platform date picker opened at today and passes the chosen day, as a Calendar at
 * midnight, to the listener the caller set.
 */
package org.obrebex.obrebex.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker for the date of birth. It opens at today's date; the chosen date goes to the
 * listener.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	DateListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, the same as the picker, so the value is passed unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar date = Calendar.getInstance();
		// Clearing first zeroes the hour, minute, second and milliseconds, so the date is midnight
		// of the chosen day.
		date.clear();
		date.set(year, monthOfYear, dayOfMonth);
		// setListener must be called before a date is picked; with no listener this call throws
		// NullPointerException.
		listener.setDate(date);
	}

	public void setListener(DateListener listener) {
		this.listener = listener;
	}

	public interface DateListener {
		void setDate(Calendar date);
	}
}
