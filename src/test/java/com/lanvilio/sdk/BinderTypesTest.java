/*
 * Exercises three SDK types without any service: the key-dispatcher binder interface reached
 * through a proxy, the naming and classifying helpers of YLKeyEvent, and YLLightDevice's
 * capability check and Parcel round trip. Each test builds its own objects, so no test depends on
 * another or on shared state.
 */
package com.lanvilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanvilio.sdk.base.keyevent.IKeyDispatcher;
import com.lanvilio.sdk.base.keyevent.YLKeyEvent;
import com.lanvilio.sdk.base.light.YLLightDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderTypesTest {

    @Test
    public void keyDispatcherCallsThroughItsProxy() throws RemoteException {
        List<String> calls = new ArrayList<>();
        // The stub records each call as "code action timestamp" and answers true only for the mute
        // key, so the boolean result shows that the answer came back through the proxy.
        IKeyDispatcher.Stub dispatcher = new IKeyDispatcher.Stub() {
            @Override
            public boolean dispatchKeyEvent(int code, int action, long timestamp) {
                calls.add(code + " " + action + " " + timestamp);
                return code == YLKeyEvent.KEYCODE_MUTE;
            }
        };
        // A binder that is not local to this process side: asInterface must wrap it in a Proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding to the stub's transact lets the proxy's parcels reach the real
                // dispatchKeyEvent body.
                return dispatcher.transact(code, data, reply, flags);
            }
        };
        IKeyDispatcher proxy = IKeyDispatcher.Stub.asInterface(remote);
        assertNotSame(dispatcher, proxy);
        assertTrue(proxy.dispatchKeyEvent(YLKeyEvent.KEYCODE_MUTE, YLKeyEvent.ACTION_UP, 1_700_000_000_000L));
        assertFalse(proxy.dispatchKeyEvent(YLKeyEvent.KEYCODE_1, YLKeyEvent.ACTION_DOWN, 7L));
        // Both calls arrive in order with their arguments intact. The first entry expects the mute
        // code to be 14 and ACTION_UP to be 1, and the long timestamp survives the parcel.
        assertEquals(Arrays.asList("14 1 1700000000000", "1 0 7"), calls);
    }

    @Test
    public void keyEventNamesAndKinds() {
        assertEquals("ACTION_UP", YLKeyEvent.actionToString(YLKeyEvent.ACTION_UP));
        // An action with no name falls back to its plain number.
        assertEquals("5", YLKeyEvent.actionToString(5));
        // The printed name can differ from the constant's name: KEYCODE_VOLUME_DECREASE prints as
        // KEYCODE_VOL_DOWN.
        assertEquals("KEYCODE_VOL_DOWN", YLKeyEvent.keyCodeToString(YLKeyEvent.KEYCODE_VOLUME_DECREASE));
        assertEquals("KEYCODE_POUND", YLKeyEvent.keyCodeToString(YLKeyEvent.KEYCODE_POUND));
        // An unknown key code is written as "unknown(" plus the code plus ")".
        assertEquals("unknown(23)", YLKeyEvent.keyCodeToString(23));
        assertTrue(YLKeyEvent.isChannelKey(YLKeyEvent.KEYCODE_HEADSET));
        assertFalse(YLKeyEvent.isChannelKey(YLKeyEvent.KEYCODE_MUTE));
        assertTrue(YLKeyEvent.isHookKey(YLKeyEvent.KEYCODE_HANDSET_OFF_HOOK));
        assertFalse(YLKeyEvent.isHookKey(YLKeyEvent.KEYCODE_HANDFREE));
        YLKeyEvent event = new YLKeyEvent(YLKeyEvent.KEYCODE_STAR, YLKeyEvent.ACTION_DOWN, 9L);
        assertTrue(event.isDown());
        assertFalse(event.isUp());
        assertEquals("YLKeyEvent { action=ACTION_DOWN, keyCode=10, eventTime=9 }", event.toString());
        YLKeyEvent odd = new YLKeyEvent(YLKeyEvent.KEYCODE_0, 3, 9L);
        // Action 3 is neither down nor up, so both checks are false.
        assertFalse(odd.isDown() || odd.isUp());
    }

    @Test
    public void lightDeviceThroughParcelAndCapabilities() {
        YLLightDevice light = new YLLightDevice();
        // A fresh device already answers true for capability 4, but false for the sign bit alone.
        assertTrue(light.hasCapability(4));
        assertFalse(light.hasCapability(Integer.MIN_VALUE));
        light.id = "ring";
        light.type = 2;
        light.capabilities = 0b0101;
        light.supportedColors.addAll(Arrays.asList(0xFF0000, 0x00FF00));
        Parcel parcel = Parcel.obtain();
        light.writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before reading; otherwise createFromParcel
        // would start after the written data.
        parcel.setDataPosition(0);
        YLLightDevice read = YLLightDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy must print the same as the original, and its colour list must match element by
        // element.
        assertEquals(light.toString(), read.toString());
        assertEquals(light.supportedColors, read.supportedColors);
        // The expected results fit a test for any shared bit: 0b0110 & 0b0101 is 0b0100, which is
        // non-zero, while 0b1010 & 0b0101 is 0.
        assertTrue(read.hasCapability(0b0110));
        assertFalse(read.hasCapability(0b1010));
    }
}
