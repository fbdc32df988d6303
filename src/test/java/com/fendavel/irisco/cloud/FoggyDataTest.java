/*
 * Checks that DataStorageManager's encrypted store keeps a value in a private preferences file
 * named after the account, under the given key. The raw stored string must differ from the plain
 * value, and a second manager must read the plain value back.
 */
package com.fendavel.irisco.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendavel.irisco.utils.DataStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The credentials and session of the cloud API are kept through DataStorageManager's encrypted
 * ("foggy") storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoggyDataTest {

    @Test
    public void aStoredValueReadsBackAndIsNotStoredInPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        DataStorageManager storage = new DataStorageManager(context);

        assertTrue(storage.saveFoggyData("icapi_token", "token-123", "user@example.com"));

        // Reads the raw preference directly, bypassing the manager, so the assertion sees the
        // string that was actually written.
        String stored = context.getSharedPreferences("user@example.com", Context.MODE_PRIVATE)
                .getString("icapi_token", null);
        assertNotNull(stored);
        assertNotEquals("token-123", stored);
        // A new DataStorageManager reads the value, so the round trip goes through a separate
        // instance rather than the one that wrote it.
        assertEquals("token-123", new DataStorageManager(context).getFoggyData("icapi_token", "user@example.com"));
    }
}
