/*
 * Shows the tutorial intro screen. The start button gets a listener only when
 * FlavorConstants.TUTORIAL_ENABLED is true; that listener logs an analytics click and opens
 * ShareAppActivity. With the flag off, the layout is shown without any handler on that button.
 */
package com.quaratec.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quaratec.R;
import com.quaratec.utility.FlavorConstants;
import com.quaratec.utility.Utils;

public class TutorialActivityIntro extends FragmentActivity {
    private static final String TAG = TutorialActivityIntro.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(TutorialActivityIntro.this);

        setContentView(R.layout.activity_tutorial);

        // The flag is read once at creation, so the button's listener is set only for builds with
        // the tutorial on.
        if (FlavorConstants.TUTORIAL_ENABLED) {
            View startB = findViewById(R.id.tutorial_start_button);
            startB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.trackThisEventWithGA(TutorialActivityIntro.this,
                            getString(R.string.ga_category_tutorial_activity_intro_screen),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_get_started));
                    Intent i = new Intent(TutorialActivityIntro.this, ShareAppActivity.class);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Builds an explicit intent for this activity that carries no extras.
     */
    public static Intent getCallingIntent(Context context) {
        Intent intent = new Intent(context, TutorialActivityIntro.class);
        return intent;
    }
}
