// The start command's launcher (see README): starts the stand-in servers, brings the app up under
// Robolectric as the host, powers it on and prints what the main screen shows.
package stubs;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TermsDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ZantrioZ z = AppHost.launch(System.getProperty("zantrioz.device", "2b3c4d5e"));
        // A new device gets the terms, then registers with -Dzantrioz.name and -Dzantrioz.address.
        if (AppHost.waitFor(3000, () -> ShadowDialog.getLatestDialog() instanceof TermsDialog)) {
            ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_ok).performClick();
            Dialog register = ShadowDialog.getLatestDialog();
            ((EditText) register.findViewById(R.id.register_name)).setText(System.getProperty("zantrioz.name", "Pengguna Baru"));
            ((EditText) register.findViewById(R.id.register_address)).setText(System.getProperty("zantrioz.address", "Bandung"));
            register.findViewById(R.id.register_done).performClick();
            for (int field : new int[] {R.id.register_name, R.id.register_address}) {
                CharSequence error = ((EditText) register.findViewById(field)).getError();
                if (error != null) System.out.println("\n=== register dialog: " + error + " ===");
            }
        }
        assertTrue("no login", AppHost.waitFor(10000, () -> ZantrioZ.nickname.startsWith("ZZ") && ZantrioZ.displayName.length() > 0));
        z.findViewById(R.id.power_button).performClick();
        AppHost.waitFor(5000, () -> ZantrioZ.connected && ((android.widget.ListView) z.findViewById(R.id.user_list)).getCount() > 0);
        AppHost.waitFor(500, () -> false);
        System.out.println("\n=== ZantrioZ main screen ===\n" + AppHost.screen(z));
        z.findViewById(R.id.power_button).performClick();
    }
}
