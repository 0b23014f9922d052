/*
 * Converts between java.util.Date and ISO 8601 text for Gson, and works only once registered as a
 * type adapter for Date. Reading tries the format without milliseconds first and falls back to the
 * one with them. Writing always uses the millisecond-free format, so fractional seconds are
 * dropped on output.
 */
package au.gov.sa.addinsight.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

public class ISO8601DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private final static DateTimeFormatter sDateParserNoMs = ISODateTimeFormat.dateTimeNoMillis();
    private final static DateTimeFormatter sDateParserMs = ISODateTimeFormat.dateTime();
    private final static DateTimeFormatter sPreferredDateParser = sDateParserNoMs;

    public ISO8601DateSerializer() {
        super();
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String dateAsString = json.getAsString();

        try {
            // Values without fractional seconds are tried first. A time with fractional seconds,
            // such as 10:15:30.250, throws IllegalArgumentException here and is retried below with
            // the millisecond format.
            return sDateParserNoMs.parseDateTime(dateAsString).toDate();
        } catch (IllegalArgumentException e1) {
            Timber.v(e1, "Exception parsing ISO8601 date with no Ms");
            // exception parsing the date, try with Ms
            try {
                return sDateParserMs.parseDateTime(dateAsString).toDate();
            } catch (IllegalArgumentException e2) {
                Timber.v(e2, "Exception parsing ISO8601 date with Ms");
                // Both failures are logged only at verbose level. The caller gets a
                // JsonParseException that carries the original text, with neither parse exception
                // attached as its cause.
                throw new JsonParseException(String.format(Locale.ENGLISH, "Could not parse ISO8601 date string (%s)", dateAsString));
            }
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // No zone is set on the formatter, so Joda prints the instant in the default time zone
        // with its offset, and a Date written and read back loses its sub-second part.
        final String isoDate = sPreferredDateParser.print(src.getTime());
        return new JsonPrimitive(isoDate);
    }

}
