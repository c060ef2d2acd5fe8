package com.quaratec.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaratec.activities.ForgotCredentialsActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.tutorial.TutorialActivityIntro;

/**
 * Provides mechanisms to easily navigate between Activities that are within this application.
 */
public class Navigator {

    /**
     * Navigates to the home screen.
     *
     * @param context Context used to navigate.
     */
    public void navigateToHome(Context context) {
        navigateToHome(context, false);
    }

    /**
     * Navigates to the possibly new home screen.
     *
     * @param context Context used to navigate.
     * @param makeNewTask true to start home in a new, cleared task and finish the calling activity.
     */
    public void navigateToHome(Context context, boolean makeNewTask) {
        // A null context is ignored and nothing is started.
        if (context != null) {
            Intent intent = new Intent(context, HomeMainActivity.class);
            if (makeNewTask) {
                // Clears the existing task so home becomes the root and only activity in it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(intent);
            // With makeNewTask the context must be an Activity; otherwise the cast throws
            // ClassCastException after home has already started.
            if (makeNewTask) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Navigates to the tutorial screen.
     *
     * @param context The calling activity.
     */
    public void navigateToTutorial(Context context) {
        if (context != null) {
            Intent intent = TutorialActivityIntro.getCallingIntent(context);
            // The context must be an Activity. It is finished after the tutorial starts, so Back
            // will not return to it.
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }

    /**
     * Unlike the other routes, this leaves the caller running, so Back returns to it.
     */
    public void navigateToForgotPassword(Context context) {
        if (context != null) {
            Intent intent = ForgotCredentialsActivity.getCallingIntent(context);
            context.startActivity(intent);
        }
    }
}
