/*
 * Shared base for user-list tests: subclasses set z and peer in their own setup, and down closes
 * the Peer before AppHost. row matches an id against column 2 of each String[] list item. tap,
 * choose and press each idle AppHost after clicking, so the dialog or effect they cause is in
 * place when they return.
 */
package ayo.ngebrik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;

/** The app with a Peer beside it, and the user list's rows as the user taps them. */
abstract class UserListCase {
    ZantrioZ z;
    Peer peer;

    @After
    public void down() throws Exception {
        peer.close();
        AppHost.close();
    }

    int row(String id) {
        ListView list = z.findViewById(R.id.user_list);
        // Returns -1 when no row matches; tap passes that index on unchecked, so callers first
        // wait until the id is listed, as the subclass setups do.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((String[]) list.getAdapter().getItem(i))[2].equals(id)) return i;
        return -1;
    }

    /** Taps the row as the user would and returns the details dialog. */
    AlertDialog tap(String id) {
        ListView list = z.findViewById(R.id.user_list);
        int i = row(id);
        View v = list.getAdapter().getView(i, null, list);
        list.performItemClick(v, i, i);
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void choose(String id, int item) {
        shadowOf(tap(id)).clickOnItem(item);
        AppHost.idle();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        AppHost.idle();
    }
}
