/*
 * Builds the calendar's lists of bookings, unavailable periods and estimates: all items, the items
 * of one day, or the dates in one month, each combined and sorted by start. The static fields act
 * as one shared cache keyed by a single integer parsed from GetDataByCount.count. The full lists
 * are reused while that number is unchanged, and every path stores the new number. Day and month
 * paths always query again, and the day paths overwrite the same fields the full path caches,
 * which is why the full rebuild resets them. Any exception is recorded to Crashlytics and the
 * current field or an empty list is returned.
 */
package au.jallemex.app.controller;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.service.GetDataByCount;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Controller {

    /**
     * One counter shared by every source, so a new value stored by any method counts as already
     * seen by all the others.
     */
    private static int count = 0;
    private static List<Unavailable> unavailables;
    private static List<BookingDashboard> BookingDashboards;
    private static List<BookingUnavailable> bookingsAndUnavailables;
    private static List<Estimate> estimates;
    /**
     * Set only after a full rebuild finishes its sort. The day variant clears it so that the next
     * full call rebuilds instead of returning that day's list.
     */
    private static boolean allItemsCached = false;


    private static List<Unavailable> allUavailables(){

        try{

            // If the count does not parse, the exception is caught below and the current field is
            // returned, which is null before the first successful query.
            int c = Integer.parseInt(GetDataByCount.count);
            if(count == c) {
                if(unavailables != null) {
                    return unavailables;
                }
            }
            count = c;
            unavailables = new ArrayList<>();
            unavailables = Unavailable.getUnavailablesOrderByTime();

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return unavailables;
    }

    private static List<Date> allUavailablesByMonth(DateTime date){

        List<Date> unavailableDates = new ArrayList<>();
        try{



            unavailableDates.clear();
            unavailableDates = Unavailable.getUnavailablesOrderByMonth(date);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return unavailableDates;
    }

    private static List<Unavailable> allUavailables(Date date){


        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count == c && unavailables != null) {
                    // Clearing empties the list object returned by the previous call before the
                    // field is replaced by the day's query.
                    unavailables.clear();
            }else {
                count = c;
                unavailables = new ArrayList<>();
            }

            // After this the field holds one day's items, so allUavailables() with an unchanged
            // count would return them; the full rebuild sets the field to null first for that
            // reason.
            unavailables = Unavailable.getUnavailablesOrderByDay(date);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return unavailables;
    }

    private static List<Estimate> allEstimate(){

        try {

            int c = Integer.parseInt(GetDataByCount.count);
            if(count == c && estimates != null) {
                return estimates;
            }else {
                count = c;
                estimates = new ArrayList<>();
                estimates = Estimate.getAllEstimates(MainApplication.getLoginUser());
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }

    private static List<Date> allEstimateDateByMonth(DateTime dateTime){
        List<Date> dates = new ArrayList<>();

        try {

            dates.clear();
            dates = Estimate.getAllEstimatesByMonth(MainApplication.getLoginUser(), dateTime);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return dates;
    }

    private static List<Estimate> allEstimate(Date date){

        try {

            int c = Integer.parseInt(GetDataByCount.count);
            if(count == c && estimates != null) {
                estimates.clear();
            }else {
                count = c;
                estimates = new ArrayList<>();
            }
            // Same overwrite as the unavailables day query: the estimates field now holds only
            // this day's estimates for the login user.
            estimates = Estimate.getEstimatesByDay(MainApplication.getLoginUser(), date);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }



    /**
     * The count is updated, but bookings are queried on every call. A failed query returns an
     * empty list.
     */
    private static List<BookingDashboard> allBookings(){

        List<BookingDashboard> bookingDashboards = new ArrayList<>();

        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count != c) {
                count = c;
            }
            bookingDashboards = Booking.getBookingsByUserOrderByTime();

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bookingDashboards;
    }

    private static List<Date> allBookingsByMonth(DateTime dateTime){

        List<Date> bookingsDates = new ArrayList<>();

        try{

            // No caching here: the month's booking days are queried for the login user on each
            // call, and an exception leaves the empty list.
            bookingsDates = BookingDashboard.getDaysOfBookingsInMonth(MainApplication.getLoginUser(), dateTime);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bookingsDates;
    }

    private static List<BookingDashboard> allBookings(Date date){

        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count != c) {
                count = c;
            }

            if(BookingDashboards == null) BookingDashboards = new ArrayList<>();
            else BookingDashboards.clear();
            // Unlike allBookings(), the per-day result is kept in the static field, replacing the
            // list that was just cleared.
            BookingDashboards = BookingDashboard.getBookingDashboardByDate(MainApplication.getLoginUser(), date, false, false, false, true);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return BookingDashboards;
    }

    /**
     * Returns the cached combined list while GetDataByCount.count is unchanged and the list
     * last built holds all items. Otherwise it rebuilds the list from bookings, unavailables and, when allowed,
     * estimates.
     */
    public static List<BookingUnavailable> allBookingsAndUnavailables(){

        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count == c && allItemsCached) {
                if(bookingsAndUnavailables != null) {
                    return bookingsAndUnavailables;
                }
            }

            // The count is stored before the sources are fetched, and the cached unavailables and
            // estimates are dropped so that they are queried again in full.
            count = c;
            allItemsCached = false;
            unavailables = null;
            estimates = null;
            bookingsAndUnavailables = new ArrayList<>();
            bookingsAndUnavailables.addAll(allBookings());
            bookingsAndUnavailables.addAll(allUavailables());

            // Estimates join the full list only when a user is logged in and billing info is shown
            // for fieldworkers; otherwise it holds bookings and unavailables alone.
            if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()){
                bookingsAndUnavailables.addAll(allEstimate());
            }

            // Collections.sort is stable, so items with equal starts keep insertion order. A
            // booking and an unavailable both starting at 9:00 stay booking first, then
            // unavailable, then estimate. A null start throws here, which leaves allItemsCached
            // false so the next call rebuilds.
            Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                @Override
                public int compare(BookingUnavailable o1, BookingUnavailable o2) {
                    return o1.getStartDateBU().compareTo(o2.getStartDateBU());
                }
            });
            allItemsCached = true;


        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bookingsAndUnavailables;
    }

    /**
     * Concatenates the month's booking, unavailable and, when isEstm is set, estimate dates
     * without removing duplicates. A day with two bookings and one unavailable appears three
     * times. Storing the count here does not change what is fetched, since the month helpers
     * always query.
     */
    public static List<Date> allBookingsAndUnavailableDatesByMonth(DateTime dateTime, boolean isEstm){

        List<Date> datesByMonth = new ArrayList<>();
        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count != c) {
                count = c;
            }


            List<Date> bookingDates = allBookingsByMonth(dateTime);
            List<Date> unavailableDates = allUavailablesByMonth(dateTime);

            if(bookingDates != null) datesByMonth.addAll(bookingDates);
            if(unavailableDates != null) datesByMonth.addAll(unavailableDates);

            if (isEstm) {

                List<Date> estimateDates = allEstimateDateByMonth(dateTime);

                if (estimateDates != null) {
                    datesByMonth.addAll(estimateDates);
                }

            }

            Collections.sort(datesByMonth, new Comparator<Date>() {
                @Override
                public int compare(Date o1, Date o2) {
                    return o1.compareTo(o2);
                }
            });

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return datesByMonth;
    }

    public static List<BookingUnavailable> allBookingsAndUnavailables(Date date, boolean showEstimate){

        try{

            int c = Integer.parseInt(GetDataByCount.count);
            if(count != c) {
                count = c;
            }

            // Clearing the flag forces the next full call to rebuild, because the shared list
            // below is reused and refilled with only this day's items. A list returned earlier by
            // the full call is this same object and changes with it.
            allItemsCached = false;
            if(bookingsAndUnavailables == null) {
                bookingsAndUnavailables = new ArrayList<>();
            }
            else {
                bookingsAndUnavailables.clear();
            }
            List<BookingDashboard> bookings = allBookings(date);
            // This local shadows the field of the same name; the helper still replaces the field
            // itself with the day's list.
            List<Unavailable> unavailables = allUavailables(date);

            if(bookings != null) {
                bookingsAndUnavailables.addAll(bookings);
            }

            if(unavailables != null) bookingsAndUnavailables.addAll(unavailables);

            if(showEstimate) {
                List<Estimate> estimates = allEstimate( date);
                if(estimates != null) bookingsAndUnavailables.addAll(estimates);
            }



            Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                @Override
                public int compare(BookingUnavailable o1, BookingUnavailable o2) {
                    return o1.getStartDateBU().compareTo(o2.getStartDateBU());
                }
            });


        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bookingsAndUnavailables;
    }


    /**
     * Returns the last list built by either variant without querying, which is null before the
     * first build.
     */
    public static List<BookingUnavailable> getBookingsAndUnavailables(){
        return bookingsAndUnavailables;
    }

}
