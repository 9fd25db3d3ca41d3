/*
 * Tests YLConfigManager's typed, bundle and asynchronous config calls and its change listeners
 * against a freshly registered SDKService. Synchronous setters return 0 on success and -1 when no
 * service is found, and getters fall back to the default they are given. Asynchronous results and
 * change notices are posted to the main looper, so they appear only after idle.
 */
package com.lanvilio.sdk;

import static com.lanvilio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvilio.sdk.base.SDKServiceManager;
import com.lanvilio.sdk.base.config.YLConfigResultCallback;
import com.lanvilio.sdk.config.YLConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YLConfigManagerTest {
    private YLConfigManager config;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.register();
        config = YLConfigManager.getInstance();
    }

    @Test
    public void valuesOfEachTypeReadBack() {
        assertEquals(0, config.setStringConfig("room.name", "Lobby"));
        assertEquals(0, config.setIntConfig("volume", 7));
        assertEquals(0, config.setBooleanConfig("muted", true));
        assertEquals("Lobby", config.getStringConfig("room.name", "none"));
        assertEquals(7, config.getIntConfig("volume", 0));
        assertTrue(config.getBooleanConfig("muted", false));
        // A key that was never set gives back the default passed in.
        assertEquals("none", config.getStringConfig("room.other", "none"));
    }

    @Test
    public void asynchronousSetAndGet() {
        List<Bundle> results = new ArrayList<>();
        YLConfigResultCallback callback = new YLConfigResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                results.add(bundle);
            }

            @Override
            public void onFailure(Bundle bundle) {
                throw new AssertionError("failed: " + bundle);
            }
        };
        Bundle values = new Bundle();
        values.putInt("volume", 3);
        values.putString("room.name", "Hall");
        // The results of both async calls wait in the main looper's queue until idle runs them in
        // order.
        config.setBundleConfigAsync(values, 1, callback);
        config.getBundleConfigAsync(Collections.singletonList("volume"), callback);
        assertTrue(results.isEmpty());
        idle();
        assertEquals(2, results.size());
        // A successful set reports an empty bundle, while the get reports only the keys asked for,
        // with their stored values.
        assertTrue(results.get(0).isEmpty());
        assertEquals(Collections.singleton("volume"), results.get(1).keySet());
        assertEquals(3, results.get(1).getInt("volume"));
    }

    @Test
    public void changeListenerToldOnlyOfItsKeys() {
        List<Bundle> changes = new ArrayList<>();
        YLConfigManager.ConfigChangedListener listener = new YLConfigManager.ConfigChangedListener() {
            @Override
            public void onConfigChanged(Bundle changed) {
                changes.add(changed);
            }
        };
        // Registers for two keys, and notices carry only the changed keys from this list.
        config.registerConfigChangedListener(Arrays.asList("volume", "muted"), listener, new Handler(Looper.getMainLooper()));
        Bundle values = new Bundle();
        values.putInt("volume", 4);
        values.putString("room.name", "Hall");
        // room.name is outside the listened keys and is left out of the notice.
        config.setBundleConfig(values);
        // Setting volume to the value it already has, 4, sends no notice.
        config.setIntConfig("volume", 4);
        config.setStringConfig("room.name", "Foyer");
        // This call sends no notice either, so after idle the only notice is the one from the
        // bundle set.
        config.setBooleanConfig("muted", true, 2);
        idle();
        assertEquals(1, changes.size());
        assertEquals(Collections.singleton("volume"), changes.get(0).keySet());

        // After unregistering, a real change of volume to 5 no longer reaches the listener.
        config.unregisterConfigChangedListener(listener);
        config.setIntConfig("volume", 5);
        idle();
        assertEquals(1, changes.size());
    }

    @Test
    public void emptyKeyRefused() {
        // A listener with no overrides still compiles, so its callbacks must have default bodies.
        YLConfigManager.ConfigChangedListener listener = new YLConfigManager.ConfigChangedListener() {
        };
        Handler handler = new Handler(Looper.getMainLooper());
        // An empty key and an empty key list are both refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> config.registerConfigChangedListener("", listener, handler));
        assertThrows(IllegalStateException.class, () -> config.registerConfigChangedListener(new ArrayList<>(), listener, handler));
        // A refused registration leaves the listener's key list empty.
        assertTrue(listener.mListeningKeyList.isEmpty());
    }

    @Test
    public void withoutTheServiceSetsFailAndGetsGiveTheDefault() throws Exception {
        // Clearing the singletons forces getInstance to look the service up again, this time while
        // the service is reported unavailable.
        SdkTestSupport.resetSingletons();
        ShadowServiceManager.setServiceAvailability(SDKServiceManager.SDK_SERVICE, false);
        YLConfigManager missing = YLConfigManager.getInstance();
        // Without a service, a set returns -1, a get returns the default, a bundle get returns
        // null and a capability check is false.
        assertEquals(-1, missing.setStringConfig("room.name", "Lobby"));
        assertEquals("none", missing.getStringConfig("room.name", "none"));
        assertNull(missing.getBundleConfig(Collections.singletonList("room.name")));
        assertFalse(missing.hasCapability("CAMERA"));
    }
}
