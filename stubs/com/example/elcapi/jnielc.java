package com.example.elcapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ELC board's native LED driver, which only loads on that board: it keeps the
 * level each channel is given.
 */
public class jnielc {

    private static final Map<Integer, Integer> levels = new HashMap<>();

    public static synchronized void seekstart() {
    }

    public static synchronized void ledseek(int channel, int level) {
        levels.put(channel, level);
    }

    public static synchronized void seekstop() {
    }

    /** The level the channel was last given, or 0 when it never was. */
    public static synchronized int level(int channel) {
        return levels.getOrDefault(channel, 0);
    }
}
