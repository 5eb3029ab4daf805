/*
 * Callback given the DialogInterface of the dialog whose update action ran.
 */
package au.jallemex.app.interfaces;

import android.content.DialogInterface;

public interface UpdateAction {

    void onUpdate(DialogInterface dialog);
}
