// Stand-in for ParseUI's ParseImageView (com.parse, parseui-widget), which no registry serves: an ImageView.
package com.parse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ParseImageView extends ImageView {

    public ParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
