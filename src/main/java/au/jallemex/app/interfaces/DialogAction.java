/*
 * Single-method callback run through okLister, with no arguments or result.
 */
package au.jallemex.app.interfaces;

public interface DialogAction {

    void okLister();
}
