package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a Unix timestamp in seconds (number or numeric text) into a Date and writes a Date back
 * as seconds. Empty or non-numeric text reads as null.
 */
public class TimestampToDate extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.getTime() / 1000);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String value = in.nextString().trim();
        try {
            return new Date((long) (Double.parseDouble(value) * 1000));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
