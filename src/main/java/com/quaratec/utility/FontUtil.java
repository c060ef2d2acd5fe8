package com.quaratec.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates the app's layouts. The app uses the platform font, so inflating is all there is.
 */
public class FontUtil {

    public static View inflate(LayoutInflater inflater, int layout, ViewGroup parent, boolean attachToParent) {
        return inflater.inflate(layout, parent, attachToParent);
    }

    public static View inflate(LayoutInflater inflater, int layout, ViewGroup parent) {
        return inflater.inflate(layout, parent);
    }
}
