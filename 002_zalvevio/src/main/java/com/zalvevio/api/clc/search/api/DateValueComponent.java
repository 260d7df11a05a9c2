/*
 * Edits a criterion value through a date chooser and converts between the chosen date and text
 * with one DateFormat, so getValue and setValue use the same text form.
 */
package com.zalvevio.api.clc.search.api;

import com.toedter.calendar.JDateChooser;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;

public class DateValueComponent implements ValueComponent {

    private final JDateChooser jCalendar;
    private final DateFormat dateFormat;

    public DateValueComponent() {
        jCalendar = new JDateChooser();
        // The default-style format for the default locale is fetched once, so the locale in force
        // at construction is used throughout.
        dateFormat = DateFormat.getDateInstance();
    }

    @Override
    public JComponent getComponent() {
        return jCalendar;
    }

    @Override
    public String getValue() {
        Date date = jCalendar.getDate();
        if(date != null){
            return dateFormat.format(date);
        }
        // No chosen date yields an empty string rather than null.
        return "";
    }

    @Override
    public void setValue(String value) {
        try {
            Date date = dateFormat.parse(value);
            jCalendar.setDate(date);
        } catch (ParseException ex) {
            // an unparseable value leaves the current date unchanged
        }
    }
}
