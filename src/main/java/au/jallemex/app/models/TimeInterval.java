/*
 * Plain serializable pair of a day and its BookingTimeSuggestions, filled through setters.
 */
package au.jallemex.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import au.jallemex.app.db.table.BookingTimeSuggestions;

/**
 * A suggested appointment day (parent) and the time ranges offered on it.
 */
public class TimeInterval implements Serializable {

    private Date parent;
    /**
     * Starts empty so getIntervals can be added to before any setIntervals; setIntervals swaps in
     * the given list itself.
     */
    private ArrayList<BookingTimeSuggestions> intervals = new ArrayList<>();

    public Date getParent() {
        return parent;
    }

    public void setParent(Date parent) {
        this.parent = parent;
    }

    public ArrayList<BookingTimeSuggestions> getIntervals() {
        return intervals;
    }

    public void setIntervals(ArrayList<BookingTimeSuggestions> intervals) {
        this.intervals = intervals;
    }
}
