/*
 * Wraps the Parse backend and the image loaders behind static methods. initialize registers the
 * Parse subclasses, configures the Parse client and builds the shared Picasso loader, and
 * initializeSocial wires Facebook, Twitter and Fabric. uploadPost chains a background file upload,
 * with a progress notification, into a Media save, then a batch save of the UserActivity rows, and
 * ends with a local ACTION_UPLOAD_DONE broadcast. Cloud functions run either through invoke or
 * through direct ParseCloud.callFunctionInBackground calls, and each passes the result and
 * exception on to the caller's callback. mPicasso stays null until initialize has run.
 */
package com.quaratec.cloud;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.VersionUtils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.facebook.FacebookSdk;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no instance state; its only mutable state is the static Picasso instance and its cache,
 * both replaced on every initialize call.
 */
public class CloudManager {

    // CONSTANTS
    public static final String CLASS_NAME = CloudManager.class.getSimpleName();


    // DEBUGGING
    public static final boolean DEBUG_CLASS = true;
    /**
     * Depends on DEBUG_CLASS, so setting DEBUG_CLASS to false also turns off every method-call log
     * that is guarded by this flag.
     */
    public static final boolean DEBUG_METHOD_CALLS = true && DEBUG_CLASS;


    // CLOUD CODE CONSTANTS
    public static final String KEY_CLOUD_FUNCTION_FAVORITE_THREAD = "favoriteThread";
    /**
     * The KEY_CLOUD_FUNCTION_* values are cloud function names, while the KEY_CLOUD_CODE_* values
     * are parameter keys or values put into the maps sent to those functions.
     */
    public static final String KEY_CLOUD_FUNCTION_RATE = "rate";
    public static final String KEY_CLOUD_FUNCTION_DELETE = "delete";
    public static final String KEY_CLOUD_CODE_ID = "id";
    public static final String KEY_CLOUD_CODE_TYPE = "type";
    public static final String KEY_CLOUD_CODE_CREATE = "create";
    public static final String KEY_CLOUD_CODE_DELETE = "delete";
    public static final String KEY_CLOUD_CODE_RATING = "rating";
    /**
     * TYPE_RESPONSE and TYPE_THREAD are sent as the "type" value by the invokeReport overloads for
     * ForumResponse and ForumThread.
     */
    public static final String KEY_CLOUD_CODE_TYPE_RESPONSE = "Response";
    public static final String KEY_CLOUD_CODE_THREAD_OBJECT_ID = "thread";
    public static final String KEY_CLOUD_CODE_THREAD_CREATOR_OBJECT_ID = "threadCreator";
    public static final String KEY_CLOUD_CODE_TYPE_THREAD = "Thread";


    // NOTIFICATION CONSTANTS
    private static final long NOTIFICATION_AUTO_CANCEL_TIME = 5 * 1000;   // stop showing notification after 5 seconds & remove from drawer


    // REQUEST CODE GENERATION
    private static final AtomicInteger ATOMIC_ID = new AtomicInteger(0);


    // CONSTANTS
    public static final String ACTION_UPLOAD_DONE = "ACTION_UPLOAD_DONE";

    /**
     * These values are passed unchanged as the "reportType" parameter by invokeReport(ParseObject,
     * int, FunctionCallback).
     */
    public static final int REPORT_TYPE_NOT_INTERESTED = 0;
    public static final int REPORT_TYPE_SPAM = 1;
    public static final int REPORT_TYPE_VULGAR_INAPPROPRIATE = 2;


    // HELPERS
    private static Picasso mPicasso;
    /**
     * The same cache object is handed to the Picasso builder as its memory cache, so both fields
     * are replaced together in initialize.
     */
    private static LruCache mLruCache;
    /**
     * The limit is in bytes: 10 * 1024 * 1024 = 10,485,760, which is 10 MiB of decoded images kept
     * in memory.
     */
    private static final int MAX_CACHE_SIZE = 10*1024*1024;
    /**
     * Scale of the upload progress bar. After file i (counting from zero) is saved, the bar shows
     * (i + 1) * 100 / files.size() with integer division, so three files give 33, 66 and 100.
     */
    private static final int MAX_PROGRESS = 100;


    /**
     * Subclasses are registered before Parse.initialize, because the Parse SDK requires that
     * order. Call this once at startup, before any Parse object is used and before getImageLoader,
     * which returns null until this has run.
     */
    public static void initialize(Context context, String appId, String clientKey, boolean debugMode) {
        if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".initialize()", "initialize: debug = " + debugMode, DEBUG_METHOD_CALLS);

        // SET UP REGISTERED PARSE CLASSES
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(Media.class);
        ParseObject.registerSubclass(UserActivity.class);
        ParseObject.registerSubclass(Forum.class);
        ParseObject.registerSubclass(ForumThread.class);
        ParseObject.registerSubclass(ForumResponse.class);

        // ENABLE DEBUG MODE
        if(debugMode) {
            Parse.setLogLevel(Log.VERBOSE);
        } else {
            // Integer.MAX_VALUE is above every android.util.Log level, so the Parse SDK emits no
            // log messages in non-debug mode.
            Parse.setLogLevel(Integer.MAX_VALUE);   // turn off logging
        }

        // SETUP PARSE
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(appId)    // app id
                .clientKey(clientKey) //client id
                .server(context.getString(R.string.parse_server_url))   // setting: the Parse server
                .build()
        );

        // SETUP IMAGE CACHING & LOADING
        mLruCache = new LruCache(MAX_CACHE_SIZE);   // picasso cache
        // Downloads go through OkHttp rather than Picasso's built-in downloader, and decoded
        // images are held in mLruCache up to MAX_CACHE_SIZE bytes.
        mPicasso = new Picasso.Builder(context)
                .loggingEnabled(false)
                .downloader(new OkHttpDownloader(context))  // use OkHttp to load images, not built-in
                .memoryCache(mLruCache)
                .build();

        // CHECK IF PRE-ART RUNTIME
        if(VersionUtils.lessThanApi21()) {
            // The flag is only ever set to true here, never reset. setCircularImageWithGlide reads
            // it to skip Glide's memory cache on these runtimes.
            CoPhotoApplication.PRE_ART_RUNTIME = true;
        }

    }

    /**
     * The same Twitter key and secret feed both ParseTwitterUtils, for Parse logins, and the
     * Fabric Twitter kit. Facebook is initialized before ParseFacebookUtils, which relies on it.
     */
    public static void initializeSocial(Context context, String TWITTER_KEY, String TWITTER_SECRET) {
        Dlog.d(CLASS_NAME + ".initializeSocial()", "CALLED", DEBUG_CLASS);

        // SET UP FACEBOOK
        FacebookSdk.sdkInitialize(context);
        ParseFacebookUtils.initialize(context);

        // SET UP TWITTER
        ParseTwitterUtils.initialize(TWITTER_KEY, TWITTER_SECRET);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Crashlytics is added to Fabric in every build except debug builds that have not set
        // FORCE_CRASHLYTICS_IN_DEBUG_MODE.
        if(BuildConfig.DEBUG_MODE && !BuildConfig.FORCE_CRASHLYTICS_IN_DEBUG_MODE) {
            Fabric.with(context, new Twitter(authConfig));
        } else {
            Fabric.with(context, new Twitter(authConfig), new Crashlytics());
        }

    }

    /**
     * media and activities must be non-null, because both are read for the log line before any
     * work starts. Each step of the chain runs only when the step before it reported no exception:
     * files, then media, then activities. A failure at any step is only logged and stops the
     * chain, so the broadcast never fires.
     */
    public static void uploadPost(final Context context, final Media media, final List<UserActivity> activities,
                                  final String caption) {
        if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost: type = " + media.getType() + ", " +
                "activities = " + activities.size(), DEBUG_METHOD_CALLS);

        CloudManager.upload(context, media, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost::SaveCallback.done(files): exception = "
                        + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);
                // The files are saved first so that the Media row, when saved, refers to
                // ParseFiles that already exist on the server.
                if(e == null) {
                    media.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost::SaveCallback.done(media): exception = "
                                    + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);
                            if(e == null) {
                                UserActivity.saveAllInBackground(activities, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost::SaveCallback.done(activities): exception = "
                                                + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);
                                        if(e == null) {
                                            // BROADCAST IF NO ERROR
                                            CloudManager.broadcast(context, new Intent(ACTION_UPLOAD_DONE));
                                        }
                                    }
                                });
                                // Mentions are saved as soon as the media save succeeds. They run
                                // alongside the activity batch and do not wait for its result.
                                if(!TextUtils.isEmpty(caption)) {
                                    UserActivity.saveMentions(media, caption, null);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the media's files one by one with blocking ParseFile.save calls on a new thread, and
     * reports progress in a notification whose id comes from ATOMIC_ID, so uploads that run at the
     * same time get separate notifications. The callback runs on that worker thread, not on the
     * caller's thread. The caller's thread must have a Looper, because new Handler() needs one.
     */
    public static void upload(final Context context, final Media media, final SaveCallback callback) {
        if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".upload()", "upload", DEBUG_METHOD_CALLS);

        // getAndIncrement hands out 0, 1, 2 and so on across all calls, which keeps notification
        // ids distinct within the process.
        final int id = ATOMIC_ID.getAndIncrement();
        final NotificationManager notifyManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Bound to the calling thread's Looper. The delayed notification cancels are posted here,
        // not on the worker thread, which ends right after run returns.
        final Handler notificationCanceller = new Handler();
        new Thread(new Runnable() {
            private int mID;
            private Media mMedia;
            private File mCacheDirectory;
            private NotificationCompat.Builder mBuilder;
            private NotificationManager mNotifyManager;
            SaveCallback mSaveCallback;

            // Copies the arguments into fields and returns this, so the anonymous Runnable can be
            // built, filled and passed to new Thread(...) in one expression.
            public Runnable set(Media media, int notificationID, File cacheDirectory, NotificationCompat.Builder builder, NotificationManager notifyManager,
                                SaveCallback callback) {
                mID = notificationID;
                mBuilder = builder;
                mNotifyManager = notifyManager;
                mSaveCallback = callback;
                mMedia = media;
                mCacheDirectory = cacheDirectory;

                return (this);
            }

            @Override
            public void run() {
                if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: notificationID = " + mID, DEBUG_METHOD_CALLS);

                try {
                    // Assigns the captured media parameter, which is the same object that set
                    // already stored.
                    mMedia = media; //this is the media object

                    // SET PROGRESS TABS
                    String title = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.notification_post_label);
                    // CREATE NEW PROGRESS BAR
                    mBuilder.setContentTitle(title).setContentText(
                            "Compressing").setSmallIcon(R.drawable.ic_notification);
                    // setProgress(0, 0, true) shows an indeterminate bar during the "Compressing"
                    // phase, before any file count is known.
                    mBuilder.setProgress(0, 0, true);
                    mBuilder.setColor(context.getResources().getColor(R.color.primary));
                    mNotifyManager.notify(mID, mBuilder.build());

                    // UPLOAD TO PARSE.COM
                    List<ParseFile> files = new ArrayList<>();
                    // Videos upload three files (file, medium, thumbnail). Photos also put the
                    // hi-res file first, for four. A media whose getType() returns null throws
                    // here and lands in the Exception catch.
                    if(mMedia.getType().equals("video")) {
                        Dlog.d(CLASS_NAME + " .upload()", "upload Media type video", DEBUG_CLASS);
                        files.add(mMedia.getFile());
                        files.add(mMedia.getMedium());
                        files.add(mMedia.getThumbnail());
                    } else {
                        Dlog.d(CLASS_NAME + " .upload()", "upload Media type photo", DEBUG_CLASS);
                        files.add(mMedia.getHiRes());
                        files.add(mMedia.getFile());
                        files.add(mMedia.getMedium());
                        files.add(mMedia.getThumbnail());
                    }

                    mBuilder.setContentTitle(title).setContentText("Uploading")
                            .setSmallIcon(R.drawable.ic_notification);
                    mBuilder.setProgress(MAX_PROGRESS, 0, false);
                    mBuilder.setColor(ContextCompat.getColor(context, R.color.primary));
                    mNotifyManager.notify(mID, mBuilder.build());

                    // SAVE EACH FILE AND UPDATE PROGRESS
                    for (int i = 0; i < files.size(); i++) {
                        // Null entries are skipped but still count in files.size(). For a photo
                        // with no hi-res file, files is [null, f, m, t], so the bar goes 0, 50,
                        // 75, 100.
                        if (files.get(i) != null) {
                            // getData is called only when the bytes are already in memory, so this
                            // log line never triggers a fetch.
                            if(files.get(i).isDataAvailable()) {
                                Dlog.v(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: file = " + i + ", size = " + files.get(i).getData().length, DEBUG_CLASS);
                            }
                            // Blocks until the file is stored. A ParseException here skips every
                            // later file and the success path, and goes straight to the
                            // ParseException catch.
                            files.get(i).save();
                            mBuilder.setProgress(MAX_PROGRESS, ((i + 1) * MAX_PROGRESS) / files.size(), false);
                            mNotifyManager.notify(mID, mBuilder.build());

                        }
                    }

                    // FINISHED
                    mBuilder.setContentText("Upload complete");
                    mNotifyManager.notify(mID, mBuilder.build());

                    // CANCEL NOTIFICATION AFTER DELAY
                    Runnable autoCancel = new Runnable() {
                        @Override
                        public void run() {
                            mNotifyManager.cancel(mID);
                        }
                    };
                    // The auto-cancel runs NOTIFICATION_AUTO_CANCEL_TIME (5000 ms) later on the
                    // Handler's thread and removes the finished notification.
                    notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

                    if (mSaveCallback != null) {
                        // A null exception signals success to uploadPost's chain, which then saves
                        // the Media row.
                        mSaveCallback.done(null);
                    }

                } catch (ParseException e) {
                    // The ParseException path leaves a "Upload failed" notification with an empty
                    // bar, removes it after the same 5-second delay, and passes the original
                    // exception to the callback.
                    Dlog.e(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: " + e.getMessage(), DEBUG_CLASS);
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();

                    mBuilder.setContentText("Upload failed");
                    mBuilder.setProgress(MAX_PROGRESS, 0, false);
                    mNotifyManager.notify(mID, mBuilder.build());

                    // CANCEL NOTIFICATION AFTER DELAY
                    Runnable autoCancel = new Runnable() {
                        @Override
                        public void run() {
                            mNotifyManager.cancel(mID);
                        }
                    };
                    notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

                    if (mSaveCallback != null) {
                        mSaveCallback.done(e);
                    }

                } catch (OutOfMemoryError e) {
                    Dlog.e(CLASS_NAME + ".upload()", "Exception: " + e.getMessage(), DEBUG_CLASS);
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                    // On OutOfMemoryError the notification is removed at once, with no failure
                    // text. The error is wrapped in a ParseException so the callback always
                    // receives that type.
                    mNotifyManager.cancel(mID);
                    if (mSaveCallback != null) {
                        mSaveCallback.done(new ParseException(e));
                    }
                } catch (Exception e) {
                    // Any other Exception gets the same failure notification as a ParseException,
                    // but is wrapped in a new ParseException before it reaches the callback.
                    Dlog.e(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: " + e.getMessage(), DEBUG_CLASS);
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();

                    mBuilder.setContentText("Upload failed");
                    mBuilder.setProgress(MAX_PROGRESS, 0, false);
                    mNotifyManager.notify(mID, mBuilder.build());

                    // CANCEL NOTIFICATION AFTER DELAY
                    Runnable autoCancel = new Runnable() {
                        @Override
                        public void run() {
                            mNotifyManager.cancel(mID);
                        }
                    };
                    notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

                    if (mSaveCallback != null) {
                        mSaveCallback.done(new ParseException(e));
                    }
                }
            }
        }.set(media, id, context.getCacheDir(), builder, notifyManager, callback)).start();
    }

    // PRIVATE STATIC METHODS
    private static String getImageMediaName() {
        // Falls back to "unknown" when no user is logged in or the username is empty. A user named
        // user1 gives "photo-android-user1.jpg".
        String infoIdentifier = "unknown";
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null && !TextUtils.isEmpty(currentUser.getUsername())) {
            infoIdentifier = currentUser.getUsername();
        }
        return("photo-android-" + infoIdentifier + ".jpg");
    }

    /**
     * Same rule as getImageMediaName, with a video prefix and an .mp4 extension, for example
     * "video-android-unknown.mp4" when nobody is logged in.
     */
    private static String getVideoMediaName() {
        String infoIdentifier = "unknown";
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null && !TextUtils.isEmpty(currentUser.getUsername())) {
            infoIdentifier = currentUser.getUsername();
        }
        return("video-android-" + infoIdentifier + ".mp4");
    }

    /**
     * HELPER FUNCTION READ VIDEO FILE & RETURN BYTE ARRAY
     */
    private static byte[] getBytesFromVideoFile(File file) {
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] mBytes = null;

        try {

            FileInputStream fis = new FileInputStream(file);

            // Reads in 1024-byte chunks. read returns the count actually filled, so only that many
            // bytes are copied, and it returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while (-1 != (bytesRead = fis.read(buffer))) {
                mByteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            mBytes = mByteArrayOutputStream.toByteArray();

        } catch (Exception e) {
            Dlog.e(CLASS_NAME + ".getBytesFromVideoFile()", "Exception: " + e.getMessage(), DEBUG_CLASS);
        }

        // null when any exception occurred, including a missing file. Otherwise the full file
        // contents; an empty file gives a zero-length array.
        return mBytes;
    }
    // END HELPER METHODS


    // PUBLIC STATIC METHODS
    public static Picasso getImageLoader() {
        // Returns the instance built by the latest initialize call, or null if initialize has not
        // run yet.
        return (mPicasso);
    }

    /**
     * Does nothing when context is null. A null url loads the placeholder drawable with no circle
     * crop. A placeholder id of 0 means no placeholder, so the url is loaded and cropped directly.
     * Otherwise the image is loaded as a bitmap with a placeholder, the circle crop, and a disk
     * cache that stores the original source.
     */
    public static void setCircularImageWithGlide(Context context, String url, int placeHolderDrawableID, ImageView imageView) {
        if(context != null) {
            if(url == null) {
                // LOAD PLACE HOLDER
                Glide.with(context)
                        .load(placeHolderDrawableID)
                        .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                        .into(imageView);
            } else {
                // 0 is not a valid resource id, so it is used as the "no placeholder" case.
                if(placeHolderDrawableID == 0) {
                    Glide.with(context)
                            .load(url)
                            .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                            .transform(new GlideCircleTransform(context))
                            .into(imageView);
                } else {
                    Glide.with(context)
                            .load(url)
                            .asBitmap()
                            .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                            .placeholder(placeHolderDrawableID)
                            .transform(new GlideCircleTransform(context))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(imageView);
                }
            }
        }
    }


    /**
     * Saves every change on the Media row, not only the caption, and passes the same media object
     * to the callback on success and on failure. A null media does nothing, and the callback is
     * never called.
     */
    public static void uploadNewMediaCaption(final Media media, final FunctionCallback<Object> callback) {
        if(media != null) {
            media.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadNewMediaCaption()", "uploadNewMediaCaption::SaveCallback.done(media): exception = "
                            + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);
                    if(e == null) {
                        if(callback != null) {
                            callback.done(media, null);
                        }
                    } else {
                        if(BuildConfig.DEBUG_MODE) e.printStackTrace();
                        if(callback != null) {
                            callback.done(media, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same pattern as uploadNewMediaCaption, for a ForumThread. A null thread does nothing and the
     * callback is not called.
     */
    public static void updateForumThread(final ForumThread forumThread, final FunctionCallback<Object> callback) {
        if(forumThread != null) {
            forumThread.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(DEBUG_METHOD_CALLS) Dlog.v(CLASS_NAME + ".uploadNewMediaCaption()", "uploadNewMediaCaption::SaveCallback.done(forumThread): exception = "
                            + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);
                    if(e == null) {
                        if(callback != null) {
                            callback.done(forumThread, null);
                        }
                    } else {
                        if(BuildConfig.DEBUG_MODE) e.printStackTrace();
                        if(callback != null) {
                            callback.done(forumThread, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * CLOUD CODE
     *
     */
    public static void invokeHashtags(String hashtag, int limit, final FunctionCallback<Object> callback) {
        // match is always "first". hashtag and limit are forwarded unchanged.
        HashMap<String,Object> map = new HashMap<>();
        map.put("hashtag", hashtag);
        map.put("limit", limit);
        map.put("match","first");
        invoke("hashtags", map, callback);
    }

    /**
     * Sends an empty parameter map, so the cloud function uses its own defaults.
     */
    public static void invokeLatest(final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        invoke("latest", map, callback);
    }

    /**
     * skip and limit are forwarded as given, for paging through the "latest" function.
     */
    public static void invokeLatest(int skip, int limit, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("skip",skip);
        map.put("limit", limit);
        invoke("latest", map, callback);
    }

    public static void invokeScout(final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        invoke("scout", map, callback);
    }

    /**
     * Each report overload sends the object's id plus a type name: Media.CLASS_NAME, "Activity",
     * "Thread", "Response" or User.CLASS_NAME.
     */
    static void invokeReport(Media media, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_TYPE, Media.CLASS_NAME);
        map.put(KEY_CLOUD_CODE_ID, media.getObjectId());
        invoke("report", map, callback);
    }

    static void invokeReport(UserActivity userActivity, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_TYPE, "Activity");
        map.put(KEY_CLOUD_CODE_ID, userActivity.getObjectId());
        invoke("report", map, callback);
    }

    public static void invokeReport(ForumThread forumThread, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_THREAD);
        map.put(KEY_CLOUD_CODE_ID, forumThread.getObjectId());
        invoke("report", map, callback);
    }

    public static void invokeReport(ForumResponse forumResponse, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_RESPONSE);
        map.put(KEY_CLOUD_CODE_ID, forumResponse.getObjectId());
        invoke("report", map, callback);
    }

    public static void invokeReport(User user, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_TYPE, User.CLASS_NAME);
        map.put(KEY_CLOUD_CODE_ID, user.getObjectId());
        invoke("report", map, callback);
    }

    /**
     * The instanceof checks run in order, and the first match sets "type". An object of any other
     * class is sent with no "type" key at all. reportType carries one of the REPORT_TYPE_* values.
     */
    public static void invokeReport(ParseObject parseObject, int type, final FunctionCallback<Object> callback) {
        HashMap<String,Object> map = new HashMap<>();
        if(parseObject instanceof UserActivity) map.put(KEY_CLOUD_CODE_TYPE, "Activity");
        else if(parseObject instanceof Media) map.put(KEY_CLOUD_CODE_TYPE, Media.CLASS_NAME);
        else if(parseObject instanceof ForumThread) map.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_THREAD);
        else if(parseObject instanceof ForumResponse) map.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_RESPONSE);
        else if(parseObject instanceof User) map.put(KEY_CLOUD_CODE_TYPE, User.CLASS_NAME);
        map.put(KEY_CLOUD_CODE_ID, parseObject.getObjectId());
        map.put("reportType", type);
        invoke("report", map, callback);
    }

    /**
     * Turns the untyped result into true on success and false on error. callback is called without
     * a null check, so it must not be null, and otherUser must be non-null for its id to be read.
     */
    public static void invokeBlockUser(User otherUser, final FunctionCallback<Boolean> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_ID, otherUser.getObjectId());
        invoke("block", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    callback.done(true, null);
                } else {
                    callback.done(false, e);
                }
            }
        });
    }

    /**
     * Mirrors invokeBlockUser with the "unblock" function. The callback and otherUser have the
     * same non-null requirements.
     */
    public static void invokeUnblockUser(User otherUser, final FunctionCallback<Boolean> callback) {
        HashMap<String,Object> map = new HashMap<>();
        map.put(KEY_CLOUD_CODE_ID, otherUser.getObjectId());
        invoke("unblock", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    callback.done(true, null);
                } else {
                    callback.done(false, e);
                }
            }
        });
    }

    /**
     * Shared path for the invoke* helpers. It logs the parameter count and the outcome, then hands
     * the result and exception to the callback when one is given; a null callback is allowed.
     */
    private static void invoke(String function, HashMap<String,Object> map, final FunctionCallback<Object> callback) {
        if(DEBUG_METHOD_CALLS) {
            Dlog.d(CLASS_NAME + " .invoke()", "invoke: " + function + ", parameters = " + map.size(), DEBUG_METHOD_CALLS);
        }
        ParseCloud.callFunctionInBackground(function, map, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Dlog.v(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, DEBUG_METHOD_CALLS);
                } else {
                    if(DEBUG_METHOD_CALLS) {
                        Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + e.getMessage(), true);
                    }
                }
                if(callback != null) {
                    callback.done(object, e);
                }
            }
        });

    }


    /**
     * BROADCAST LOCALLY
     */
    private static void broadcast(Context context, Intent intent) {
        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        Dlog.v(CLASS_NAME + ".broadcast()", "broadcast: " + intent.getAction(), true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends the auto-track user's id as "id" when Configuration names one. A null callback is allowed.
     */
    public static void setupFollowersAndFollowing(final FunctionCallback<Object> callback) {
        // Uses a String-valued map. With no auto-track id configured, the function is called with
        // no parameters.
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(Configuration.getAutoTrackUserID())) params.put("id", Configuration.getAutoTrackUserID());
        ParseCloud.callFunctionInBackground("setupInitialFollowAndFollowing", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * includeThreads comes from the ParseSwitches singleton at call time, so a switch change
     * affects only the next call.
     */
    public static void getHomeFeed(final FunctionCallback<Object> callback) {

        ParseSwitches parseSwitches = ParseSwitches.getInstance();
        boolean shouldIncludeForum = parseSwitches.shouldIncludeForumInHomeFeed();
        parseSwitches.areAdsEnabled();
        HashMap<String, Object> params = new HashMap<>();
        params.put("includeThreads", shouldIncludeForum);
        ParseCloud.callFunctionInBackground("home", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Dlog.v(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, DEBUG_METHOD_CALLS);
                } else {
                    if(DEBUG_METHOD_CALLS) {
                        Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + e.getMessage(), true);
                    }
                }
                if(callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Optional bounds are sent only when given: null dates are left out, and a limit of zero or
     * less omits "limit" so the server default applies.
     */
    public static void getHomeFeed(Date before, Date after, int limit, final FunctionCallback<Object> callback) {

        ParseSwitches parseSwitches = ParseSwitches.getInstance();
        boolean shouldIncludeForum = parseSwitches.shouldIncludeForumInHomeFeed();
        parseSwitches.areAdsEnabled();
        HashMap<String, Object> params = new HashMap<>();
        params.put("includeThreads", shouldIncludeForum);
        if(after != null) params.put("after", after);
        if(before != null) params.put("before", before);
        if(limit > 0) params.put("limit", limit);
        ParseCloud.callFunctionInBackground("home", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, true);
                } else {
                    if(DEBUG_METHOD_CALLS) {
                        Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + e.getMessage(), true);
                    }
                }
                if(callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Takes includeThreads from the argument rather than from ParseSwitches. No other parameter is
     * sent.
     */
    public static void getHomeFeed(boolean includeForums, boolean showAds, final FunctionCallback<Object> callback) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("includeThreads", includeForums);
        ParseCloud.callFunctionInBackground("home", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Dlog.v(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, DEBUG_METHOD_CALLS);
                } else {
                    if(DEBUG_METHOD_CALLS) {
                        Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + e.getMessage(), true);
                    }
                }
                if(callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Same parameters as the before/after/limit variant, plus onlySuggestedUsers, which is sent
     * only when true; false leaves the key out.
     */
    public static void getHomeFeed(Date before, Date after, boolean onlySuggestedUsers, int limit, final FunctionCallback<Object> callback) {

        ParseSwitches parseSwitches = ParseSwitches.getInstance();
        boolean shouldIncludeForum = parseSwitches.shouldIncludeForumInHomeFeed();
        parseSwitches.areAdsEnabled();
        HashMap<String, Object> params = new HashMap<>();
        params.put("includeThreads", shouldIncludeForum);
        if(after != null) params.put("after", after);
        if(before != null) params.put("before", before);
        if(limit > 0) params.put("limit", limit);
        if(onlySuggestedUsers) params.put("onlySuggestedUsers", true);

        ParseCloud.callFunctionInBackground("home", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, true);
                } else {
                    if(DEBUG_METHOD_CALLS) {
                        Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + e.getMessage(), true);
                    }
                }
                if(callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }


}
