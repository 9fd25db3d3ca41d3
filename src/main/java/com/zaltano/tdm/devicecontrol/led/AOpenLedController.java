/*
 * Drives a two-colour status LED through a root shell that writes register commands to a sysfs
 * node. setGreen and setRed each run two commands: an enable command, then the colour command.
 * turnOff runs only the disable command. Each command is an echo prefix joined with the node path,
 * passed to runRootCommand. The single instance comes from getInstance, and no state is kept
 * between calls.
 */
package com.zaltano.tdm.devicecontrol.led;

import java.io.DataOutputStream;

public class AOpenLedController implements LedController {
    private static final String CONTROLLER_ADDRESS = "./sys/devices/platform/led_con_h/zigbee_reset";
    public static final String LED_GREEN = "echo w 0x05 > ";
    public static final String LED_RED = "echo w 0x06 > ";
    private static final String TURN_ON = "echo w 0x03 > ";
    private static final String TURN_OFF = "echo w 0x02 > ";
    private static AOpenLedController instance = null;

    private AOpenLedController() {}

    public static AOpenLedController getInstance() {
        if(instance == null) instance = new AOpenLedController();
        return instance;
    }

    public void turnOn(String color) {
        runRootCommand(TURN_ON + CONTROLLER_ADDRESS);
        runRootCommand(color + CONTROLLER_ADDRESS);
    }

    public void turnOff(String color) {
        runRootCommand(color + CONTROLLER_ADDRESS);
    }

    /**
     * Returns false only when starting su, writing to it or waiting throws. The exit status of su
     * is never checked, so true means only that the shell finished.
     */
    private static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) os.close();
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which happens when an earlier step threw before waitFor returned. That case
                // destroys the process instead of leaving it behind.
                if (process != null) process.exitValue();
            } catch (IllegalThreadStateException e) {
                process.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void setGreen() {
        turnOn(LED_GREEN);
    }

    @Override
    public void setRed() {
        turnOn(LED_RED);
    }

    @Override
    public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void turnOff() {
        turnOff(TURN_OFF);
    }

    @Override
    public boolean supportsFullColor() {
        return false;
    }
}
