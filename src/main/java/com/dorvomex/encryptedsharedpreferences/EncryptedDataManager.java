/*
 * Stores string values by key in a preferences file named after the app's package. Keys are
 * encrypted with AES-256-SIV and values with AES-256-GCM, under an AES-256-GCM master key. If
 * building the encrypted store throws, the constructor falls back to a plain private preferences
 * file with a "_fallback" suffix, and put, get and delete then work on that file unencrypted.
 */
package com.dorvomex.encryptedsharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class EncryptedDataManager {

    /**
     * Set once in the constructor, to either the encrypted store or the fallback file; all three
     * accessors go through it.
     */
    private SharedPreferences sharedPreferences;

    public EncryptedDataManager(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            String prefsFileName = context.getPackageName();
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    prefsFileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.d("unity","EncryptedDataManager ctor exception : " + e);
            e.printStackTrace();

            // The fallback file has a different name from the encrypted store, so values written
            // to one are not seen through the other.
            sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_fallback", Context.MODE_PRIVATE);
            Log.w("unity", "EncryptedDataManager : Fallback to regular SharedPreferences");
        }
    }

    /**
     * 저장
     */
    public boolean put(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns false if the write fails; delete reports its
        // result the same way.
        return editor.commit();
    }

    /**
     * 읽기
     */
    public String get(String key) {
        // A missing key yields an empty string, so an absent key and one stored as "" read the
        // same.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 삭제
     */
    public boolean delete(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);

        return editor.commit();
    }
}
