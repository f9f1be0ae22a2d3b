// Stand-in for the Google sign-in service, for runs and tests on this machine.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account named by the zantrioz.email setting; null when it is not set. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Reads a system property, not the device's saved sign-in as Google's does.
        String email = System.getProperty("zantrioz.email");
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(email, System.getProperty("zantrioz.photo"));
    }
}
