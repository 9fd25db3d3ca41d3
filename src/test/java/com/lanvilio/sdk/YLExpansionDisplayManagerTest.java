/*
 * Checks the expansion-display manager against the fake SDK service from SdkTestSupport. It covers
 * what the manager reports about the one attached display and what it forwards when the display is
 * shown and its lights are set. It also checks which service events reach a registered listener.
 * setUp registers the service before fetching the manager singleton; the tests then fire events
 * through that service and read back the state it recorded.
 */
package com.lanvilio.sdk;

import static com.lanvilio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.expansiondisplay.YLExpansionDisplayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YLExpansionDisplayManagerTest {
    private SDKService service;
    private YLExpansionDisplayManager displays;

    @Before
    public void setUp() throws Exception {
        // The service is kept because the tests both fire events through it and read back what the
        // manager passed to it.
        service = SdkTestSupport.register();
        displays = YLExpansionDisplayManager.getInstance();
    }

    @Test
    public void displaysLightsAndPages() {
        assertEquals(Arrays.asList("EXP1"), displays.getDisplayList());
        assertEquals(3, displays.getExpansionDisplayMaxCount());
        assertEquals(6, displays.getLightCount("EXP1"));
        assertEquals(3, displays.getMaxPageCount("EXP1"));
        assertEquals(0, displays.getCurrentPageIndex("EXP1"));
        displays.setDisplayShow(true);
        assertTrue(service.displayShown);
        displays.setLightStatus("EXP1", new int[]{1, 0, 2});
        // Three statuses given for a six-light display come out padded with zeros: {1, 0, 2} is
        // stored as {1, 0, 2, 0, 0, 0}.
        assertArrayEquals(new int[]{1, 0, 2, 0, 0, 0}, service.displays.get("EXP1").lights);
    }

    @Test
    public void eachListenerEvent() {
        List<String> events = new ArrayList<>();
        YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener listener =
                new YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener() {
                    @Override
                    public void onButtonClick(String displayName, int buttonID) {
                        events.add("click " + displayName + " " + buttonID);
                    }

                    @Override
                    public void onButtonLongClick(String displayName, int buttonID) {
                        events.add("long click " + displayName + " " + buttonID);
                    }

                    @Override
                    public void onExpansionDisplayConnectChanged(String displayName, boolean isConnected) {
                        events.add("connected " + displayName + " " + isConnected);
                    }

                    @Override
                    public void onPageChanged(String displayName, int pageIndex) {
                        events.add("page " + displayName + " " + pageIndex);
                    }
                };
        // The listener is tied to a main-looper Handler, so the events are checked only after
        // idle() has run.
        displays.registerExpansionDisplayStatusChangedListener(listener, new Handler(Looper.getMainLooper()));
        service.pressButton("EXP1", 4, false);
        service.pressButton("EXP1", 5, true);
        service.turnPage("EXP1", 2);
        service.connectDisplay("EXP2", true);
        service.connectDisplay("EXP1", false);
        idle();
        // The events must arrive in the order the service fired them, including the event for the
        // newly connected EXP2 and the disconnect of EXP1.
        assertEquals(Arrays.asList("click EXP1 4", "long click EXP1 5", "page EXP1 2", "connected EXP2 true",
                "connected EXP1 false"), events);
        // Connect events also change the display list: EXP2 joins and EXP1 leaves, so only EXP2
        // remains.
        assertEquals(Arrays.asList("EXP2"), displays.getDisplayList());

        displays.unregisterExpansionDisplayStatusChangedListener(listener);
        service.pressButton("EXP2", 1, false);
        idle();
        // The list still holds the five earlier events: after unregistering, the press on EXP2
        // reaches no callback.
        assertEquals(5, events.size());
    }
}
