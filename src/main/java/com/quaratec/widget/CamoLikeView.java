/*
 * An ImageView that reads a "like" and an "unlike" drawable from its XML attributes and keeps a
 * boolean like state. like(), unlike() and setLike change only that flag. The drawables are kept
 * in static fields, so every instance shares the pair read by the most recently inflated view.
 */
package com.quaratec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quaratec.R;

public class CamoLikeView extends ImageView {
    private static final String TAG = "LikeImageView";
    /**
     * Static, so each XML-inflated instance overwrites the drawables for all others.
     */
    static Drawable srcLike;
    static Drawable srcUnlike;

    private boolean like = false;

    public CamoLikeView(Context context) {
        super(context);
    }

    public CamoLikeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,

                R.styleable.CamoLikeView);
        try {
            // Any exception while reading the attributes is rethrown as a RuntimeException saying
            // both drawables are required.
            srcLike = typedArray.getDrawable(R.styleable.CamoLikeView_srcLike);
            srcUnlike = typedArray.getDrawable(R.styleable.CamoLikeView_srcUnlike);
        } catch (Exception e) {
            throw new RuntimeException(
                    "like and unlike src drawables are necessary");
        } finally {
            // Recycling in finally returns the TypedArray to the pool even when the constructor
            // throws.
            typedArray.recycle();
        }
    }

    public void unlike() {
        like = false;
    }

    public void like() {
        like = true;
    }

    /**
     * Chooses between like() and unlike() based on the flag. The count argument is not read.
     */
    public void setLike(boolean like, int count) {
        if (like) {
            like();
        } else {
            unlike();
        }
    }
}
