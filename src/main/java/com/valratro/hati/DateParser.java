package com.valratro.hati;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that feeds give: RFC 822 (with or without the day name), or an ISO date. */
final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd"
    };

    /** The date, or null when the text is in none of the formats. */
    static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
