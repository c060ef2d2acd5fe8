package com.quaratec.utility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands objects that can't travel in an Intent (Parse objects, lists) to the next screen. The key
 * goes in the Intent extra "sharedStateKey"; entries last as long as the process.
 */
public class SharedState {

    private static final Map<String, Object> STATE = new HashMap<>();
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    public static synchronized String put(Object value) {
        String key = "state-" + NEXT_KEY.incrementAndGet();
        STATE.put(key, value);
        return key;
    }

    public static synchronized Object get(String key) {
        return STATE.get(key);
    }

    public static synchronized void remove(String key) {
        STATE.remove(key);
    }
}
