package au.jallemex.app.interfaces;

import java.util.Date;

/**
 * Something that occupies a time range in the calendar, sorted by its start.
 */
public interface BookingUnavailable {

    Date getStartDateBU();

    void setStartDateBU(Date startDate);

    Date getEndDateBU();

    void setEndDateBU(Date endDate);
}
