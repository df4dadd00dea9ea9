/*
 * Lets a tapped EditText open a date dialog and writes the chosen date into it as dd/MM/yyyy. One
 * Calendar is created per instance and shared by the dialog, its date-set callback and autoDate.
 * Each pick or shift changes that Calendar in place, so the next dialog opens on the last date
 * written rather than on today.
 */
package com.telrator.idspace.add_post;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePicker {

    private EditText etDate;
    private Context context;
    private Calendar calendar;

    public DatePicker(EditText etDate,Context context){
        this.etDate=etDate;
        this.calendar = Calendar.getInstance();

        this.context=context;

        this.etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });
    }
    /**
     * Adds 10 weeks to whatever the calendar already holds, not to today, so each call moves the
     * shown date 70 more days forward.
     */
    public void autoDate() {
        calendar.add(Calendar.WEEK_OF_YEAR, 10);
        updateLabel();
    }
    /**
     * The dialog is seeded from the shared calendar, so after a pick or an autoDate call it opens
     * on that date instead of the current day.
     */
    private void showDatePickerDialog() {
        // Récupérer l'année, le mois et le jour actuels
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Créer le DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                        // The dialog's month is zero-based like Calendar.MONTH, so it is stored as
                        // is.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateLabel();
                    }
                }, year, month, day);

        datePickerDialog.show();
    }

    private void updateLabel() {
        String myFormat = "dd/MM/yyyy"; // format de la date
        // A fixed locale keeps the numeric output the same whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.FRANCE);
        etDate.setText(sdf.format(calendar.getTime()));
    }
}
