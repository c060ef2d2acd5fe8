package com.quaratec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.EditPostTextActivity;
import com.quaratec.activities.EmailSignUpActivity;
import com.quaratec.activities.LandingActivity;
import com.quaratec.activities.ProfileActivity;
import com.quaratec.activities.SignInActivity;
import com.quaratec.activities.TagPeopleActivity;
import com.quaratec.activities.ViewMediaGridActivity;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.navigation.Navigator;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseConfig;
import com.parse.ParseUser;
import com.squareup.otto.Bus;

/**
 * The app: sets up Parse and the social logins at start, and opens the screens that several
 * others lead to.
 */
public class CoPhotoApplication extends Application {

    public static final String EXTRA_SHARED_STATE_KEY = "sharedStateKey";
    public static final int REQUEST_COMMENTS = CommentActivity.RESULT_CODE_COMMENT_CREATED;

    /** Set by CloudManager.initialize on runtimes before ART; Glide then skips its memory cache. */
    public static boolean PRE_ART_RUNTIME = false;

    private static final Bus SOCIAL_MEDIA_BUS = new Bus();

    @Override
    public void onCreate() {
        super.onCreate();
        CloudManager.initialize(this, Configuration.getParseApplicationID(), Configuration.getParseClientKey(),
                Configuration.isDebug());
        CloudManager.initializeSocial(this, Configuration.getTwitterKey(), Configuration.getTwitterSecret());
        // Fetches the remote switches that ParseSwitches reads.
        ParseConfig.getInBackground();
    }

    public static Bus getSocialMediaBus() {
        return SOCIAL_MEDIA_BUS;
    }

    public static void gotoHome(Activity activity, boolean makeNewTask) {
        new Navigator().navigateToHome(activity, makeNewTask);
    }

    public static void startEmailSignUpActivity(Activity activity) {
        activity.startActivity(new Intent(activity, EmailSignUpActivity.class));
    }

    public static void startSignInActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SignInActivity.class));
    }

    /**
     * @param newTask true when context is not an activity, so the screen needs a task of its own.
     */
    public static void startViewProfileActivity(Context context, ParseUser user, boolean newTask) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_SHARED_STATE_KEY, SharedState.put(user));
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startViewHashtagActivity(Context context, String hashtag) {
        Intent intent = new Intent(context, ViewMediaGridActivity.class);
        intent.putExtra(ViewMediaGridActivity.PARAM_TYPE, ViewMediaGridActivity.TYPE_HASHTAG);
        intent.putExtra(ViewMediaGridActivity.PARAM_HASHTAG, hashtag);
        context.startActivity(intent);
    }

    /**
     * @param commentObjectId the comment to scroll to, or null
     * @param positionInList  the post's position in the caller's list, or -1
     */
    public static void gotoMediaComments(Activity activity, Media media, String commentObjectId, int positionInList) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra(EXTRA_SHARED_STATE_KEY, SharedState.put(media));
        intent.putExtra(CommentActivity.SHOW_COMMENT_ID, commentObjectId);
        intent.putExtra(CommentActivity.EXTRA_POSITION_IN_LIST, positionInList);
        activity.startActivityForResult(intent, REQUEST_COMMENTS);
    }

    public static void gotoTagPeople(Activity activity, Media media) {
        Intent intent = new Intent(activity, TagPeopleActivity.class);
        intent.putExtra(EXTRA_SHARED_STATE_KEY, SharedState.put(media));
        activity.startActivity(intent);
    }

    /** Edits the thread's text when thread is not null, else the post's caption. */
    public static void goToEditPostTextActivity(Activity activity, ForumThread thread, Media media, int requestCode) {
        Intent intent = new Intent(activity, EditPostTextActivity.class);
        intent.putExtra(EXTRA_SHARED_STATE_KEY, SharedState.put(thread != null ? thread : media));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startViewTermsOfService(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.terms_of_service_url))));
    }

    public static void startViewPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }

    /** Unlinks this device, logs out and returns to the landing screen as the only one left. */
    public static void logout(Activity activity) {
        Utils.setSuggestedUsersDialogShown(activity, false);
        User user = (User) User.getCurrentUser();
        if (user != null) {
            user.unregisterInstall();
        }
        User.logOutInBackground();
        Intent intent = new Intent(activity, LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
