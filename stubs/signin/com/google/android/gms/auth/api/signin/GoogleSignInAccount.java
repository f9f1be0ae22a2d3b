// Stand-in for the Google sign-in service, for runs and tests on this machine.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Keeps only email and photo, unlike Google's fuller account.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String photo;

    GoogleSignInAccount(String email, String photo) {
        this.email = email;
        this.photo = photo;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photo == null ? null : Uri.parse(photo);
    }
}
