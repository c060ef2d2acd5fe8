package com.parse;

/** Test-only: Parse keeps its static state between tests in one sandbox; this clears it. */
public class ParseTestReset {

    public static void reset() {
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
        if (Parse.isInitialized()) Parse.destroy();
    }

    /** Points Parse at a port where no server listens, retrying at once: each request then fails (code 100). */
    public static void serverDown(android.content.Context context, String appId, String clientKey) {
        reset();
        ParseRequest.setDefaultInitialRetryDelay(1);
        Parse.initialize(new Parse.Configuration.Builder(context).applicationId(appId).clientKey(clientKey)
                .server("http://127.0.0.1:9/parse/").build());
    }
}
