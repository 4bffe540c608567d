/*
 * Reads a cached Google sign-in account from private SharedPreferences. One shared instance is
 * created lazily under a static lock, and each read goes through a per-instance lock. The default
 * account is found in two steps: the stored default value becomes part of the key of the account
 * JSON, and that JSON is then parsed into an account. A missing value or unparsable JSON gives
 * null.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import com.google.common.base.Preconditions;

public class SignInCache {

    /**
     * The singleton instance of this cache.
     */
    private static SignInCache sInstance;
    /**
     * Guards the lazy creation, so concurrent first calls build a single instance.
     */
    private static final Lock sLock = new ReentrantLock();

    private final Lock mLock = new ReentrantLock();
    private final SharedPreferences mPrefs;

    SignInCache(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Gets a singleton of the cache.
     */
    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        sLock.lock();
        try {
            if (sInstance == null) {
                // The application context is kept; contexts passed in later calls are ignored once
                // the instance exists.
                sInstance = new SignInCache(context.getApplicationContext());
            }
            return sInstance;
        } finally {
            sLock.unlock();
        }
    }

    /**
     * Builds a key for lookup of stored data, given the key base and a qualifier.
     */
    private static final String buildKey(String key, String optionsKey) {
        // Example: ("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        return key + ":" + optionsKey;
    }

    /**
     * Gets the cached default signed in account.
     */
    public GoogleSignInAccount getDefaultSignInAccount() {
        String defaultAccount = readString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(defaultAccount)) {
            String key = buildKey("googleSignInAccount", defaultAccount);
            String asJson = readString(key);
            // A missing account entry falls through to null.
            if (asJson != null) {
                try {
                    // Parse failures are swallowed, and the method returns null.
                    return GoogleSignInAccount.fromJson(asJson);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    protected final String readString(String key) {
        mLock.lock();
        try {
            // Returns null when the key is absent.
            return mPrefs.getString(key, null);
        } finally {
            mLock.unlock();
        }
    }
}
