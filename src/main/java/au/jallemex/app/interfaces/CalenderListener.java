/*
 * Calendar callback: the picker was selected, or a Joda LocalDateTime chosen.
 */
package au.jallemex.app.interfaces;

import org.joda.time.LocalDateTime;

public interface CalenderListener {

    void onSelectPicker();

    void onSelectDate(LocalDateTime sl);
}
