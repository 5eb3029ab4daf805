package au.jallemex.app.api.adapters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateStringType;

/**
 * ORMLite persister that keeps a Date column as "yyyy-MM-dd HH:mm:ss" text, so string comparisons
 * such as BETWEEN on the column follow date order. A format given on the field replaces it.
 */
public class DateStringSQLiteType extends DateStringType {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final DateStringSQLiteType singleTon = new DateStringSQLiteType();

    public static DateStringSQLiteType getSingleton() {
        return singleTon;
    }

    private DateStringSQLiteType() {
        super(SqlType.STRING, new Class<?>[0]);
    }

    @Override
    public Object makeConfigObject(FieldType fieldType) {
        String format = fieldType.getFormat();
        return new DateStringFormatConfig(format == null ? DATE_FORMAT : format);
    }
}
