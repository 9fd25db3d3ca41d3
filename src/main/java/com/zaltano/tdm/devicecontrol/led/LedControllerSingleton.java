/*
 * Picks one LED backend for the running device and keeps it for the process. On the first call,
 * get matches the lowercased Build.MANUFACTURER against known values and, for some of them, tests
 * the lowercased Build.MODEL for substrings. An unmatched device gets a NullLedController, so get
 * never returns null. Later calls return the cached controller and ignore the context.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.content.Context;
import android.os.Build;

public class LedControllerSingleton {

    private static LedController instance = null;

    public static LedController get(Context context) {
        if(instance == null) {
           instance = create(context);
        }
        return instance;
    }

    private static LedController create(Context context) {
        String manufacturerLower = Build.MANUFACTURER.toLowerCase();
        String modelLower = Build.MODEL.toLowerCase();

        switch(manufacturerLower) {
            case "electron":
            case "aav":
                return ELCLedController.getInstance();
            case "rockchip":
                return AOpenLedController.getInstance();
            case "tpv":
                return SicpLedController.getInstance();
            case "iadea":
                return IadeaLedController.getInstance();
            case "prodvx":
            case "teos":
                return getProDvxLedController(modelLower, context);
            case "philips":
                return getPhilipsLedController(modelLower);
            // A lanneren model without "tab10s" falls through to default.
            case "lanneren":
                if(modelLower.contains("tab10s"))
                    return new LannerenLedController(context);
            default:
                return new NullLedController();
        }
    }


    /**
     * Only models containing "10bdl" get a real controller; other models of this manufacturer get
     * the no-op one.
     */
    private static LedController getPhilipsLedController(String phoneModelLower) {
        if (phoneModelLower.contains("10bdl"))
            return PhilipsTabletLedController.getInstance();
        else
            return new NullLedController();
    }

    /**
     * Substring tests run top to bottom and the first match wins, so order matters. A model
     * containing "10slbe" also contains "10slb", and would reach the UART controller if the
     * "10slbe" test came later. The context is passed only to the intent-based controller.
     */
    private static LedController getProDvxLedController(String phoneModelLower, Context context) {
        if (phoneModelLower.contains("r23") || phoneModelLower.contains("r25"))
            return ProDvxHttpLedController.getInstance();
        else if(phoneModelLower.contains("10slbe"))
            return new ProDvxIntentLedController(context);
        else if (phoneModelLower.contains("10slb") || phoneModelLower.contains("10x-series") || phoneModelLower.contains("10xn-series") || phoneModelLower.contains("10slbn-series") || phoneModelLower.contains("10n-x-slb-series") || phoneModelLower.contains("10-x-slb-series") ||phoneModelLower.contains("10xpl"))
            return ProDvxUartLedController.getInstance();
        else if(phoneModelLower.contains("10dsk") || phoneModelLower.contains("10dsqpl") || phoneModelLower.contains("teos-book"))
            return ProDvxRootShellLedController.getInstance();
        else if(phoneModelLower.contains("7xpl") || phoneModelLower.contains("7x-series"))
            return new ProDvxGpioLedController();
        else
            return new NullLedController();
    }

}
