/*
 * Media is a Parse-backed record for one photo or video post, with its columns read and written
 * through the KEY_ constants. The static factories build a new, unsaved post: they write resized
 * JPEG copies or video thumbnails to local files and attach them as ParseFiles. The instance
 * actions (like, unlike, comment, uncomment, tag changes and sync) run background saves, deletes
 * or queries of UserActivity rows. Their results go into one static MediaCache shared by all
 * instances, which the like, comment and tag getters read back. An instance busy flag lets one
 * action run at a time and silently drops calls made meanwhile. Each result is reported to a
 * weakly held Listener, which must be set with setListener before an action completes.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.optics.FileUtils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.HomeFeedViewHolder;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Media class for a photo or video.
 */
@ParseClassName("Media")
public class Media extends ParseObject {
    static final String TAG = "Media";

    /**
     * Prefix for every log tag in this class; it resolves to "Media".
     */
    public static final String CLASS_NAME = Media.class.getSimpleName();
    /**
     * Passed as the last argument of each Dlog call: this one on result logs, DEBUG_METHOD_CALLS
     * on method-entry logs.
     */
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /**
     * Column names of the Parse "Media" class. totalLikes and totalComments are only ever read
     * here, combined with local increments from the cache.
     */
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_FILE = "file";
    public static final String KEY_FROM_USER = "fromUser";
    public static final String KEY_HASHTAGS = "hashtags";
    public static final String KEY_HIGHRES = "highres";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LOCALITY = "locality";
    public static final String KEY_MEDIUM = "medium";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_TOTAL_COMMENTS = "totalComments";
    public static final String KEY_TOTAL_LIKES = "totalLikes";
    public static final String KEY_TO_USER = "toUser";
    public static final String KEY_TRACKS = "tracks";
    public static final String KEY_TYPE = "type";

    /**
     * Values stored under KEY_TYPE; the photo value is "image", not "photo".
     */
    public static final String TYPE_PHOTO = "image";
    public static final String TYPE_VIDEO = "video";

    /**
     * Results of getLikeStatus. UNKNOWN means the cache has no like entry yet for this media,
     * either before any sync or after invalidateCache.
     */
    public static final int LIKE_STATUS_UNKNOWN = -1;
    public static final int LIKE_STATUS_NO = 0;
    public static final int LIKE_STATUS_YES = 1;

    /**
     * Target pixel sizes (x is width, y is height) of the four photo renditions made by
     * newPhotoMedia. All are square, so the three scaled renditions come out exactly square
     * whatever the source aspect.
     */
    public static final Point PHOTO_SIZE_HIGHRES = new Point(1080, 1080);
    public static final Point PHOTO_SIZE_FILE = new Point(640, 640);
    public static final Point PHOTO_SIZE_MEDIUM = new Point(320, 320);
    public static final Point PHOTO_SIZE_THUMBNAIL = new Point(150, 150);

    /**
     * Default JPEG quality (0 to 100) for thumbnails and resized photos. The medium and thumbnail
     * renditions in newPhotoMedia pass 100 instead.
     */
    private static final int COMPRESSION_QUALITY = 60;

    /**
     * Codes passed to Listener.onActionCompleted to say which operation has finished.
     */
    public static final int ACTION_SYNC = 1;
    public static final int ACTION_LIKE = 2;
    public static final int ACTION_UNLIKE = 3;
    public static final int ACTION_COMMENT = 4;
    public static final int ACTION_UNCOMMENT = 5;

    /**
     * One static cache for the whole process. Every instance passes itself when reading or
     * writing, so like ids, counters and tags outlive any single Media object. The constructor
     * argument is 100.
     */
    private static final MediaCache mCache = new MediaCache(100);

    private Source source;
    /**
     * Set when a background request starts and cleared in its callback. While set, like, unlike,
     * sync, comment, uncomment and saveDeleteTags return without doing anything.
     */
    private boolean mIsBusy = false;
    private boolean mInEditingMode = false;
    /**
     * Weak, so a Media kept in a list does not hold its screen alive. Null until setListener is
     * called.
     */
    private WeakReference<Listener> mListener;
    /**
     * Local file details for a new video. Only newVideoMedia sets it.
     */
    private Source mSource = null;

    public Media() {
        super();
    }

    /**
     * Sets the type column at once, so even an unsaved media has a type.
     */
    public Media(String type) {
        super();
        setType(type);
    }

    public boolean isInEditingMode() {
        return mInEditingMode;
    }

    public void setInEditingMode(boolean mode) {
        mInEditingMode = mode;
    }

    /**
     * Drops this media's entries from the shared cache. like and unlike call it after a failed
     * request, and saveDeleteTags calls it before re-syncing.
     */
    public void invalidateCache() {
        Dlog.v(CLASS_NAME + ".invalidateCache()", "invalidateCache", DEBUG_METHOD_CALLS);
        mCache.clear(this);
    }

    /**
     * Maps the cached like activity id to a status. No entry gives UNKNOWN. An empty id, which
     * findActivities caches when no like row exists and unlike caches after a delete, gives NO.
     * Any other id gives YES.
     */
    public int getLikeStatus() {
        int status = LIKE_STATUS_UNKNOWN;
        String activityId = mCache.getLikeActivityId(this);
        if (activityId != null) {
            if (activityId.equals("")) {
                status = LIKE_STATUS_NO;
            } else {
                status = LIKE_STATUS_YES;
            }
        }
        return status;
    }

    /**
     * Adds the local counter to the server count. For example, a stored 10 plus an increment of 1
     * after like() gives 11, before the row is fetched again.
     */
    public int getTotalLikes() {
        return getInt(KEY_TOTAL_LIKES) + mCache.getLikeIncrement(this);
    }

    public List<UserActivity> getTags() {
        return mCache.getTagActivities(this);
    }

    /**
     * Read straight from the object, so it is null when the column was never set or fetched.
     */
    public List<String> getHashtags() {
        return getList(KEY_HASHTAGS);
    }

    /**
     * Saves a new like activity for this media. On success it caches the new id (status YES, and
     * unlike can delete that row) plus a +1 counter. On failure it clears the cache. Either way it
     * notifies ACTION_LIKE.
     */
    public void like() {
        Dlog.v(CLASS_NAME + ".like()", "like: " + this + ", busy = " + mIsBusy, DEBUG_METHOD_CALLS);
        if (!mIsBusy) {
            mIsBusy = true;
            final UserActivity userActivity = UserActivity.newLikeActivity(this);
            userActivity.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    mIsBusy = false;
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".userActivity.saveInBackground()",
                                "like::SaveCallback.done: OK", DEBUG_THIS);
                        mCache.putLikeActivityId(Media.this, userActivity.getObjectId());
                        mCache.putLikeIncrement(Media.this, 1);
                        notifyActionCompleted(ACTION_LIKE, e);
                    } else {
                        Dlog.e(CLASS_NAME + ".userActivity.saveInBackground()",
                                "like::SaveCallback.done: " + e.getMessage(), DEBUG_THIS);
                        invalidateCache();
                        notifyActionCompleted(ACTION_LIKE, e);
                    }
                }
            });
        }
    }

    /**
     * Needs the like activity id that sync or like cached. With no usable id it only logs a
     * warning: no request is made and the listener gets no callback.
     */
    public void unlike() {
        Dlog.v(CLASS_NAME + ".unlike()", "unlike: " + this + ", busy = " + mIsBusy, DEBUG_METHOD_CALLS);
        if (!mIsBusy) {
            final String activityId = mCache.getLikeActivityId(this);
            if ((activityId != null) && (activityId != "")) {
                final UserActivity userActivity =
                        UserActivity.createWithoutData(UserActivity.class, activityId);
                mIsBusy = true;
                userActivity.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        mIsBusy = false;
                        if (e == null) {
                            Dlog.v(CLASS_NAME + ".userActivity.deleteInBackground()",
                                    "unlike::DeleteCallback.done: OK", DEBUG_THIS);
                            // An empty id marks the media as known not to be liked, so
                            // getLikeStatus returns NO instead of UNKNOWN.
                            mCache.putLikeActivityId(Media.this, "");
                            mCache.putLikeIncrement(Media.this, -1);
                            // Success is reported through the overload that passes a null error.
                            notifyActionCompleted(ACTION_UNLIKE);
                        } else {
                            Dlog.v(CLASS_NAME + ".userActivity.deleteInBackground()",
                                    "unlike::DeleteCallback.done: " + e.getMessage(), DEBUG_THIS);
                            invalidateCache();
                            notifyActionCompleted(ACTION_UNLIKE, e);
                        }
                    }
                });
            } else {
                Dlog.w(CLASS_NAME + ".activity.deleteInBackground()",
                        "unlikeInBackground: no like activity", DEBUG_THIS);
            }
        }
    }

    /**
     * Starts the background activity query and, if the like status is already cached, also
     * notifies ACTION_SYNC at once from the cache. The listener can therefore hear ACTION_SYNC
     * twice: once immediately, then again when the query returns with the fresh cache or an error.
     */
    public void sync() {
        Dlog.v(CLASS_NAME + ".sync()", "sync: " + this + ", busy = " + mIsBusy, DEBUG_METHOD_CALLS);
        if (!mIsBusy) {
            mIsBusy = true;
            findActivities(new FindCallback<UserActivity>() {
                @Override
                public void done(List<UserActivity> list, ParseException e) {
                    mIsBusy = false;
                    notifyActionCompleted(ACTION_SYNC, e);
                }
            });
            if (getLikeStatus() != LIKE_STATUS_UNKNOWN) {
                notifyActionCompleted(ACTION_SYNC);
            }
        }
    }

    /**
     * Runs one OR query for the current user's like row on this media plus every tag row on it. It
     * splits the rows into the cache, then forwards the raw result to callback.
     */
    private void findActivities(final FindCallback<UserActivity> callback) {
        Dlog.v(CLASS_NAME + ".findActivities()", "findActivities: " + this, DEBUG_METHOD_CALLS);

        ParseQuery<UserActivity> likeQuery = ParseQuery.getQuery(UserActivity.class);
        likeQuery.whereEqualTo("media", this);
        likeQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        likeQuery.whereEqualTo("type", "like");

        ParseQuery<UserActivity> tagQuery = ParseQuery.getQuery(UserActivity.class);
        tagQuery.whereEqualTo("type", "tag");
        tagQuery.whereEqualTo("media", this);

        ParseQuery<UserActivity> activitiesQuery = ParseQuery.or(Arrays.asList(
                likeQuery, tagQuery));

        // Fetches the "person" pointer with each row, so the cached tag activities carry their
        // tagged users without further fetches.
        activitiesQuery.include("person");

        activitiesQuery.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> list, ParseException e) {
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".activitiesQuery.findInBackground()",
                            "findActivities::FindCallback.done: activities = " +
                            list.size(), DEBUG_THIS);

                    // split into the like activity and tag activities
                    String likeActivityId = "";
                    // Every row that is not "like" is kept as a tag row. If no like row comes
                    // back, the id stays empty and is cached as not liked.
                    List<UserActivity> tagActivities = new ArrayList<UserActivity>();
                    // If several like rows come back, the last one's id wins.
                    for (int i = 0; i < list.size(); i++) {
                        UserActivity userActivity = list.get(i);
                        if (userActivity.getType().equals("like")) {
                            likeActivityId = userActivity.getObjectId();
                        } else {
                            tagActivities.add(userActivity);
                        }
                    }
                    Dlog.v(CLASS_NAME + ".activitiesQuery.findInBackground()",
                            "findActivities::FindCallback.done: like = " + likeActivityId +
                                ", tags = " + tagActivities.size(), DEBUG_THIS);

                    // cache activities
                    mCache.putLikeActivityId(Media.this, likeActivityId);
                    // The cache is written before callback runs, so a listener notified from sync
                    // already sees the new like status and tags.
                    mCache.putTagActivities(Media.this, tagActivities);
                } else {
                    Dlog.e(CLASS_NAME + ".activitiesQuery.findInBackground()",
                            "findActivities::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
                }
                // Called on both success and failure. On failure the cache is left as it was.
                if (callback != null) callback.done(list, e);
            }
        });
    }

    /**
     * Both overloads read mListener directly, so setListener must have been called first. If the
     * listener has been collected, nothing is sent.
     */
    private void notifyActionCompleted(int action) {
        if (mListener.get() != null) {
            mListener.get().onActionCompleted(this, action, null /*error*/);
        }
    }

    private void notifyActionCompleted(int action, Exception error) {
        if (mListener.get() != null) {
            mListener.get().onActionCompleted(this, action, error);
        }
    }

    public void setType(String type) {
        put(KEY_TYPE, type);
    }

    public String getType() {
        return getString(KEY_TYPE);
    }

    public void setCaption(String caption) {
        put(KEY_CAPTION, caption);
    }

    public String getCaption() {
        return getString(KEY_CAPTION);
    }

    public void setFromUser(ParseUser fromUser) {
        put(KEY_FROM_USER, fromUser);
    }

    public ParseUser getFromUser() {
        return getParseUser(KEY_FROM_USER);
    }

    public void setHiRes(ParseFile hires) {
        put(KEY_HIGHRES, hires);
    }

    public ParseFile getHiRes() {
        return getParseFile(KEY_HIGHRES);
    }

    public void setFile(ParseFile file) {
        put(KEY_FILE, file);
    }

    public ParseFile getFile() {
        return getParseFile(KEY_FILE);
    }

    public void setMedium(ParseFile medium) {
        put(KEY_MEDIUM, medium);
    }

    public ParseFile getMedium() {
        return getParseFile(KEY_MEDIUM);
    }

    public void setThumbnail(ParseFile thumbnail) {
        put(KEY_THUMBNAIL, thumbnail);
    }

    public ParseFile getThumbnail() {
        return getParseFile(KEY_THUMBNAIL);
    }

    public int getTotalComments() {
        return getInt(KEY_TOTAL_COMMENTS) + mCache.getCommentIncrement(this);
    }

    /**
     * Only latitude and longitude are kept as a ParseGeoPoint; the other Location fields are
     * dropped.
     */
    public void setLocation(Location location) {
        put(KEY_LOCATION, new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
    }

    public void setLocality(String locality) {
        put(KEY_LOCALITY, locality);
    }

    public String getLocality() {
        return getString(KEY_LOCALITY);
    }

    /**
     * Compares object ids, so two different ParseUser instances of the same account still match.
     * Both the current user and fromUser must be present.
     */
    public boolean currentUserIsCreator() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser.getObjectId().equals(getFromUser().getObjectId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives only the error from report; it is null on success.
     */
    public interface ReportCallback {
        void done(Exception e);
    }
    /**
     * Delegates to CloudManager.invokeReport and discards the function's result object.
     */
    public void report(final ReportCallback callback) {
        CloudManager.invokeReport(this, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (callback != null) callback.done(e);
            }
        });
    }

    /*
     * Comment activities
     */

    public void comment(final String comment, final FunctionCallback<UserActivity> callback) {
        Dlog.v(CLASS_NAME + ".comment()", "comment: " + this + ", comment = " +
                comment + ", isBusy = " + mIsBusy, DEBUG_THIS);
        // Saves a new comment activity. On success it adds +1 to the cached comment counter. It
        // then calls callback, notifies ACTION_COMMENT and saves mentions, in that order.
        if (!mIsBusy) {
            mIsBusy = true;
            try {
                // Building the activity may throw JSONException, which is caught below with the
                // busy flag reset and nothing sent to callback or listener.
                final UserActivity userActivity = UserActivity.newCommentActivity(this, comment);
                userActivity.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mIsBusy = false;
                        if (e == null) {
                            Dlog.v(CLASS_NAME + ".comment()", "comment::SaveCallback.done: OK", DEBUG_THIS);
                            mCache.putCommentIncrement(Media.this, 1);
                        } else {
                            Dlog.e(CLASS_NAME + ".comment()", "comment::SaveCallback.done: " + e.getMessage(), DEBUG_THIS);
                        }
                        if (callback != null) callback.done(userActivity, e);
                        notifyActionCompleted(ACTION_COMMENT, e);
                        // Runs after both notifications and whatever e is, using the activity that
                        // was just saved or failed to save.
                        UserActivity.saveMentions(Media.this, comment, userActivity);
                    }
                });
            } catch (JSONException e) {
                mIsBusy = false;
                Dlog.e(CLASS_NAME + ".comment()", "Exception: " + e.getMessage(), DEBUG_THIS);
            } catch (Exception e) {
                Dlog.e(CLASS_NAME + ".comment()", "Exception: " + e.getMessage(), DEBUG_THIS);
            }
        }
    }

    /**
     * Deletes the given comment activity. Only on success does it subtract 1 from the cached
     * comment counter, so getTotalComments drops before a refetch. ACTION_UNCOMMENT is sent either
     * way.
     */
    public void uncomment(final UserActivity userActivity) {
        Dlog.v(CLASS_NAME + ".uncomment()", "uncomment: " + this + ", userActivity = " +
                userActivity + ", isBusy = " + mIsBusy, DEBUG_THIS);
        if (!mIsBusy) {
            mIsBusy = true;
            userActivity.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    mIsBusy = false;
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".uncomment()", "uncomment::DeleteCallback.done: OK", DEBUG_THIS);
                        mCache.putCommentIncrement(Media.this, -1);
                    } else {
                        Dlog.e(CLASS_NAME + ".uncomment()", "uncomment::DeleteCallback.done: " + e.getMessage(), DEBUG_THIS);
                    }
                    notifyActionCompleted(ACTION_UNCOMMENT, e);
                }
            });
        }
    }

    /**
     * Applies tag edits as deletes first, then saves. A failed delete skips the saves entirely.
     * Whatever the outcome, the busy flag is cleared, the cache is dropped and sync reloads the
     * tags. The only notice the listener gets is ACTION_SYNC from that sync; no tag-specific
     * action or error is reported.
     */
    public void saveDeleteTags(final List<UserActivity> saveList, final List<UserActivity> deleteList) {
        Dlog.v(CLASS_NAME + ".saveDeleteTags()", "saveDeleteTags: " + this + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);
        if (!mIsBusy) {
            mIsBusy = true;
            // first delete tags, then save tags....
            deleteTags(deleteList, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // ... then save the selected ones
                        saveTags(saveList, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The busy flag must be cleared before sync(), because sync
                                // returns without querying while it is set.
                                mIsBusy = false;
                                invalidateCache();
                                sync();
                            }
                        });
                    } else {
                        mIsBusy = false;
                        invalidateCache();
                        sync();
                    }
                }
            });
        }
    }

    /**
     * A null list counts as success, so callback receives a null error at once. callback itself
     * must not be null.
     */
    private void saveTags(List<UserActivity> save, final SaveCallback callback) {
        Dlog.v(CLASS_NAME + ".saveTags()", "saveTags: " + this + ", save = " +
                (save != null ? save.size() : "null"), DEBUG_THIS);
        if (save != null) {
            UserActivity.saveAllInBackground(save, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".saveTags()", "saveTags::SaveCallback.done: OK", DEBUG_THIS);
                    } else {
                        Dlog.e(CLASS_NAME + ".saveTags()", "saveTags::SaveCallback.done: " + e.getMessage(), DEBUG_THIS);
                    }
                    callback.done(e);
                }
            });
        } else {
            callback.done(null);
        }
    }

    /**
     * Same contract as saveTags: a null list calls back immediately with no error, and callback
     * must be non-null.
     */
    private void deleteTags(List<UserActivity> delete, final DeleteCallback callback) {
        Dlog.v(CLASS_NAME + ".deleteTags()", "deleteTags: " + this + ", delete = " +
                (delete != null ? delete.size() : "null"), DEBUG_THIS);
        if (delete != null) {
            UserActivity.deleteAllInBackground(delete, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".deleteTags()", "deleteTags::DeleteCallback.done: OK", DEBUG_THIS);
                    } else {
                        Dlog.e(CLASS_NAME + ".deleteTags()", "deleteTags::DeleteCallback.done: " + e.getMessage(), DEBUG_THIS);
                    }
                    callback.done(e);
                }
            });
        } else {
            callback.done(null);
        }
    }

    /**
     * Includes fromUser, so getFromUser on the result returns a fetched user rather than a bare
     * pointer. The callback gets the media and the error unchanged.
     */
    public static void getById(String objectId, final GetCallback<Media> callback) {
        Dlog.v(CLASS_NAME + ".getById()", "getById: " + objectId, DEBUG_METHOD_CALLS);
        ParseQuery<Media> query = ParseQuery.getQuery(Media.class);
        query.include(KEY_FROM_USER);
        query.getInBackground(objectId, new GetCallback<Media>() {
            @Override
            public void done(Media media, ParseException e) {
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".getById()", "getById::GetCallback.done: OK", DEBUG_THIS);
                } else {
                    Dlog.e(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + e.getMessage(), DEBUG_THIS);
                }
                if (callback != null) callback.done(media, e);
            }
        });
    }

    /**
     * Replaces any earlier listener. Only a weak reference is kept, so the caller must hold the
     * listener itself for notifications to arrive.
     */
    public void setListener(Listener listener) {
        mListener = new WeakReference<Listener>(listener);
    }

    public Listener getListener() {
        return mListener == null ? null : mListener.get();
    }

    /**
     * Shows only the object id, which is null before the first save.
     */
    @Override
    public String toString() {
        return "Media(" + getObjectId() + ")";
    }

    /**
     * Decodes the photo once at about the high-res target, writes four JPEG renditions and
     * attaches them as ParseFiles along with the user and the optional fields. Nothing is saved to
     * the server here. File names depend only on the size and the user id, so each call overwrites
     * the previous call's files for the same user.
     */
    public static Media newPhotoMedia(Context context, String caption, String photo,
                            Location location, String locality) throws IOException {
        Dlog.v(CLASS_NAME + ".newPhotoMedia()", "newPhotoMedia: " + photo, DEBUG_THIS);
        ParseUser user = ParseUser.getCurrentUser();
        // With no logged-in user the names use "unknown" and fromUser is set to null.
        String userId = (user != null ? user.getObjectId() : "unknown");

        Media media = new Media(Media.TYPE_PHOTO);

        // Creating file for high-res photo
        Bitmap bmp = FileUtils.decodeSampledBitmapFromFile(photo,
                PHOTO_SIZE_HIGHRES.x, PHOTO_SIZE_HIGHRES.y);

        // The high-res copy is written from the decoded bitmap without scaling, so its size is
        // whatever the sampled decode produced, not necessarily 1080x1080.
        File hiresFile = createResizedPhotoFile(context, bmp,
                "photo-android-xl-" + userId + ".jpg", PHOTO_SIZE_HIGHRES.x, PHOTO_SIZE_HIGHRES.y);
        ParseFile hiresParseFile = new ParseFile(hiresFile);

        // Creating file for large-res photo
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, PHOTO_SIZE_FILE.x, PHOTO_SIZE_FILE.y, false);
        // Each smaller rendition is scaled from the same decoded bitmap, not from the previous
        // one, and the false argument turns off filtering.
        File file = createResizedPhotoFile(context, scaledBmp,
                "photo-android-l-" + userId + ".jpg", PHOTO_SIZE_FILE.x, PHOTO_SIZE_FILE.y);
        ParseFile parseFile = new ParseFile(file);

        // Creating file for medium-res photo
        scaledBmp = Bitmap.createScaledBitmap(bmp, PHOTO_SIZE_MEDIUM.x, PHOTO_SIZE_MEDIUM.y, false);
        // The two small renditions use quality 100 instead of the default, which limits visible
        // artifacts at small sizes.
        File mediumFile = createResizedPhotoFile(context, scaledBmp,
                "photo-android-m-" + userId + ".jpg", PHOTO_SIZE_MEDIUM.x, PHOTO_SIZE_MEDIUM.y, 100);
        ParseFile mediumParseFile = new ParseFile(mediumFile);

        // Creating file for thumbnail photo
        scaledBmp = Bitmap.createScaledBitmap(bmp, PHOTO_SIZE_THUMBNAIL.x, PHOTO_SIZE_THUMBNAIL.y, false);
        File thumbnailFile = createResizedPhotoFile(context, scaledBmp,
                "photo-android-t-" + userId + ".jpg", PHOTO_SIZE_THUMBNAIL.x, PHOTO_SIZE_THUMBNAIL.y, 100);
        ParseFile thumbnailParseFile = new ParseFile(thumbnailFile);

        // set media properties
        media.setFromUser(user);
        media.setHiRes(hiresParseFile);
        media.setFile(parseFile);
        media.setMedium(mediumParseFile);
        media.setThumbnail(thumbnailParseFile);
        // Optional fields are put only when given, so absent values leave the columns unset rather
        // than null.
        if (caption != null) media.setCaption(caption);
        if (location != null) media.setLocation(location);
        if (locality != null) media.setLocality(locality);

        return media;
    }

    /**
     * Builds an unsaved video post. It returns null when no user is logged in. The cropped path,
     * when there is one, feeds the Source and both thumbnails, while the uploaded file always
     * comes from the origin path.
     */
    public static Media newVideoMedia(Context context, String caption, MediaItem video,
                            Location location, String locality) throws IOException {
        Media media = new Media(Media.TYPE_VIDEO);

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) return null;
        media.setFromUser(user);

        String videoPath = null;
        if(video.getPathCropped(context) != null) {
            videoPath = video.getPathCropped(context);
        } else {
            videoPath = video.getPathOrigin(context);
        }
        media.setSource(new Source(videoPath));

        Dlog.v(CLASS_NAME + ".newVideoMedia()", "newVideoMedia: " + videoPath, DEBUG_THIS);
        // FULL_SCREEN_KIND becomes the medium image and MINI_KIND the thumbnail. If a thumbnail
        // cannot be made, that field is left unset rather than failing.
        File mediumFile = getVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        if (mediumFile != null) {
            ParseFile mediumParseFile = new ParseFile(mediumFile);
            media.setMedium(mediumParseFile);
        }

        File thumbnailFile = getVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumbnailFile != null) {
            ParseFile thumbnailParseFile = new ParseFile(thumbnailFile);
            media.setThumbnail(thumbnailParseFile);
        }

        Dlog.v(CLASS_NAME + ".newVideoMedia()", "newVideoMedia File path: " + video.getPathOrigin(context), DEBUG_THIS);
        media.setFile(new ParseFile(new File(video.getPathOrigin(context))));

        if (caption != null) media.setCaption(caption);
        if (location != null) media.setLocation(location);
        if (locality != null) media.setLocality(locality);

        return media;
    }

    /**
     * Gives "video-android-<username>.mp4", using "unknown" when there is no user or the username
     * is empty.
     */
    private static String getVideoMediaName() {
        ParseUser user = ParseUser.getCurrentUser();
        String username = "unknown";
        if (user != null && ! TextUtils.isEmpty(user.getUsername())) {
            username = user.getUsername();
        }
        return "video-android-" + username + ".mp4";
    }

    private static File getVideoThumbnail(String videoPath, int type) throws IOException {
        // createVideoThumbnail returns null when no frame can be taken. In that case no file is
        // written and the method returns null.
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, type);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        File vidFile = new File(videoPath);
        // The thumbnail goes next to the video, named after it and the kind. For example,
        // /dir/clip.mp4 gives /dir/clip.mp4-1.jpg, so the two kinds never share a file.
        File imageFile = new File(vidFile.getParent(), vidFile.getName() + "-" + type + ".jpg");
        if (bitmap != null) {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // Compressed into an in-memory buffer first, then written to the file in one call. The
            // bitmap is recycled because this method created it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, bytes);
            fos.write(bytes.toByteArray());
            fos.flush();
            fos.close();
            bitmap.recycle();
        } else {
            imageFile = null;
        }

        return imageFile;
    }

    /**
     * Decodes from a path, with targetW and targetH only steering the sampled decode, then writes
     * the JPEG into the app's external files folder named after the app with spaces changed to
     * underscores ("My App" becomes "My_App"). This overload recycles the bitmap, since it made
     * it.
     */
    public static File createResizedPhotoFile(Context context, String path, String fileName,
                                              int targetW, int targetH) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: path = " +
                path + ", size = " + targetW + "x" + targetH, DEBUG_THIS);
        Bitmap bmp = FileUtils.decodeSampledBitmapFromFile(path, targetW, targetH);
        File file = new File(context.getExternalFilesDir(
                context.getString(R.string.app_name).replace(" ", "_")), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);
        fos.flush();
        fos.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " +
                bmp.getWidth() + "x" + bmp.getHeight(), DEBUG_THIS);
        bmp.recycle();
        return file;
    }

    /**
     * Writes the given bitmap as it is; targetW and targetH appear only in the log. The caller
     * still owns the bitmap, so it is not recycled.
     */
    public static File createResizedPhotoFile(Context context, Bitmap bmp, String fileName,
            int targetW, int targetH) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: bitmap source, size = " +
                targetW + "x" + targetH, DEBUG_THIS);
        File file = new File(context.getExternalFilesDir(context.getString(R.string.app_name)
                .replace(" ","_")), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);
        fos.flush();
        fos.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " +
                bmp.getWidth() + "x" + bmp.getHeight(), DEBUG_THIS);
        return file;
    }

    /**
     * Same as the previous overload but with the JPEG quality chosen by the caller (0 to 100).
     */
    public static File createResizedPhotoFile(Context context, Bitmap bmp, String fileName,
                                              int targetW, int targetH, int quality) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: bitmap source, size = " +
                targetW + "x" + targetH, DEBUG_THIS);
        File file = new File(context.getExternalFilesDir(context.getString(R.string.app_name)
                .replace(" ","_")), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        fos.flush();
        fos.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " +
                bmp.getWidth() + "x" + bmp.getHeight(), DEBUG_THIS);
        return file;
    }

    /**
     * Overwrites the source file in place with a JPEG scaled to exactly targetW by targetH, so the
     * aspect ratio is not kept; for example, 640 by 640 makes any photo square.
     */
    public static File resizePhotoFile(String path, int targetW, int targetH) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: path = " +
                path + ", size = " + targetW + "x" + targetH, DEBUG_THIS);
        Bitmap bmp = FileUtils.decodeSampledBitmapFromFile(path, targetW, targetH);
        bmp = Bitmap.createScaledBitmap(bmp, targetW, targetH, false);
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);
        fos.flush();
        fos.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " +
                bmp.getWidth() + "x" + bmp.getHeight(), DEBUG_THIS);
        return file;
    }

    /**
     * Receives the media, one of the ACTION_ codes, and null on success or the failure.
     */
    public interface Listener {
        void onActionCompleted(Media media, int action, Exception error);
    }

    /**
     * Same report as Listener, with the feed view holder the media belongs to.
     */
    public interface ViewHolderListener {
        void onActionCompleted(HomeFeedViewHolder viewHolder, Media media, int action, Exception error);
    }

    /**
     * Immutable local details for a media file. The one-argument constructor, used by
     * newVideoMedia, sets rotation to 0 and selfie to false.
     */
    public static class Source {
        public final String path;
        public final int rotation;
        public final boolean selfie;

        public Source(String path) {
            this.path = path;
            this.rotation = 0;
            this.selfie = false;
        }

        public Source(String path, int rotation, boolean selfie) {
            this.path = path;
            this.rotation = rotation;
            this.selfie = selfie;
        }

        public String getPath() {
            return path;
        }

        public int getRotation() {
            return rotation;
        }

        public boolean isSelfie() {
            return selfie;
        }
    }

    /**
     * Kept only in this Java object and never put into a Parse column, so it is not saved and is
     * null on any media fetched from the server.
     */
    public void setSource(Source source) {
        this.mSource = source;
    }

    public Source getSource() {
        return mSource;
    }
}
