package com.parse;

/** Test-only: Parse keeps its static state between tests in one sandbox; this clears it. */
public class ParseTestReset {

    public static void reset() {
        if (Parse.isInitialized()) Parse.destroy();
    }
}
