/*
 * Checks EncryptedDataManager's two storage paths by reading the app's preferences files directly.
 * With the keystore provider installed, an entry must land in com.calriro.fidohome with neither
 * its key nor its value readable, and the fallback file must stay empty. With the provider
 * removed, entries go in plain text to com.calriro.fidohome_fallback.
 */
package com.dorvomex.encryptedsharedpreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDataManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every entry of a preferences file, names and values, as one string. */
    private String file(String name) {
        // getAll().toString() prints the map, e.g. {player-token=secret-value-42}; an empty file
        // gives {}.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().toString();
    }

    @Test
    public void storesEncryptedWithTheDeviceKeystore() {
        AndroidKeyStoreProvider.install();
        EncryptedDataManager store = new EncryptedDataManager(context);
        assertTrue(store.put("player-token", "secret-value-42"));
        // A second instance reads the value back, so nothing it needs lives only in the first
        // instance.
        assertEquals("secret-value-42", new EncryptedDataManager(context).get("player-token"));

        String plain = file("com.calriro.fidohome");
        // The file contents are the failure message; {} would mean nothing was written at all.
        assertFalse(plain, plain.equals("{}") || plain.contains("player-token") || plain.contains("secret-value-42"));
        assertEquals("{}", file("com.calriro.fidohome_fallback"));

        assertTrue(store.delete("player-token"));
        assertEquals("", store.get("player-token"));
    }

    @Test
    public void fallsBackToPlainFileWithoutKeystore() {
        // The provider is JVM-wide and the other test installs it, so it is removed here to make
        // this case hold whatever ran before.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        EncryptedDataManager store = new EncryptedDataManager(context);
        assertTrue(store.put("player-token", "secret-value-42"));
        assertEquals("secret-value-42", store.get("player-token"));
        assertEquals("{player-token=secret-value-42}", file("com.calriro.fidohome_fallback"));
    }
}
