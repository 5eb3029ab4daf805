package au.jallemex.app.db.table;

import java.io.Serializable;

/**
 * A named part of the day with its start and end as "HH:mm" text, offered when a visit time is
 * chosen by part of day.
 */
public class PartOfDay implements Serializable {

    private String part;
    private String begin;
    private String end;

    public PartOfDay() {
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Shown as the part name in the part-of-day spinner.
     */
    @Override
    public String toString() {
        return part;
    }
}
