/*
 * Checks two hand-offs that start activities. Navigator.navigateToTutorial opens
 * TutorialActivityIntro and finishes the caller, and that intro's start button then opens nothing
 * in this build. ShareAppActivity, as soon as it is set up, starts a share chooser carrying the
 * web app link and finishes itself.
 */
package com.quaratec.tutorial;

import android.app.Activity;
import android.content.Intent;

import com.quaratec.R;
import com.quaratec.navigation.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityIntroTest {

    @Test
    public void withoutTheTutorialFlavourTheIntroLeadsNowhere() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new Navigator().navigateToTutorial(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(TutorialActivityIntro.class.getName(), intent.getComponent().getClassName());
        assertTrue(caller.isFinishing());

        // The intro is built from the very intent the navigator produced, so it sees whatever
        // extras the navigator attached.
        Activity intro = Robolectric.buildActivity(TutorialActivityIntro.class, intent).setup().get();
        intro.findViewById(R.id.tutorial_start_button).performClick();
        // A null next-started activity means the click launched nothing at all.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void shareAppOffersTheWebAppLink() throws Exception {
        // setup() runs the activity through its start-up callbacks, so the chooser is already
        // started without any user action.
        Activity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real share request, which travels as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://example.com/app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());
    }
}
