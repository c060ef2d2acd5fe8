// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: starts each kit it is given once.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Fabric {

    private static final Set<Class<?>> STARTED = new HashSet<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (STARTED.add(kit.getClass())) kit.onStart(context.getApplicationContext());
        }
    }
}
