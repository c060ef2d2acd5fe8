/*
 * Static data access for a photo-sharing backend on Parse. "Media" rows hold uploaded image or
 * video files with caption, location and owner. "Activity" rows link the current user ("user") to
 * another user ("person") or to a media row ("media"), and their "type" field is "track",
 * "invite", "like", "comment" or "tag". Methods that call find(), save(), signUp() or logIn()
 * block the calling thread and throw ParseException. The rest start background, eventual or cloud
 * calls, report only through logs or toasts, and return at once. The only shared state is the
 * session user from ParseUser.getCurrentUser().
 */
package com.quaratec.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.quaratec.BuildConfig;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.profile.ProfileUser;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParseDao {
  /**
   * Chooses how postMedia fills the "file" column and the "type" string written to the Media row.
   */
  public enum MEDIA_TYPE {
    IMAGE, VIDEO
  }

  /**
   * Follow state returned by getUserStatus and followUser: an "invite" Activity row maps to
   * REQUESTED, a "track" row to FOLLOWING, and no row to NOTFOLLOWING.
   */
  public enum FOLLOW_STATUS {
    FOLLOWING, NOTFOLLOWING, REQUESTED
  }

  /**
   * Prefix for every Dlog tag in this class.
   */
  public static final String CLASS_NAME = ParseDao.class.getSimpleName();

  /**
   * Passed as the flag argument of most Dlog calls here; some calls pass false directly instead.
   */
  public static final boolean DEBUG_THIS = false;
  public static final boolean DEBUG_METHOD_CALLS = false;

  /**
   * Page size for getFeed; getSelfFeed uses its own fixed limit of 20.
   */
  private static final int FEED_LIMIT = 10;

  /**
   * Each file is uploaded with a blocking save before the Media row is built, so the row only ever
   * points at uploaded files. The thumbnail and medium copies always come from imagefilePath, even
   * for VIDEO, so a video post still reads an image path. The guard only rejects the case where
   * both paths are empty. If mType is null, no "file" is set and "type" stays "image".
   */
  public static ParseObject postMedia(String imagefilePath, String videoFilePath, MEDIA_TYPE mType, String caption, Location location) throws ParseException, CamoPhotoException {
    if (Utils.isNullOrEmpty(imagefilePath) && Utils.isNullOrEmpty(videoFilePath))
      throw new CamoPhotoException("postMedia: imagefile && video file paths cannot be null.");

    // All image copies share one timestamp-based file name; the video gets its own name built the
    // same way.
    String imageFileName = "CamoPhoto_image_" + Utils.getCurrentTimeStamp() + ".jpeg";
    ParseObject post = new ParseObject("Media");
    // The numbers 150, 320 and 640 are the size arguments given to Utils.getResizedImage for the
    // three image copies.
    byte[] thumbnailImage = Utils.getResizedImage(imagefilePath, 150);
    byte[] mediumImage = Utils.getResizedImage(imagefilePath, 320);
    ParseFile thumbnail = new ParseFile(imageFileName, thumbnailImage);
    ParseFile medium = new ParseFile(imageFileName, mediumImage);
    thumbnail.save();
    medium.save();

    post.put("thumbnail", thumbnail);
    post.put("medium", medium);

    String fileType = "image";

    if (mType == MEDIA_TYPE.IMAGE) {
      fileType = "image";
      byte[] largeImage = Utils.getResizedImage(imagefilePath, 640);
      ParseFile large = new ParseFile(imageFileName, largeImage);
      large.save();
      post.put("file", large);
    } else if (mType == MEDIA_TYPE.VIDEO) {
      fileType = "video";
      byte[] videoBytes = Utils.getVideoBytes(videoFilePath);
      String videoFileName = "CamoPhoto_video_" + Utils.getCurrentTimeStamp() + ".mp4";
      ParseFile videoFile = new ParseFile(videoFileName, videoBytes, "video/mp4");
      videoFile.save();
      post.put("file", videoFile);
    }

    Dlog.d(CLASS_NAME + " .postMedia()", "setting post table fields", DEBUG_THIS);
    // Location and caption are optional; a null leaves the column unset rather than storing null.
    if (location != null) {
      ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
      post.put("location", geoPoint);
    }
    if (caption != null)
      post.put("caption", caption);

    post.put("type", fileType);
    // The owner is the session user, and feed queries filter on this pointer.
    post.put("fromUser", ParseUser.getCurrentUser());

    // Saving media object
    post.save();

    Dlog.d(CLASS_NAME + " .postMedia()", "media object saved successfully", DEBUG_THIS);
    return post;

  }

  /**
   * Looks up the row with find() rather than get(), and include("fromUser") brings the owner back
   * with it. An empty result is turned into a CamoPhotoException instead of returning null.
   */
  public static ParseObject getMediaById(String mediaId) throws ParseException, CamoPhotoException {
    if (mediaId == null)
      throw new CamoPhotoException("getMediaById: mediaId cannot be null");

    ParseQuery<ParseObject> mediaQuery = ParseQuery.getQuery("Media");
    mediaQuery.whereEqualTo("objectId", mediaId);
    mediaQuery.include("fromUser");

    List<ParseObject> mediaList = mediaQuery.find();
    if (mediaList.size() > 0) {
      return mediaList.get(0);
    } else {
      throw new CamoPhotoException("getMediaById: media not found");
    }
  }

  /**
   * True when the session user has any "track" or "invite" row toward toUser, so a pending request
   * counts the same as an accepted follow. followUser uses this to avoid creating a second row.
   */
  private static boolean amIFollowing(ParseUser toUser) throws ParseException,
      CamoPhotoException {
    if (toUser == null)
      throw new CamoPhotoException("amIFollowing: toUser cannot be null");

    ParseQuery<ParseObject> followQuery = ParseQuery.getQuery("Activity");
    followQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    followQuery.whereEqualTo("person", toUser);
    followQuery.whereContainedIn("type", Arrays.asList("track", "invite"));
    List<ParseObject> result = followQuery.find();
    return result != null && result.size() > 0;
  }

  /**
   * Returns at once; the delete runs in the background and its outcome is not reported.
   */
  public static void deleteComment(ParseObject comment) throws CamoPhotoException {
    if (comment == null)
      throw new CamoPhotoException("deleteComment: comment object cannot be null");
    comment.deleteInBackground();
  }

  /**
   * Tag rows for one media item, with tagger ("user") and tagged person ("person") fetched in the
   * same query. A null media is passed straight into the filter.
   */
  public static List<ParseObject> getTagsList(ParseObject media) throws ParseException {

    ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("Activity");
    tagQuery.whereEqualTo("media", media);
    tagQuery.whereEqualTo("type", "tag");
    tagQuery.include("user");
    tagQuery.include("person");
    List<ParseObject> result = tagQuery.find();

    return result;
  }

  /**
   * Creates a "tag" row. coords is stored as-is under "data", and updateActivity later replaces
   * it. saveEventually queues the write to be sent when the SDK can reach the server.
   */
  public static void addActivity(ParseUser person, JSONObject coords, ParseObject media) {
    //adding tag
    ParseObject tagActivity = new ParseObject("Activity");
    tagActivity.put("type","tag");
    tagActivity.put("user", ParseUser.getCurrentUser());
    tagActivity.put("person", person);
    tagActivity.put("data",coords);
    tagActivity.put("media",media);

    tagActivity.saveEventually();
  }

  /**
   * Fetches the Activity row by id in the background and, on success, replaces its "data" with
   * coords. A failed fetch is dropped silently.
   */
  public static void updateActivity(String id, final JSONObject coords) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");

    query.getInBackground(id, new GetCallback<ParseObject>() {
      public void done(ParseObject tagActivity, ParseException e) {
        if (e == null) {
          //updating tag
          tagActivity.put("data", coords);
          tagActivity.saveEventually();

        }
      }
    });
  }

  /**
   * Background fetch then eventual delete; an unknown id or fetch error leaves nothing deleted and
   * nothing reported.
   */
  public static void deleteActivity(String id) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");

    query.getInBackground(id, new GetCallback<ParseObject>() {
      public void done(ParseObject tagActivity, ParseException e) {
        if (e == null) {
          tagActivity.deleteEventually();
        }
      }
    });
  }

  /**
   * Deletes only the Media row itself; no Activity rows pointing at it are removed here.
   */
  public static void deleteMedia(String id) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");

    query.getInBackground(id, new GetCallback<ParseObject>() {
      public void done(ParseObject media, ParseException e) {
        if (e == null) {
          media.deleteEventually();
        }
      }
    });

  }

  /**
   * Comment rows keep the text and a likes list inside one "data" map. likeComment later reads
   * data.likes and appends to it, so this shape must be kept. The save is fire-and-forget.
   */
  public static void postComment(ParseObject mediaObject, String comment) throws ParseException,
      CamoPhotoException {
    if (Utils.isNullOrEmpty(comment) || (mediaObject == null))
      throw new CamoPhotoException("postComment: mediaObject or comment cannot be null");

    // An empty likes list is stored up front so likeComment can cast and append without a null
    // check.
    ParseObject activity = ParseObject.create("Activity");
    activity.put("media", mediaObject);
    activity.put("user", ParseUser.getCurrentUser());
    activity.put("type", "comment");
    Map<String, Object> data = new HashMap<String, Object>();
    List<String> likes = new ArrayList<String>();
    data.put("caption", comment);
    data.put("likes", likes);
    activity.put("data", data);
    activity.saveInBackground();
  }

  /**
   * Calls the "scout" cloud function with no parameters and returns its result, assuming it is a
   * map of lists.
   */
  public static Map<String, List<Object>> getScout() throws ParseException{
    HashMap<String, Object> params = new HashMap<String, Object>();
    Map<String,List<Object>> response = ParseCloud.callFunction("scout", params);

    return response;

  }

  /**
   * The cloud function "queryUsername" resolves an email to a username. Its result is stringified,
   * so a null response would fail at toString().
   */
  public static String getUserNameByEmail(String email) throws ParseException{
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("email",email);
    Object response = ParseCloud.callFunction("queryUsername", params);

    Dlog.d(CLASS_NAME + " .getUserNameByEmail()", "getUserNameByEmail: response=" + response.toString(), false);
    return  response.toString();

  }

  /**
   * reportMap is sent unchanged as the parameters of the "report" cloud function. The callback
   * shows a thank-you toast or the error message, and is skipped if context is null.
   */
  public static void report(final Context context, HashMap<String, Object> reportMap){


    ParseCloud.callFunctionInBackground("report", reportMap, new FunctionCallback<Object>() {
      @Override
      public void done(Object result, ParseException e) {
        if(context != null) {
          if (e == null) {
            Toast.makeText(context, "Thank you for your report", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        }
      }

    });

  }

  /**
   * Accepting a request turns its "invite" row into a "track" row in place, which getUserStatus
   * then reports as FOLLOWING. Success or failure goes only to the debug log.
   */
  public static void acceptTracker(ParseObject followRequest) throws CamoPhotoException {
    if (followRequest == null)
      throw new CamoPhotoException("acceptTracker: followRequest obj cannot be null");

    followRequest.put("type", "track");

    followRequest.saveInBackground(new SaveCallback(){
      @Override
      public void done(ParseException e) {
        if (e == null) {
          Dlog.d(CLASS_NAME + " .acceptTracker()", "acceptTracker: accepted", DEBUG_THIS);
        } else {
          Dlog.d(CLASS_NAME + " .acceptTracker()", "acceptTracker: exception e=" + e.getMessage(), DEBUG_THIS);
        }
      }
    });

  }

  /**
   * Rejecting removes the pending row, so the requester goes back to NOTFOLLOWING.
   */
  public static void rejectTracker(ParseObject followRequest) throws CamoPhotoException {
    if (followRequest == null)
      throw new CamoPhotoException("rejectTracker: followRequest obj cannot be null");

    followRequest.deleteInBackground(new DeleteCallback(){

      @Override
      public void done(ParseException e) {
        if (e == null) {
          Dlog.d(CLASS_NAME + " .rejectTracker()", "rejectTracker: activity row deleted", DEBUG_THIS);
        } else {
          Dlog.d(CLASS_NAME + " .rejectTracker()", "rejectTracker: exception e=" + e.getMessage(), DEBUG_THIS);
        }
      }

    });

  }

  /**
   * Returns comments oldest first with their authors. Rows whose "flag" equals the session user's
   * objectId are left out. This needs a signed-in user, since getCurrentUser() is dereferenced.
   */
  public static List<ParseObject> getComments(ParseObject mediaObject) throws ParseException,
      CamoPhotoException {
    if (mediaObject == null)
      throw new CamoPhotoException("getComments: mediaObjet cannot be null");

    ParseQuery<ParseObject> commentQuery = ParseQuery.getQuery("Activity");
    commentQuery.whereEqualTo("media", mediaObject);
    commentQuery.whereEqualTo("type", "comment");
    commentQuery.whereNotEqualTo("flag", ParseUser.getCurrentUser().getObjectId());
    commentQuery.include("user");
    commentQuery.orderByAscending("createdAt");
    Dlog.i(CLASS_NAME + ".getComments()", ParseUser.getCurrentUser().getObjectId(), false);
    return commentQuery.find();
  }

  /**
   * The newest 20 posts by one user, each with its owner included.
   */
  public static List<ParseObject> getSelfFeed(ParseUser user) throws ParseException,
      CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("getSelfFeed: user cannot be null");

    ParseQuery<ParseObject> userFeedQuery = ParseQuery.getQuery("Media");
    userFeedQuery.whereEqualTo("fromUser", user);
    userFeedQuery.include("fromUser");
    userFeedQuery.orderByDescending("createdAt");
    userFeedQuery.setLimit(20);
    return userFeedQuery.find();
  }

  /**
   * Posts the user is tagged in, returned as "tag" Activity rows. Each row carries its media and
   * the media's owner, newest tag first.
   */
  public static List<ParseObject> getUserPhotosFeed(ParseUser user) throws ParseException, CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("getUserPhotosFeed: user cannot be null");

    ParseQuery<ParseObject> userPhotosFeedQuery = ParseQuery.getQuery("Activity");
    userPhotosFeedQuery.whereEqualTo("type", "tag");
    userPhotosFeedQuery.whereEqualTo("person", user);
    userPhotosFeedQuery.include("media");
    userPhotosFeedQuery.include("media.fromUser");
    userPhotosFeedQuery.orderByDescending("createdAt");

    return userPhotosFeedQuery.find();
  }

  /**
   * Posts the user liked, returned as "like" Activity rows with media and media owner included,
   * newest like first.
   */
  public static List<ParseObject> getPostsLikedByUserFeed(ParseUser user) throws ParseException, CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("getPostsLikedByUserFeed: user cannot be null");

    ParseQuery<ParseObject> likedPostsFeedQuery = ParseQuery.getQuery("Activity");
    likedPostsFeedQuery.whereEqualTo("type", "like");
    likedPostsFeedQuery.whereEqualTo("user", user);
    likedPostsFeedQuery.include("media");
    likedPostsFeedQuery.include("media.fromUser");
    likedPostsFeedQuery.orderByDescending("createdAt");

    return likedPostsFeedQuery.find();
  }

  /**
   * Same query as getUserPhotosFeed, but each UserActivity is mapped to its media object, so
   * callers get Media rows. Result order follows the tag creation order. A null query result gives
   * null rather than an empty list.
   */
  public static List<ParseObject> getPhotosOfTaggedUser(ParseUser user) throws ParseException, CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("getPhotosOfTaggedUser: user cannot be null");

    ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
    query.whereEqualTo("person", user);
    query.whereEqualTo("type", "tag");

    query.include("media");
    query.include("media.fromUser");
    query.addDescendingOrder("createdAt");

    List<UserActivity> medias = query.find();
    ArrayList<ParseObject> list = null;
    if(medias != null){
      list = new ArrayList<ParseObject>(medias.size());
      for(UserActivity media : medias){
        list.add(media.getMedia());
      }
    }
    return list;
  }

  /**
   * Asks Parse to send a password-reset email; this call blocks.
   */
  public static void resetUserPassword(String email) throws ParseException {
    ParseUser.requestPasswordReset(email);
  }

  /**
   * Builds one feed page from the session user's posts plus posts by each "person" in followings;
   * entries without a person are skipped. Paging works by passing the last item of the previous
   * page: for example, if it was created at time T, the next call returns up to 10 posts created
   * strictly before T.
   */
  private static List<ParseObject> getFeed(List<ParseObject> followings, ParseObject lastFeedObj)
      throws ParseException {
    List<ParseObject> homeFeed = new ArrayList<ParseObject>();
    List<ParseUser> users = new ArrayList<ParseUser>();
    users.add(ParseUser.getCurrentUser());
    for (ParseObject object : followings) {
      ParseUser followsUser = object.getParseUser("person");
      if (followsUser != null) {
        users.add(followsUser);
      }
    }

    ParseQuery<ParseObject> feedQuery = ParseQuery.getQuery("Media");
    feedQuery.whereContainedIn("fromUser", users);
    feedQuery.orderByDescending("createdAt");
    if (lastFeedObj != null) {
      feedQuery.whereLessThan("createdAt", lastFeedObj.getCreatedAt());
    }
    feedQuery.include("fromUser");
    feedQuery.setLimit(FEED_LIMIT);

    List<ParseObject> result = feedQuery.find();
    if ((result != null) && (result.size() > 0)) {
      Dlog.d(CLASS_NAME + " .getFeed()", "following getFeed size=" + result.size(), DEBUG_THIS);
      homeFeed.addAll(result);
    }
    return homeFeed;
  }

  /**
   * Exact match on the "hashtags" column with no visibility filter, owner include or ordering;
   * findTags is the version that adds these.
   */
  public static List<ParseObject> getFeedforhashtags(String hashTag) throws ParseException,
      CamoPhotoException {
    if (Utils.isNullOrEmpty(hashTag))
      throw new CamoPhotoException("getFeedForhashTag: hashTag cannot be null or empty");

    ParseQuery<ParseObject> feedQuery = ParseQuery.getQuery("Media");
    feedQuery.whereEqualTo("hashtags", (hashTag));
    return feedQuery.find();
  }

  /**
   * Blocks until the account exists. The profile picture is uploaded afterwards in the background
   * and attached to the user from the upload callback if the upload succeeds, so signup does not
   * wait for the upload.
   */
  public static void userSignup(String username, String password, String email, String name,
      String photoPath, Bitmap profilePhoto, String token) throws CamoPhotoException,
      ParseException {
    // The account is created with a blocking signUp() before any photo work starts. An optional
    // token is stored on the user.
    if (Utils.isNullOrEmpty(username, password, email))
      throw new CamoPhotoException("userSignup: username, password and email cannot be null");

    final User user = new User();
    user.setEmail(email);
    user.setPassword(password);
    user.setUsername(username);
    user.put("name", name);
    user.put("registered", true);
    if(token!=null)
      user.put("token", token);
    user.signUp();

    if (profilePhoto != null) {
      Dlog.d(CLASS_NAME + " .userSignup()", "profilePhoto bitmap exist, uploading", DEBUG_THIS);
      byte[] image = Utils.getBytes(profilePhoto);
      final ParseFile picture = new ParseFile("profilePicture.jpg", image);
      picture.saveInBackground(new SaveCallback() {
        @Override
        public void done(ParseException e) {
          if (e == null) {
            // The captured user is updated only after the file upload succeeds; a failed upload
            // leaves the account without a picture and reports nothing.
            user.put("picture", picture);
            user.saveInBackground();
          }
        }
      });

    }

  }

  /**
   * Blocking login; on success the Parse SDK makes this user the session user that every other
   * method reads.
   */
  public static void userSignin(String username, String password) throws ParseException,
      CamoPhotoException {
    if (Utils.isNullOrEmpty(username, password))
      throw new CamoPhotoException("userSignin: username and password cannot be null");

    ParseUser.logIn(username, password);
  }


  /**
   * Turns an existing session user, such as one created by a social login, into a full account
   * with username, email and password. If there is no session user, it fails before any write.
   */
  public static void userSocialSignup(final String username, final String password, final String email,
                                final String name, final Bitmap profilePicture) throws ParseException, CamoPhotoException {
    if (Utils.isNullOrEmpty(username, password, email))
      throw new CamoPhotoException("userFacebookSignup: username, password and email cannot be null");

    final ParseUser currentUser = ParseUser.getCurrentUser();
    if (currentUser == null)
      throw new CamoPhotoException("userFacebookSignup: currentUser cannot be null");

    Dlog.d(CLASS_NAME + " .userSocialSignup()", "facebook signup: currentUser not null", DEBUG_THIS);

    currentUser.setEmail(email);
    currentUser.setUsername(username);
    currentUser.setPassword(password);
    // An IllegalArgumentException from signUp is logged and ignored, so the name and "registered"
    // flag below are still saved with a blocking save(). A ParseException is not caught and ends
    // the call.
    try {
      currentUser.signUp();
    } catch (IllegalArgumentException e) {
      Dlog.e(CLASS_NAME + ".userSocialSignup()", "Exception: " + e.getMessage(), false);
    }

    currentUser.put("name", name);
    currentUser.put("registered", true);
    currentUser.save();

    // Same deferred picture upload as userSignup, attached to the session user.
    if (profilePicture != null) {
      byte[] image = Utils.getBytes(profilePicture);
      final ParseFile picture = new ParseFile("profilePicture.jpg", image);
      picture.saveInBackground(new SaveCallback() {

        @Override
        public void done(ParseException e) {
          if (e == null) {
            currentUser.put("picture", picture);
            currentUser.saveInBackground();
          }
        }
      });

    }


  }


  /**
   * Returns the session user's "like" rows for any media in mediaList, so callers can mark which
   * items of a page are liked. An empty list passes the null check and goes into whereContainedIn
   * unchanged.
   */
  public static List<ParseObject> getLikedFeed(List<ParseObject> mediaList) throws ParseException,
      CamoPhotoException {
    if (mediaList == null)
      throw new CamoPhotoException("getLikedFeed: mediaList cannot be null");

    ParseQuery<ParseObject> likeQuery = ParseQuery.getQuery("Activity");
    likeQuery.whereContainedIn("media", mediaList);
    likeQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    likeQuery.whereEqualTo("type", "like");
    likeQuery.include("media");
    return likeQuery.find();
  }

  /**
   * True when at least one "like" row by the session user exists for this media.
   */
  public static boolean didLike(ParseObject media) throws ParseException, CamoPhotoException {
    if (media == null)
      throw new CamoPhotoException("didLike: media cannot be null");

    ParseQuery<ParseObject> likeQuery = ParseQuery.getQuery("Activity");
    likeQuery.whereEqualTo("media", media);
    likeQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    likeQuery.whereEqualTo("type", "like");

    List<ParseObject> result = likeQuery.find();
    return (result != null) && (result.size() > 0);
  }

  /**
   * The lookup and the delete both run in the background. Only the first matching like row is
   * deleted, and a query error is ignored.
   */
  public static void unlikePost(ParseObject mediaObject) throws CamoPhotoException {
    if (mediaObject == null)
      throw new CamoPhotoException("unlikePost: media cannot be null");

    ParseQuery<ParseObject> unlikeQuery = ParseQuery.getQuery("Activity");
    unlikeQuery.whereEqualTo("media", mediaObject);
    unlikeQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    unlikeQuery.whereEqualTo("type", "like");
    unlikeQuery.findInBackground(new FindCallback<ParseObject>() {

      @Override
      public void done(List<ParseObject> objects, ParseException e) {
        if ((objects != null) && (objects.size() > 0)) {
          Dlog.d(CLASS_NAME + " .unlikePost()", "found, unliking...", DEBUG_THIS);
          objects.get(0).deleteInBackground();
        }
      }
    });
  }

  /**
   * Appends the session user's id to the likes list in the comment's "data" map, as created by
   * postComment, then saves in the background. There is no membership check, so a second call adds
   * the id again. A row without data or likes fails on the casts or the add.
   */
  public static void likeComment(ParseObject activity) throws CamoPhotoException {
    if (activity == null)
      throw new CamoPhotoException("likeComment: activity cannot be null");

    ParseUser currentUser = ParseUser.getCurrentUser();
    if (currentUser == null)
      throw new CamoPhotoException("likeComment: current user cannot be null");

    Map<String, Object> data = (Map<String, Object>) activity.get("data");
    List<String> likesArray = (List<String>) data.get("likes");
    likesArray.add(currentUser.getObjectId());
    data.put("likes", likesArray);
    activity.put("data", data);
    activity.saveInBackground();
  }
  /**
   * user is stored as "person" on the like row, next to the liker in "user". getLikedFeed, didLike
   * and unlikePost find like rows by media, user and type only.
   */
  public static void likePost(ParseObject mediaObject, ParseUser user) throws CamoPhotoException {
    if (mediaObject == null)
      throw new CamoPhotoException("likePost: media cannot be null");

    ParseObject like = ParseObject.create("Activity");
    like.put("user", ParseUser.getCurrentUser());
    like.put("media", mediaObject);
    like.put("type", "like");
    like.put("person", user);

    like.saveInBackground();
  }

  /**
   * Reads the same rows as amIFollowing but keeps their type. Only the first returned row decides
   * the result. A type other than invite or track falls through to NOTFOLLOWING.
   */
  public static FOLLOW_STATUS getUserStatus(ParseUser toUser) throws ParseException,
      CamoPhotoException {
    if (toUser == null)
      throw new CamoPhotoException("getUserStatus: toUser cannot be null");

    ParseQuery<ParseObject> followQuery = ParseQuery.getQuery("Activity");
    followQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    followQuery.whereEqualTo("person", toUser);
    followQuery.whereContainedIn("type", Arrays.asList("track", "invite"));

    List<ParseObject> result = followQuery.find();

    if ((result == null) || (result.size() <= 0))
      return FOLLOW_STATUS.NOTFOLLOWING;

    if (result.get(0).getString("type").equals("invite"))
      return FOLLOW_STATUS.REQUESTED;
    else if (result.get(0).getString("type").equals("track"))
      return FOLLOW_STATUS.FOLLOWING;

    return FOLLOW_STATUS.NOTFOLLOWING;
  }

  /**
   * Removes the first "track" or "invite" row toward the user in the background, so it cancels a
   * pending request as well as an accepted follow.
   */
  public static void unfollowUser(ParseUser user) throws ParseException, CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("unfollowUser: user cannot be null");

    ParseQuery<ParseObject> unFollowQuery = ParseQuery.getQuery("Activity");
    unFollowQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    unFollowQuery.whereEqualTo("person", user);
    unFollowQuery.whereContainedIn("type", Arrays.asList("track", "invite"));
    unFollowQuery.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> objects, ParseException e) {
        if ((objects != null) && (objects.size() > 0)) {
          objects.get(0).deleteInBackground(); // find and unfollow in background
        }
      }
    });
  }

  /**
   * A private target gets an "invite" row (REQUESTED) and a public one gets a "track" row
   * (FOLLOWING), written with a blocking save. If any row already exists, nothing is written and
   * FOLLOWING is returned, even when that row is still an invite.
   */
  public static FOLLOW_STATUS followUser(ParseUser user) throws ParseException, CamoPhotoException {
    if (user == null)
      throw new CamoPhotoException("followUser: user cannot be null");

    ParseUser currentUser;
    if (!amIFollowing(user)) { // if already following, nothing happens
      currentUser = ParseUser.getCurrentUser();
      // With no session user, nothing is written and NOTFOLLOWING is returned.
      if (currentUser == null)
        return FOLLOW_STATUS.NOTFOLLOWING;

      ParseObject follow = ParseObject.create("Activity");
      follow.put("user", currentUser);
      follow.put("person", user);

      if(user.getBoolean("private"))
        follow.put("type", "invite");
      else
        follow.put("type", "track");

      follow.save();

      if(follow.getString("type").equals("invite"))
        return FOLLOW_STATUS.REQUESTED;
      else if(follow.getString("type").equals("track"))
        return FOLLOW_STATUS.FOLLOWING;
    }
    return FOLLOW_STATUS.FOLLOWING;
  }

  /**
   * Substring match on username that leaves out the session user; it needs a signed-in user
   * because getUsername() is called on it.
   */
  public static List<ParseUser> findUser(String username) throws ParseException, CamoPhotoException {
    if (Utils.isNullOrEmpty(username))
      throw new CamoPhotoException("findUser: username cannot be null or empty");

    ParseQuery<ParseUser> query = ParseUser.getQuery();
    query.whereNotEqualTo("username", ParseUser.getCurrentUser().getUsername());
    query.whereContains("username", username);
    return query.find();
  }

  /**
   * Follows the chosen users on an AsyncTask thread and then runs runnable on the UI thread in
   * onPostExecute, whether or not any follow happened.
   */
  public static void followSuggestedUsers(final ArrayList<ParseUser> suggestedUsers, final SparseBooleanArray followStatus,
                                          final Runnable runnable){
    AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
      @Override
      protected Void doInBackground(Object... params) {
        // The arguments arrive untyped through execute(), so they are checked before casting. An
        // empty list, an empty status array, or a first element that is not a ParseUser skips all
        // follows but still reaches the runnable.
        if(params[0] != null && params[0] instanceof ArrayList && ((ArrayList)params[0]).size() > 0
            && ((ArrayList)params[0]).get(0) instanceof ParseUser
            && params[1] != null && params[1] instanceof SparseBooleanArray
            && ((SparseBooleanArray)params[1]).size() > 0) {
          ArrayList<ParseUser> usersToFollow = (ArrayList) params[0];
          SparseBooleanArray followingStatus = (SparseBooleanArray) params[1];

          for (int i = 0; i < usersToFollow.size(); i++) {
            ParseUser user = usersToFollow.get(i);
            // valueAt(i) reads the i-th stored entry in key order, not the value for key i, so
            // statuses line up with users only by position. If followingStatus has fewer entries
            // than usersToFollow, valueAt goes out of range.
            if (followingStatus.valueAt(i)) {
              try {
                followUser(user);
              } catch (ParseException | CamoPhotoException e) {
                // A failed follow is logged only in debug builds, and the loop goes on with the
                // next user.
                if (BuildConfig.DEBUG_MODE)
                  e.printStackTrace();
              }
            }

          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        runnable.run();
      }
    };

    asyncTask.execute(suggestedUsers, followStatus);

  }

  /**
   * Returns the user with this objectId unless it is the session user, which the username filter
   * excludes, giving the same "not found" exception as an unknown id.
   */
  public static ParseUser findUserById(String userId) throws CamoPhotoException, ParseException {
    if (Utils.isNullOrEmpty(userId))
      throw new CamoPhotoException("findUserById: userId cannot be null or empty");

    ParseQuery<ParseUser> query = ParseUser.getQuery();
    query.whereNotEqualTo("username", ParseUser.getCurrentUser().getUsername());
    query.whereEqualTo("objectId", userId);
    List<ParseUser> users = query.find();
    if (users.size() > 0) {
      return users.get(0);
    } else {
      throw new CamoPhotoException("findUserById: user not found");
    }
  }

  /**
   * Copies each edited field into the session user only when it differs from the stored value. An
   * empty userName or email leaves the old one in place. Picture and cover are set only when
   * non-null, so they cannot be cleared here. One blocking save() writes everything at the end.
   */
  public static void updateProfile(ProfileUser newUser) throws Exception {
    ParseUser currentUser = ParseUser.getCurrentUser();

    if(!newUser.name.equals(currentUser.getString("name"))){
      currentUser.put("name", newUser.name);
    }

    if(!newUser.userName.isEmpty() && !newUser.userName.equals(currentUser.getUsername())){
      currentUser.setUsername(newUser.userName);
    }

    if(!newUser.address.equals(currentUser.getString("location"))){
      currentUser.put("location", newUser.address);
    }

    if(!newUser.bio.equals(currentUser.getString("bio"))){
      currentUser.put("bio", newUser.bio);
    }

    if(!newUser.phone.equals(currentUser.getString("phone"))){
      currentUser.put("phone", newUser.phone);
    }

    if(!newUser.email.isEmpty() && !newUser.email.equals(currentUser.getString("email"))){
      currentUser.setEmail(newUser.email);
    }

    if(newUser.privat != currentUser.getBoolean("private")){
      currentUser.put("private", newUser.privat);
    }

    if(newUser.picture != null){
      currentUser.put("picture", newUser.picture);
    }
    if(newUser.cover != null){
      currentUser.put("cover", newUser.cover);
    }

    currentUser.save();

  }

  /**
   * Finds Media whose caption contains tag followed by any run of non-whitespace characters. For
   * example, tag "#sun" gives the regex "#sun[^\s]*", which matches a caption containing
   * "#sunset". The tag is not escaped, so regex characters in it act as syntax.
   */
  public static List<ParseObject> getHashTags(String tag) throws ParseException,
      CamoPhotoException {
    if (Utils.isNullOrEmpty(tag))
      throw new CamoPhotoException("getHashTags: tag cannot be null or empty");

    String regex = tag + "[^\\s]*";
    Dlog.d(CLASS_NAME + " .getHashTags()", "regex=" + regex, DEBUG_THIS);

    ParseQuery<ParseObject> getTagsQuery = ParseQuery.getQuery("Media");
    getTagsQuery.whereMatches("caption", regex);

    return getTagsQuery.find();
  }

  /**
   * ORs two or three subqueries on an exact "hashtags" match: posts by private users the session
   * user tracks, the session user's own posts when their account is private, and posts by public
   * users. The merged result includes owners and is sorted newest first. A private user the
   * session user only has an "invite" row for is not included.
   */
  public static List<ParseObject> findTags(String tag) throws ParseException, CamoPhotoException {
    if (Utils.isNullOrEmpty(tag))
      throw new CamoPhotoException("findTags: tag cannot be null or empty");

    List<ParseQuery<ParseObject>> queryList = new ArrayList<>();

    ParseQuery<ParseUser> publicUsersQuery = ParseUser.getQuery();
    publicUsersQuery.whereEqualTo("private", false);

    ParseQuery<ParseUser> privateUsersQuery = ParseUser.getQuery();
    privateUsersQuery.whereEqualTo("private", true);

    ParseQuery<ParseObject> privateFollowingQuery = ParseQuery.getQuery("Activity");
    privateFollowingQuery.whereEqualTo("type", "track");
    privateFollowingQuery.whereEqualTo("user", ParseUser.getCurrentUser());
    privateFollowingQuery.whereMatchesQuery("person", privateUsersQuery);

    ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("Media");
    tagQuery.whereEqualTo("hashtags", tag);
    // Keeps media whose fromUser equals the "person" of a matching "track" row, which limits
    // private owners to those the session user follows.
    tagQuery.whereMatchesKeyInQuery("fromUser", "person", privateFollowingQuery);
    queryList.add(tagQuery);

    ParseUser currentUser = ParseUser.getCurrentUser();
    // A private session user would not match the public branch and has no track row to itself, so
    // this branch lets their own posts appear.
    if(currentUser.getBoolean("private")){
      ParseQuery<ParseObject> currentUserTagQuery = ParseQuery.getQuery("Media");
      currentUserTagQuery.whereEqualTo("hashtags", tag);
      currentUserTagQuery.whereEqualTo("fromUser", currentUser);
      queryList.add(currentUserTagQuery);
    }
    ParseQuery<ParseObject> publicTagQuery = ParseQuery.getQuery("Media");
    publicTagQuery.whereEqualTo("hashtags", tag);
    publicTagQuery.whereMatchesQuery("fromUser", publicUsersQuery);
    queryList.add(publicTagQuery);

    ParseQuery<ParseObject> mainTagsQuery = ParseQuery.or(queryList);
    mainTagsQuery.include("fromUser");
    mainTagsQuery.orderByDescending("createdAt");

    return mainTagsQuery.find();
  }

}
