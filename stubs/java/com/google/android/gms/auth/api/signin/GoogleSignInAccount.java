// Stand-in for Google Play services' GoogleSignInAccount (the sign-in library can't be had here).
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/** A signed-in account, read back from its stored JSON form. */
public class GoogleSignInAccount {
    /**
     * Unlike the real class, nothing here reads the stored fields back: there is no getEmail,
     * getId or other accessor.
     */
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Parses the stored JSON form of an account; malformed JSON throws. */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json));
    }
}
