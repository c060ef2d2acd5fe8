package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Parse _User class, with helpers for the associations (invite, track)
 * between users kept in the UserActivity table.
 */
@ParseClassName("_User")
public class User extends ParseUser {
  public static final String CLASS_NAME = User.class.getSimpleName();

  // actions associated with this class
  public static final int ACTION_ASSOCIATION = 1;
  /**
   * Listener id for sync(); its payload is always null.
   */
  public static final int ACTION_SYNC = 2;

  // user associations recognized by this class
  public static final int ASSOCIATION_UNKNOWN = -1;
  /**
   * These codes are passed as the Integer payload of ACTION_ASSOCIATION events.
   */
  public static final int ASSOCIATION_NONE = 0;
  public static final int ASSOCIATION_INVITE = 1;
  public static final int ASSOCIATION_TRACKING = 2;
  public static final int ASSOCIATION_BLOCKING = 3;
  public static final int ASSOCIATION_REPORTED = 4;

  /**
   * A listener informed whenever an action started on this user completes.
   */
  public interface Listener {

    /**
     * An asynchronous method executed whenever a particular action is
     * completed.  The payload holds the result of the action (or null),
     * and the exception (if any) indicates the reason for the action failure.
     * If the exception is null, the action is expected to have succeeded.
     *
     * @param source    the User object dispatching the event
     * @param id        the action completed (e.g. ACTION_ASSOCIATION)
     * @param payload   the result of the action (or null)
     * @param e         the possible exception with the action (or null)
     */
    void onUserActionComplete(User source, int id, Object payload, Exception e);
  }

  /**
   * Keys of the fields in the _User class.
   */
  public static final String KEY_USERNAME = "username";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_NAME = "name";
  public static final String KEY_BIO = "bio";
  public static final String KEY_OBJECT_ID = "objectId";
  public static final String KEY_UPDATED_AT = "updatedAt";
  public static final String KEY_EMAIL = "email";
  public static final String KEY_PHONE = "phone";
  public static final String KEY_LOCATION = "location";
  public static final String KEY_PRIVATE = "private";
  public static final String KEY_PICTURE = "picture";
  public static final String KEY_COVER = "cover";
  public static final String KEY_FLAG = "flag";
  public static final String KEY_WEBSITE = "website";
  public static final String KEY_TOKEN = "token";
  /**
   * These share their field names with KEY_RELATION_TRACKING and KEY_RELATION_TRACKS, so both
   * pairs address the same fields.
   */
  public static final String KEY_FOLLOWING = "tracking";
  public static final String KEY_FOLLOWED_BY = "tracks";
  public static final String KEY_EMAIL_VERIFIED = "emailVerified";
  public static final String KEY_BLOCKERS = "blockers";
  public static final String KEY_TOTAL_FOLLOWERS = "totalFollowers";
  public static final String KEY_TOTAL_FOLLOWING = "totalFollowing";
  public static final String KEY_TOTAL_VISITS = "totalVisits";
  public static final String KEY_CONSECUTIVE_VISITS = "consecVisits";
  public static final String KEY_LAST_VISIT = "lastVisit";
  public static final String KEY_REGISTERED = "registered";
  public static final String KEY_TOTAL_MEDIA = "totalMedia";

  /**
   * Keys of the notification preferences.
   */
  public static final String KEY_NOTIFY_TAG = "notifyTag";
  public static final String KEY_NOTIFY_THUMBSUP = "notifyThumbsUp";
  public static final String KEY_NOTIFY_TRACK = "notifyTrack";
  public static final String KEY_NOTIFY_COMMENT = "notifyComment";
  public static final String KEY_NOTIFY_LIKE = "notifyLike";

  /**
   * Keys of the tracking relationships.
   */
  public static final String KEY_RELATION_TRACKING = "tracking";
  public static final String KEY_RELATION_TRACKS = "tracks";


  // allow clients to watch for event transitions
  private Listener mListener = null;

  // true while an association request is in flight
  private boolean mIsBusy = false;

  // debugging suite
  public static final boolean DEBUG_THIS = false;
  public static final boolean DEBUG_METHOD_CALLS = false;
  static final String TAG = "User";

  // how many times do we need to be flagged before this account is banned
  private static final int MAX_NUMBER_FLAGS_BEFORE_BAN = 3;

  /**
   * These methods ensure this user is appropriately assigned to (or
   * removed from) the current installation.
   */
  public void registerInstall() {
    Dlog.v(CLASS_NAME + ".registerInstall()", "registerInstall", DEBUG_THIS);
    ParseInstallation install = ParseInstallation.getCurrentInstallation();
    if (install != null) {
      // The installation is tied to this user object under the "user" key. Save errors are only
      // logged and are not reported to any caller.
      install.put("user", this);
      install.saveInBackground(new SaveCallback() {
        public void done(ParseException e) {
          if (e == null) {
            Dlog.v(CLASS_NAME + ".registerInstall()",
              "registerInstall: OK", DEBUG_THIS);
          }
          else {
            Dlog.e(CLASS_NAME + ".registerInstall()",
              "registerInstall: " + e.getMessage(), DEBUG_THIS);
          }
        }
      });
    }
  }

  public void unregisterInstall() {
    Dlog.v(CLASS_NAME + ".unregisterInstall()",
            "unregisterInstall", DEBUG_THIS);
    ParseInstallation install = ParseInstallation.getCurrentInstallation();
    if (install != null) {
      // Only the "user" key is removed; the rest of the installation stays as it is, and failures
      // are only logged.
      install.remove("user");
      install.saveInBackground(new SaveCallback() {
        public void done(ParseException e) {
          if (e == null) {
            Dlog.v(CLASS_NAME + ".unregisterInstall()",
                    "unregisterInstall: OK", DEBUG_THIS);
          }
          else {
            Dlog.e(CLASS_NAME + ".unregisterInstall()",
                    "unregisterInstall: " + e.getMessage(), DEBUG_THIS);
          }
        }
      });
    }
  }

  /**
   * This user (caller) elects to track <code>user</code>.  Once the track
   * activity is saved, the association is queried again and reported to
   * the listener.
   *
   * @param user    the user to track
   */
  public void track(final User user) {
    Dlog.v(CLASS_NAME + ".track()", "track: " + user + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);

    // check in
    if (!mIsBusy) {
      mIsBusy = true;

      // track the user
      final UserActivity activity = UserActivity.newTrackActivity(this, user);
      activity.saveInBackground(new SaveCallback() {
        public void done(ParseException e) {
          // The busy flag must be cleared before queryAssociation(user) runs, because that method
          // does nothing while mIsBusy is true and the listener would then never hear back.
          mIsBusy = false;
          if (e == null) {
            Dlog.v(CLASS_NAME + ".track()", "track::SaveCallback.done: OK", DEBUG_THIS);
          } else {
            Dlog.e(CLASS_NAME + ".track()", "track::SaveCallback.done: " + e.getMessage(), DEBUG_THIS);
          }

          // query for updated status
          queryAssociation(user);
        }
      });
    }
  }

  /**
   * Clients use this method to set the email verified flag for the current
   * user
   * @param verified  the flag
   */
  public void setEmailVerified(boolean verified) {
    put(KEY_EMAIL_VERIFIED, verified);
  }

  public boolean getEmailVerified() {
    return getBoolean(KEY_EMAIL_VERIFIED);
  }

  /**
   * Removes the track activity of this user for the user in question, if
   * that is the most recent association.  The resulting association is
   * reported to the listener.
   *
   * @param user  the user in question.
   */
  public void untrack(final User user) {
    Dlog.v(CLASS_NAME + ".untrack()", "untrack: " + user + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);

    // check in
    if (!mIsBusy) {
      mIsBusy = true;

      // Query the server for the most recent association with this user.
      queryAssociation(user, new FindCallback<UserActivity>() {
        public void done(List<UserActivity> items, ParseException e) {
          // On a query error the payload stays null, unlike queryAssociation, which reports
          // ASSOCIATION_UNKNOWN.
          Integer id = null;
          if (e == null) {
            Dlog.v(CLASS_NAME + ".untrack()", "untrack::FindCallback.done: items = " + items.size(), DEBUG_THIS);

            // prune the current association (if any)
            if (items.size() == 1) {
              UserActivity activity = items.get(0);
              // Only a track row is deleted. If the top row is an invite, nothing is removed and
              // ASSOCIATION_INVITE is reported with a null exception.
              if (activity.getType().equals("track")) {
                activity.deleteInBackground(new DeleteCallback() {
                  public void done(ParseException e) {
                    // The flag is cleared before notifying, in both the success and the failure
                    // case of the delete.
                    mIsBusy = false;
                    Integer id = ASSOCIATION_UNKNOWN;
                    if (e == null) {
                      Dlog.v(CLASS_NAME + ".untrack()", "untrack::DeleteCallback.done: OK", DEBUG_THIS);
                      id = ASSOCIATION_NONE;
                    }
                    else {
                      Dlog.e(CLASS_NAME + ".untrack()", "untrack::DeleteCallback.done: " + e.getMessage(), DEBUG_THIS);
                    }
                    notifyActionCompleted(ACTION_ASSOCIATION, id, e);
                  }
                });
              }

              // ERROR: this method cannot be called when an invite is present
              else {
                mIsBusy = false;
                notifyActionCompleted(ACTION_ASSOCIATION, ASSOCIATION_INVITE, null);
              }
            }

            // untracking an unknown user has exactly the same effect is if
            // that user was already untracked, do nothing.
            else {
              mIsBusy = false;
              notifyActionCompleted(ACTION_ASSOCIATION, ASSOCIATION_NONE, null);
            }

          }

          // handle the error
          else {
            Dlog.e(CLASS_NAME + ".untrack()", "untrack::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
            mIsBusy = false;
            notifyActionCompleted(ACTION_ASSOCIATION, id, e);
          }
        }
      });
    }
  }

  /**
   * Clients use this method to find the association between this user and
   * the user in question.
   *
   * The result is reported with notifyActionCompleted using the action
   * ACTION_ASSOCIATION and a payload of one of ASSOCIATION_TRACKING,
   * ASSOCIATION_INVITE, ASSOCIATION_NONE, or ASSOCIATION_UNKNOWN (on error).
   *
   * @param user  the user in question
   */
  public void queryAssociation(final User user) {
    Dlog.v(CLASS_NAME + ".queryAssociation()", "queryAssociation: " + user + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);

    // check in
    if (!mIsBusy) {
      mIsBusy = true;

      // Query the server for the most recent association with this user.
      queryAssociation(user, new FindCallback<UserActivity>() {
        public void done(List<UserActivity> items, ParseException e) {
          // The flag is cleared before notifying so a listener may start another association
          // action from inside its callback.
          mIsBusy = false;
          Integer id = ASSOCIATION_UNKNOWN;
          if (e == null) {
            Dlog.v(CLASS_NAME + ".queryAssociation()",
                    "queryTrackStatus::FindCallback.done: items = " + items.size(), DEBUG_THIS);
            if (items.size() == 1) {
              UserActivity activity = items.get(0);
              if (activity.getType().equals("track")) {
                id = ASSOCIATION_TRACKING;
              } else {
                id = ASSOCIATION_INVITE;
              }
            } else {
              id = ASSOCIATION_NONE;
            }
          } else {
            Dlog.e(CLASS_NAME + ".queryAssociation()",
                    "queryTrackStatus::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
          }

          // inform the listener
          notifyActionCompleted(ACTION_ASSOCIATION, id, e);
        }
      });
    }
  }

  /**
   * Clients use this method to refresh the data associated with this user
   * from the backend data store.
   */
  public void sync() {
    Dlog.d(CLASS_NAME + " .sync()", "sync: " + this, DEBUG_THIS);
    refreshInBackground(new RefreshCallback() {
      public void done(ParseObject parseObject, ParseException e) {
        if (e == null) {
          Dlog.v(CLASS_NAME + ".sync()", "sync::RefreshCallback.done: OK", DEBUG_THIS);
        } else {
          Dlog.e(CLASS_NAME + ".sync()", "sync::RefreshCallback.done: " + e.getMessage(), DEBUG_THIS);
        }
        // Sync always reports ACTION_SYNC with a null payload. It is not guarded by mIsBusy, so it
        // can overlap an association request.
        notifyActionCompleted(ACTION_SYNC, null, e);
      }
    });
  }

  /**
   * A high-level method to query the server for the most recent invite or
   * track activity for this user and the user in question.  The callback
   * can assume the activities returned are one of track or invite only.
   *
   * In particular, the list of activities returns is expected to be of length
   * one (single activity) or zero (no invite or track exists).
   *
   * @param otherUser     the user's inquiring about
   * @param callback      the method called on the caller's behalf
   */
  private void queryAssociation(final User otherUser, final FindCallback<UserActivity> callback) {

    // query the server for the most recent invite or track
    ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
    query.whereEqualTo("user", this);
    query.whereEqualTo("person", otherUser);
    query.whereContainedIn("type", Arrays.asList(
            "invite", "track"));
    // Descending order on type puts "track" ahead of "invite" because "track" sorts after
    // "invite", so when both rows exist the track wins. With the limit of one, callers always see
    // a list of size zero or one.
    query.orderByDescending("type");
    // Only the single top row is fetched, which is why callers test items.size() == 1 and treat
    // anything else as no association.
    query.setLimit(1);
    query.findInBackground(callback);
  }

  /**
   * Invoke the listener method for the given action id.  There may not always
   * be an payload object available (or the action may not required a payload).
   * Use the null value to indicate no payload is available.
   *
   * @param action  the action relevant to this object
   * @param payload an object holding the result of the action
   * @param e       the possible exception with the action (or null)
   */
  private void notifyActionCompleted(int action, Object payload, Exception e) {
    // Without a listener, the results of track, untrack, queryAssociation, removeSentRequest and
    // sync are discarded.
    if (mListener != null) {
      mListener.onUserActionComplete(this, action, payload, e);
    }
  }

  /**
   * @return the bio associated with this user
   */
  public String getBio() {
    return getString(KEY_BIO);
  }

  /**
   * Clients use this method to get the name field of the user.
   * @return  the name (or null)
   */
  public String getName() {
    return getString(KEY_NAME);
  }

  public void setName(String n) {
    put(KEY_NAME, n);
  }

  /**
   * Clients use this method to get the location field of the user.
   * @return  the location (or null)
   */
  public String getLocation() {
    return getString(KEY_LOCATION);
  }

  /**
   * Clients use this method to get the website field of the user.
   * @return  the website (or null)
   */
  public String getWebsite() {
    return getString(KEY_WEBSITE);
  }

  /**
   * @return the media items this user upload (0 if error)
   */
  public int getTotalMedia() {
    // Negative stored counts are reported as 0. The same clamp is applied to the other counter
    // getters below.
    int v = getInt(KEY_TOTAL_MEDIA);
    if (v < 0) v = 0;
    return v;
  }

  /**
   * @return a list of flagged by user ids (empty if none)
   */
  public ArrayList<String> getFlags() {
    ArrayList<String> ids = new ArrayList<String>();
    // Null entries are skipped and other values are converted with toString, so the result never
    // holds null.
    List<Object> values = getList(KEY_FLAG);
    if (values != null && values.size() > 0) {
      for (int i = 0; i < values.size(); i++) {
        Object value = values.get(i);
        if (value != null) {
          ids.add(value.toString());
        }
      }
    }
    return ids;
  }

  /**
   * @return the image associated with this user.
   */
  public ParseFile getPicture() {
    return getParseFile(KEY_PICTURE);
  }

  /**
   * @return the image associated with this user's cover photo (or null)
   */
  public ParseFile getCover() {
    return getParseFile(KEY_COVER);
  }

  /**
   * @return the number of followers the user has (0 if error)
   */
  public int getTotalFollowers() {
    int v = getInt(KEY_TOTAL_FOLLOWERS);
    if (v < 0) v = 0;
    return v;
  }

  /**
   * @return the number of followee the user has (0 if error)
   */
  public int getTotalFollowing() {
    int v = getInt(KEY_TOTAL_FOLLOWING);
    if (v < 0) v = 0;
    return v;
  }

  /**
   * @return the number of visits the user made (0 if error)
   */
  public int getTotalVisits() {
    int v = getInt(KEY_TOTAL_VISITS);
    if (v < 0) v = 0;
    return v;
  }

  /**
   * @return the consecutive number of visits the user made.
   */
  public int getConsecutiveVisits() {
    int v = getInt(KEY_CONSECUTIVE_VISITS);
    if (v < 0) v = 0;
    return v;
  }

  /**
   * @return the last date the user logged in
   */
  public Date getLastVisitDate() {
    return getDate(KEY_LAST_VISIT);
  }

  /**
   * Client's use this method to record a new login session.
   */
  public void newSession() {

    // update the total number of visits
    int total = getTotalVisits();
    total += 1;
    put(KEY_TOTAL_VISITS, total);

    // update the consecutive visits (if needed)
    int consec = getConsecutiveVisits();
    // The previous visit date must be read here, before it is overwritten below, or every session
    // would compare against itself.
    Date last = getLastVisitDate();
    if (last != null) {
      Calendar lastCal = Calendar.getInstance();
      lastCal.setTime(last);

      // was this user already here on the same day of the month
      Calendar today = Calendar.getInstance();
      long t = System.currentTimeMillis();
      Date now = new Date(t);
      today.setTime(now);
      // The year, month and day of month are compared. For example, a last visit on 5 March with
      // now on 5 March of the same year stores consec + 1, while now on 6 March stores 1.
      if (today.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR) &&
              today.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH) &&
              today.get(Calendar.DAY_OF_MONTH) == lastCal.get(Calendar.DAY_OF_MONTH)) {
        put(KEY_CONSECUTIVE_VISITS, consec + 1);
      }
      else {
        put(KEY_CONSECUTIVE_VISITS, 1);
      }
    }
    else {
      // A user with no recorded last visit starts the run at 1.
      put(KEY_CONSECUTIVE_VISITS, 1);
    }

    // update the last visit date
    long t = System.currentTimeMillis();
    Date now = new Date(t);
    put(KEY_LAST_VISIT, now);

    // save to server
    saveInBackground();
  }

  /**
   * @return true if users can see this user's posted media
   */
  public boolean isPublic() {
    return !isPrivate();
  }

  /**
   * @return true if this user's posted media is private
   */
  public boolean isPrivate() {
    // A user with no private field set is treated as public.
    return has(User.KEY_PRIVATE) && getBoolean(User.KEY_PRIVATE);
  }

  /**
   * Checks if the user in question and the current user are the same
   * person.  If the argument is null, the current user is pulled from
   * Parse and used as the check user.
   * @param cu  the user to check (or null)
   * @return    true if equal
   */
  public boolean isThisCurrentUser(User cu) {
    if (cu == null) {
      cu= (User) User.getCurrentUser();
    }
    // The comparison is by object id, not by reference. With no argument and nobody logged in, the
    // result is false.
    return cu != null && cu.getObjectId().equals(this.getObjectId());
  }
  public boolean isThisCurrentUser() {
    return isThisCurrentUser(null);
  }

  /**
   * @param other the current user (or null to use the logged in user)
   *
   * @return true if that user is in this user's blockers list
   */
  public boolean isBlockingCurrentUser(User other)
  {
    // A null argument falls back to the logged-in user, and blockers are matched by object id.
    if(other == null) other = (User) User.getCurrentUser();
    if(other != null && has(KEY_BLOCKERS)) {
      List<String> blockers = getList(KEY_BLOCKERS);
      if (blockers != null)
        for (String blocker : blockers)
          if (TextUtils.equals(blocker, other.getObjectId()))
            return true;
    }
    return false;
  }

  public boolean isBlockingCurrentUser(){
    return isBlockingCurrentUser(null);
  }

  /**
   * @param other  user to check
   *
   * @return true if other user has current user in block list
   */
  public static boolean isCurrentUserBlocking(User other)
  {
    User currentUser = (User) ParseUser.getCurrentUser();
    // Returns false when either user is missing or other has no blockers list.
    if(other != null && currentUser != null) {
      if(other.has(KEY_BLOCKERS)) {
        List<String> blockers = other.getList(KEY_BLOCKERS);
        if (blockers != null) {
          for (String blocker : blockers) {
            if (TextUtils.equals(currentUser.getObjectId(), blocker)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * @return  true if the user is flagged for all users
   */
  public boolean isReported() {
    ArrayList<String> items = getFlags();
    if (items != null && items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        // "*" in the flag list marks a flag that applies to all users.
        if (items.get(i) != null && items.get(i).equals("*")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * When null is passed in, only the flag for all users is checked.
   * @param current  the current user (or null)
   * @return true if the user is flagged for all users or by the given user
   */
  public boolean isReportedTo(ParseUser current) {
    ArrayList<String> items = getFlags();
    if (items != null && items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        if (current != null) {
          if (items.get(i) != null) {
            // A match is either the all-users marker or the given user's object id.
            if (items.get(i).equals("*") || items.get(i).equals(current.getObjectId())) {
              return true;
            }
          }
        }

        // when current is null, just check if flagged by all users
        else if (items.get(i) != null && items.get(i).equals("*")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Use this method to set the listener to this object.
   *
   * @param l       the listener interested in events from this object
   */
  public void setListener(Listener l) {
    mListener = l;
  }

  /**
   * @return get the user representation, primarily for debugging
   */
  @Override
  public String toString() {
    return "User (" + getObjectId() + ")";
  }

  /**
   * Queries a user by its id.
   *
   * @param id        the user id to lookup
   * @param callback  the method to call on return
   */
  public static void getById(String id, final GetCallback<User> callback) {
    Dlog.v(CLASS_NAME + ".getById()", "getById: " + id, DEBUG_METHOD_CALLS);
    ParseQuery<User> query = ParseQuery.getQuery(User.class);
    query.getInBackground(id, new GetCallback<User>() {
      public void done(User user, ParseException e) {
        if (e == null) {
          Dlog.v(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + user, DEBUG_THIS);
        } else {
          Dlog.e(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + e.getMessage(), DEBUG_THIS);
        }
        // The callback is optional; the lookup still runs and logs when it is null.
        if (callback != null) {
          callback.done(user, e);
        }
      }
    });
  }

  /**
   * Allow client's to search for a user by username.
   *
   * @param username  the username to search
   * @param callback  the callback invoked with the user found (or null)
   */
  public static void getByUsername(String username, final GetCallback<User> callback) {
    Dlog.v(CLASS_NAME + ".getByUsername()", "findByUsername: " + username, DEBUG_METHOD_CALLS);
    ParseQuery<User> query = ParseQuery.getQuery(User.class);
    // The name is lowercased with a fixed locale so the result does not depend on the device's
    // language rules. A match therefore depends on stored usernames being lowercase.
    query.whereEqualTo(User.KEY_USERNAME, username.toLowerCase(Locale.ENGLISH));
    query.setLimit(1);
    query.findInBackground(new FindCallback<User>() {
      @Override
      public void done(List<User> items, ParseException e) {
        User user = null;
        if (e == null) {
          Dlog.v(CLASS_NAME + ".getByUsername()", "findByUsername::FindCallback.done: items = " + items.size(), DEBUG_THIS);
          // When nothing matches, callback receives a null user together with a null exception.
          if (items.size() == 1) {
            user = items.get(0);
          }
        } else {
          Dlog.e(CLASS_NAME + ".getByUsername()", "findByUsername::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
        }
        if (callback != null) {
          callback.done(user, e);
        }
      }
    });
  }

  /**
   * Sets the registered flag on this user and saves it.
   */
  public void setRegistered(SaveCallback callback) {
    put(KEY_REGISTERED, true);
    // The flag is saved immediately, and the outcome goes to callback.
    saveInBackground(callback);
  }

  /**
   * The return value is always false; the real answer arrives through callback. When b is this
   * same instance, compared by reference, no query runs and callback is never called.
   */
  public boolean isFollowing(User b, FindCallback<UserActivity> callback){
    if(this!=b) {
      ParseQuery<UserActivity> query = new ParseQuery<UserActivity>(UserActivity.class);
      query.whereEqualTo("person", b);
      query.whereEqualTo("user", this);
      query.whereEqualTo("type", "track");
      query.findInBackground(callback);
    }
    return false;

  }

  public void setTotalFollowers(int numberFollowers) {
    put(KEY_TOTAL_FOLLOWERS, numberFollowers);
  }

  /**
   * This method updates the User table, recording that the current user
   * has just logged in.
   */
  public static void recordNewSession() {
    User user = (User) User.getCurrentUser();
    // With nobody logged in, no session is recorded.
    if (user != null) {
      user.newSession();
    }
  }

  public List<String> getBlockingUserIds() {
    // Returns the stored list as is, which may be null when the field is absent.
    List<String> users = getList(KEY_BLOCKERS);
    return users;
  }

  public void removeSentRequest(final User user) {
    Dlog.v(CLASS_NAME + ".unFollow()", "unFollow: " + user + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);

    // check in
    if (!mIsBusy) {
      mIsBusy = true;

      // Query the server for the most recent association with this user.
      queryAssociation(user, new FindCallback<UserActivity>() {
        public void done(List<UserActivity> items, ParseException e) {
          // On a query error the payload stays null rather than ASSOCIATION_UNKNOWN.
          Integer id = null;
          if (e == null) {
            Dlog.v(CLASS_NAME + ".unFollow()", "unFollow::FindCallback.done: items = " + items.size(), DEBUG_THIS);

            // prune the current association (if any)
            if (items.size() == 1) {
              final UserActivity activity = items.get(0);
              // Only an invite row is deleted. If the top row is a track, it is left in place and
              // ASSOCIATION_TRACKING is reported with a null exception.
              if (activity.getType().equals("invite")) {
                activity.deleteInBackground(new DeleteCallback() {
                  public void done(ParseException e) {
                    mIsBusy = false;
                    Integer id = ASSOCIATION_UNKNOWN;
                    if (e == null) {
                      Dlog.v(CLASS_NAME + ".unFollow()", "unFollow::DeleteCallback.done: OK", DEBUG_THIS);
                      id = ASSOCIATION_NONE;
                    }
                    else {
                      Dlog.e(CLASS_NAME + ".unFollow()", "unFollow::DeleteCallback.done: " + e.getMessage(), DEBUG_THIS);
                    }
                    notifyActionCompleted(ACTION_ASSOCIATION, id, e);
                  }
                });
              }

              // ERROR: this method cannot be called when a track is present
              else {
                mIsBusy = false;
                notifyActionCompleted(ACTION_ASSOCIATION, ASSOCIATION_TRACKING, null);
              }
            }

            // no sent request exists, so there is nothing to remove
            else {
              mIsBusy = false;
              notifyActionCompleted(ACTION_ASSOCIATION, ASSOCIATION_NONE, null);
            }

          }

          // handle the error
          else {
            Dlog.e(CLASS_NAME + ".unFollow()", "unFollow::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
            mIsBusy = false;
            notifyActionCompleted(ACTION_ASSOCIATION, id, e);
          }
        }
      });
    }

  }

}
