package com.lanvilio.sdk.base.keyevent;

/**
 * Key Event includes button code from user pressed. This object can be used to check key
 * dispatched from callback.
 */
public final class YLKeyEvent {
    /** Indicate the key was pressed. */
    public static final int ACTION_DOWN = 0;
    /** Indicate the key was released. */
    public static final int ACTION_UP = 1;
    /**  '0' key. */
    public static final int KEYCODE_0 = 0;
    /**  '1' key. */
    public static final int KEYCODE_1 = 1;
    /**  '2' key. */
    public static final int KEYCODE_2 = 2;
    /**  '3' key. */
    public static final int KEYCODE_3 = 3;
    /**  '4' key. */
    public static final int KEYCODE_4 = 4;
    /**  '5' key. */
    public static final int KEYCODE_5 = 5;
    /**  '6' key. */
    public static final int KEYCODE_6 = 6;
    /**  '7' key. */
    public static final int KEYCODE_7 = 7;
    /**  '8' key. */
    public static final int KEYCODE_8 = 8;
    /**  '9' key. */
    public static final int KEYCODE_9 = 9;
    /**  '*' key. */
    public static final int KEYCODE_STAR = 10;
    /**  '#' key. */
    public static final int KEYCODE_POUND = 11;
    /**  Volume down key. */
    public static final int KEYCODE_VOLUME_DECREASE = 12;
    /**  Volume up key. */
    public static final int KEYCODE_VOLUME_INCREASE = 13;
    /**  Mute key. */
    public static final int KEYCODE_MUTE = 14;
    /**  Transfer key. */
    public static final int KEYCODE_TRANSFER = 15;
    /**  Redial key. */
    public static final int KEYCODE_REDIAL = 16;
    /**  Message key. */
    public static final int KEYCODE_MESSAGE = 17;
    /**  Handfree key. */
    public static final int KEYCODE_HANDFREE = 18;
    /**  Hold key. */
    public static final int KEYCODE_HOLD = 19;
    /**  Headset key. */
    public static final int KEYCODE_HEADSET = 20;
    /**  Handset on-hook key. */
    public static final int KEYCODE_HANDSET_ON_HOOK = 21;
    /**  Handset off-hook key. */
    public static final int KEYCODE_HANDSET_OFF_HOOK = 22;

    /**
     * These values are this SDK's own numbering, not android.view.KeyEvent codes. Key codes run 0
     * to 22 and overlap the action values 0 and 1, so a key code and an action must never be
     * swapped. Fields are set only in the constructor and are not checked, so an action other than
     * 0 or 1 makes both isUp and isDown return false.
     */
    private long mEventTime;
    private int mAction;
    private int mKeyCode;

    /**
     * Construct a Lanvilio key event.
     * @param keyCode The main keycode of the event.
     * @param action The action of the event.
     * @param when Timestamp of when the event is dispatched.
     */
    public YLKeyEvent(int keyCode, int action, long when) {
        mEventTime = when;
        mAction = action;
        mKeyCode = keyCode;
    }

    /**
     * Get the event action ( {@link #ACTION_DOWN} or {@link #ACTION_UP}).
     * @return The event action.
     */
    public final int getAction() {
        return mAction;
    }

    /**
     * Is the key event action {@link #ACTION_UP}.
     * @return {@code true} if the action is {@link #ACTION_UP}.
     */
    public final boolean isUp() {
        return mAction == ACTION_UP;
    }

    /**
     * Is the key event action {@link #ACTION_DOWN}.
     * @return {@code true} if the action is {@link #ACTION_DOWN}.
     */
    public final boolean isDown() {
        return mAction == ACTION_DOWN;
    }

    /**
     * Get the main keycode of the event.
     * @return The main keycode (defined as {@code KEYCODE_XXX} in this class).
     */
    public final int getKeyCode() {
        return mKeyCode;
    }

    /**
     * Get the timestamp of when the event is dispatched.
     * @return The event time.
     */
    public final long getEventTime() {
        return mEventTime;
    }

    /**
     * Get the name string of the specified action.
     * @param action The event action.
     * @return The name string of the action.
     */
    public static String actionToString(int action) {
        switch (action) {
            case ACTION_DOWN:

                return "ACTION_DOWN";
            case ACTION_UP:
                return "ACTION_UP";
            default:
                // Unknown actions come out as the plain number, for example 5 gives "5".
                return Integer.toString(action);
        }

    }

    /**
     * Get the name string of the specified keycode.
     * @param keyCode The event main keycode.
     * @return The name string of the keycode.
     */
    public static String keyCodeToString(int keyCode) {
        switch (keyCode) {
            case KEYCODE_0:
                return "KEYCODE_0";
            case KEYCODE_1:
                return "KEYCODE_1";
            case KEYCODE_2:
                return "KEYCODE_2";
            case KEYCODE_3:
                return "KEYCODE_3";
            case KEYCODE_4:
                return "KEYCODE_4";
            case KEYCODE_5:
                return "KEYCODE_5";
            case KEYCODE_6:
                return "KEYCODE_6";
            case KEYCODE_7:
                return "KEYCODE_7";
            case KEYCODE_8:
                return "KEYCODE_8";
            case KEYCODE_9:
                return "KEYCODE_9";
            case KEYCODE_STAR:
                return "KEYCODE_STAR";
            case KEYCODE_POUND:
                return "KEYCODE_POUND";
            case KEYCODE_VOLUME_DECREASE:
                // The returned names for the volume keys are shorter than the constant names, e.g.
                // KEYCODE_VOLUME_DECREASE gives "KEYCODE_VOL_DOWN".
                return "KEYCODE_VOL_DOWN";
            case KEYCODE_VOLUME_INCREASE:
                return "KEYCODE_VOL_UP";
            case KEYCODE_MUTE:
                return "KEYCODE_MUTE";
            case KEYCODE_TRANSFER:
                return "KEYCODE_TRANSFER";
            case KEYCODE_REDIAL:
                return "KEYCODE_REDIAL";
            case KEYCODE_MESSAGE:
                return "KEYCODE_MESSAGE";
            case KEYCODE_HANDFREE:
                return "KEYCODE_HANDFREE";
            case KEYCODE_HOLD:
                return "KEYCODE_HOLD";
            case KEYCODE_HEADSET:
                return "KEYCODE_HEADSET";
            case KEYCODE_HANDSET_ON_HOOK:
                return "KEYCODE_HANDSET_ON_HOOK";
            case KEYCODE_HANDSET_OFF_HOOK:
                return "KEYCODE_HANDSET_OFF_HOOK";
            default:
                // Unknown codes are wrapped, for example 23 gives "unknown(23)".
                return "unknown(" + keyCode + ")";
        }

    }

    @Override
    public String toString() {
        // The action is printed by name but the key code as a raw number.
        StringBuilder s = new StringBuilder("YLKeyEvent { action=")
                .append(actionToString(mAction))
                .append(", keyCode=").append(mKeyCode)
                .append(", eventTime=").append(mEventTime)
                .append(" }");
        return s.toString();
    }

    /**
     * Checks whether the given keyCode is a keycode triggered by channel.
     * @param keycode The main keycode of key event,defined as {@code KEYCODE_XXX} in this class.
     * @return {@code true} if the specified keyCode is a keycode triggered by channel.
     */
    public static final boolean isChannelKey(int keycode) {
        // Both hook keys are in this list, so every key for which isHookKey is true is also a
        // channel key.
        switch (keycode) {
            case KEYCODE_HANDFREE:
            case KEYCODE_HEADSET:
            case KEYCODE_HANDSET_ON_HOOK:
            case KEYCODE_HANDSET_OFF_HOOK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether the given keyCode is a keycode triggered by hook.
     * @param keycode The main keycode of key event,defined as {@code KEYCODE_XXX} in this class.
     * @return {@code true} if the specified keyCode is a keycode triggered by hook.
     */
    public static final boolean isHookKey(int keycode) {
        return keycode == KEYCODE_HANDSET_ON_HOOK || keycode == KEYCODE_HANDSET_OFF_HOOK;
    }

    /**
     * Callback interface for key event dispatched.
     */
    public interface Callback {
        /**
         * Called when a key has been down.
         * @param keycode The main keycode of key event.
         * @param event The key event object.
         * @return {@code true} if handling is finished.
         */
        boolean onKeyDown(int keycode, YLKeyEvent event);
        /**
         * Called when a key has been up.
         * @param keycode The main keycode of key event.
         * @param event The key event object.
         * @return {@code true} if handling is finished.
         */
        boolean onKeyUp(int keycode, YLKeyEvent event);
    }
}
