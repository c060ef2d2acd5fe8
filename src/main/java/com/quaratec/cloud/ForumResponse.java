/*
 * Parse subclass for the "Response" class, covering replies, thread votes and ratings. Its getters
 * fetch this object and the related users synchronously, which needs network access. Rating and
 * deleting go through the "rate" and "delete" cloud functions, which report through the caller's
 * FunctionCallback. isCurrentUserCreator builds on getCreator, so it carries the same blocking
 * fetches.
 */
package com.quaratec.cloud;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@ParseClassName("Response")
public class ForumResponse extends ParseObject {
    public static final boolean DEBUG_CLASS        = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /**
     * Simple class name, used as the prefix of the log tags below.
     */
    public static final String CLASS_NAME = ForumResponse.class.getSimpleName();

    /**
     * The keys for query arguments, class names and getters and setters
     * And the possible values those keys can take
     */
    // Column Names
    public static final String KEY_TEXT                  = "text";
    public static final String KEY_QUOTED_TEXT           = "quotedText";
    public static final String KEY_RESPONSE              = "response";
    public static final String KEY_FLAG                  = "flag";
    public static final String KEY_CREATOR               = "creator";
    public static final String KEY_STATE                 = "state";
    public static final String KEY_THREAD                = "thread";
    public static final String KEY_POST                  = "post";
    public static final String KEY_PARENT_RESPONSE       = "parentResponse";
    public static final String KEY_PARENT_RESPONSE_CREATOR = "parentResponseCreator";
    public static final String KEY_THREAD_CREATOR          = "threadCreator";
    public static final String KEY_TYPE                    = "type";
    public static final String KEY_THUMBS_UPS              = "thumbsUps";
    public static final String KEY_TOTAL_THUMBS_UP         = "totalThumbsUps";
    public static final String KEY_THUMBS_DOWNS            = "thumbsDowns";
    public static final String KEY_ATTACHMENTS             = "attachments";
    public static final String KEY_VIDEO_THUMBNAIL         = "videoThumbnailFile";

    // State values
    public static final String STATE_APPROVED = "approved";
    public static final String STATE_DELETED  = "deleted";
    public static final String STATE_SUBMITTED= "submitted";
    public static final String STATE_UPVOTE   = "upVote"; // type = 'threadVote'

    // Type Values
    public static final String TYPE_THREAD_VOTE = "threadVote";
    public static final String TYPE_RATING      = "rating"; // state = 'like', kept by the "rate" cloud function

    // Cloud code rating arguments
    public static final String KEY_CLOUD_CODE_RATE_RESPONSE = "rate";
    public static final String KEY_CLOUD_CODE_RATING_LIKE   = "like";
    public static final String KEY_CLOUD_CODE_RATING_DISLIKE= "dislike";
    public static final String KEY_CLOUD_CODE_RATING_NONE   = "none";

    public ForumResponse() { }

    /**
     * Calls fetchIfNeeded on this response and then on its creator, so it can block on the
     * network. On a ParseException it logs and returns null, so null means either no creator or a
     * failed fetch.
     */
    @Nullable
    public ParseUser getCreator() {
        ParseUser user = null;
        try {
            fetchIfNeeded();
            if (getParseUser(KEY_CREATOR) != null) {
                user = getParseUser(KEY_CREATOR).fetchIfNeeded();
            }

        } catch (ParseException exception) {
                Dlog.e(CLASS_NAME + ".getCreator()", "Exception: " + exception.getMessage(), DEBUG_CLASS);
        }
        return user;
    }

    /**
     * Same pattern as getCreator, but reads the parentResponseCreator column, which is the author
     * of the quoted response. A NullPointerException during the fetch is also caught and turned
     * into a null result.
     */
    @Nullable
    public ParseUser getQuotedUser() {
        ParseUser user = null;
        try {
            fetchIfNeeded();
            ParseUser quotedUser = getParseUser(KEY_PARENT_RESPONSE_CREATOR);
            if (quotedUser != null) {
                user = quotedUser.fetchIfNeeded();
            }

        } catch (NullPointerException npe) {
                Dlog.e(CLASS_NAME + ".getQuotedUser()", "Exception: " + npe.getMessage(), DEBUG_CLASS);
        } catch (ParseException exception) {
                Dlog.e(CLASS_NAME + ".getQuotedUser()", "Exception: " + exception.getMessage(), DEBUG_CLASS);
        }

        return user;
    }

    /**
     * Replaces any existing attachments with a one-element list. The object is not saved here.
     */
    public void setFile(ParseFile file) {
        ArrayList<ParseFile> files = new ArrayList<>();
        files.add(file);
        put(KEY_ATTACHMENTS, files);
    }

    /**
     * Stores the caller's list as the attachments value; nothing is saved here.
     */
    public void setFiles(ArrayList<ParseFile> files) {
        put(KEY_ATTACHMENTS, files);
    }
    public void setThumbnail(ParseFile thumbnail) {
        put(KEY_VIDEO_THUMBNAIL, thumbnail);
    }


    /**
     * Mark the auth user's rating of this response as the given state
     *
     * @param ratingToChange One of {@link #KEY_CLOUD_CODE_RATING_LIKE}, {@link #KEY_CLOUD_CODE_RATING_DISLIKE}
     *                       or {@link #KEY_CLOUD_CODE_RATING_NONE}
     * @param resultCallback called when the cloud function returns
     */
    public void rateComment(String ratingToChange, FunctionCallback<Object> resultCallback) {
        // The cloud function receives the object id, the fixed type "Response" and the rating
        // string. The name "rate" is the same string as KEY_CLOUD_CODE_RATE_RESPONSE.
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", getObjectId());
        params.put("type", "Response");
        params.put("rating", ratingToChange);
        ParseCloud.callFunctionInBackground("rate", params, resultCallback);
    }


    /**
     * Mark the current response as deleted
     * @param resultCallback called when the cloud function returns
     */
    public void deleteThisResponse(FunctionCallback<Object> resultCallback) {
        // The state is set to deleted on this local object only, without a save. The server-side
        // change comes from the "delete" cloud function, which receives the id and the type.
        put(KEY_STATE, STATE_DELETED);
        Map<String, Object> params = new HashMap<>();

        params.put("id", getObjectId());
        params.put("type","Response");
        ParseCloud.callFunctionInBackground("delete", params, resultCallback);
    }


    /**
     * Calls getCreator up to three times, and each call may run fetchIfNeeded. The result is false
     * when the creator or its object id is null; otherwise object ids are compared with
     * TextUtils.equals.
     */
    public boolean isCurrentUserCreator() {
        final boolean isCurrentUserCreator = getCreator() != null &&
                getCreator().getObjectId() != null &&
                TextUtils.equals(getCreator().getObjectId(),
                        User.getCurrentUser().getObjectId());

        return isCurrentUserCreator;
    }

}
