/*
 * Shows a date picker preset to the "dateAsText" argument in yyyy-MM-dd form, and hands the chosen
 * date to the listener given through setCallBack.
 */
package com.selledor.mylibman;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment {

    DatePickerDialog.OnDateSetListener ondateSet;

    /**
     * Call before the dialog is created, since onCreateDialog passes this listener straight to the
     * picker.
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
        ondateSet = ondate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Date format Pattern: "yyyy-MM-dd"
        // Get date
        final String dateAsText = getArguments().getString("dateAsText");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible dates such as 2021-02-30 instead of rolling them
        // into March.
        sdf.setLenient(false);
        final Calendar currentDate = Calendar.getInstance();

        // If parsing fails, the calendar keeps today's date.
        try {
            currentDate.setTime(sdf.parse(dateAsText));
        } catch (ParseException ignored) {}

        // Split Date into day, month, year
        int year = currentDate.get(Calendar.YEAR);
        // Calendar months run from 0, the same range DatePickerDialog expects.
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), ondateSet, year, month, day);

    }
}
