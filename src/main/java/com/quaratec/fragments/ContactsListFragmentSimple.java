/*
 * Shows the phone's address-book contacts that already have an account on the Parse backend, and
 * lets the current user follow or unfollow them. getNameEmailDetails reads the contacts on a
 * worker thread while a 10 s timer waits to show an empty state. The result goes back to the UI
 * thread in contactsAvailable, which indexes the contacts by email and asks the server which
 * emails belong to users. The reply marks the matching contacts and fills alreadyInAppContacts,
 * the list the adapter draws; it then loads each user's follow state into mTrackStatus and each
 * user, by email, into usersMap. The adapter reads those shared maps in each getView, and its
 * buttons write back into mTrackStatus and redraw the list.
 */
package com.quaratec.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.UserActivity;
import com.quaratec.listeners.FollowListener;
import com.quaratec.parse.ParseDao;
import com.quaratec.profile.InviteFriendsActivity;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.Utils;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsListFragmentSimple extends Fragment {

    /**
     * Passed as the last argument of each Dlog call in this class.
     */
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ContactsListFragmentSimple.class.getSimpleName();

    /**
     * Contacts whose email matched a server user, in the order of the server reply. getView reads
     * this list by position, and onCreateView checks it to decide whether to scan the address book
     * again.
     */
    private List<Contact> alreadyInAppContacts = new ArrayList<Contact>();
    /**
     * Maps each email to its index in the contact list given to mapMails. A repeated email keeps
     * the index of its last occurrence, and contacts without an email share the null key.
     */
    private Map<String, Integer> emailPositionMap = new HashMap<String, Integer>();
    /**
     * Follow state per user objectId: 0 comes from a "track" activity or a FOLLOWING result, -1
     * from an "invite" activity or a request still pending, and -2 means not following. getView
     * treats a user with no entry as -2.
     */
    private Map<String, Integer> mTrackStatus = new HashMap<String, Integer>();


    private ListView listView;
    private boolean isSomethingFound;  // waiting for create contact list

    /**
     * Server users whose email matched a contact, with the current user removed; mapExistUsers
     * turns it into usersMap.
     */
    private List<ParseUser> existUsers = new ArrayList<>();
    private ContactsAdapter contactsAdapter;
    /**
     * Server user by email. getView uses it to find the objectId whose follow state a row shows; a
     * row whose email has no entry here skips updateTrackButton.
     */
    private Map<String, ParseUser> usersMap = new HashMap<>();

    /**
     * When searching for contacts is more then 10 sec. show user "nothing to show" in list.
     */
    private boolean isNothingFoundShowed;
    /**
     * Posts the timeout on the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Runs 10 s after getNameEmailDetails starts. The server reply and onStop remove it before it
     * runs.
     */
    private Runnable searchingTimeout = new Runnable() {
        @Override
        public void run() {

            // Non-short-circuit & on booleans gives the same result as &&. Example: contacts still
            // loading (isSomethingFound false) and the empty state not yet shown gives true, so
            // showNothingFound runs.
            boolean isShow = !isSomethingFound & !isNothingFoundShowed;
            if (isShow) {
                showNothingFound();
            }
        }
    };

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public ContactsListFragmentSimple() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This class is used for the custom contacts list containing all the contact data related fields
     */
    public static class Contact {

        /**
         * Name, phone and email come from the address book and any of them may be null.
         * setupExistUsers sets the in-app flag and the user name.
         */
        private String email;
        private String phone;
        private String name;
        private Uri photoUri;
        private boolean isSelected;
        private boolean isAlreadyInApplication;
        private String userName;

        public Contact(String name, String phone, String email, Uri uri) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.photoUri = uri;
        }

        public void setIsAlreadyInApplication(boolean isAlreadyInApplication) {
            this.isAlreadyInApplication = isAlreadyInApplication;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public boolean isAlreadyInApplication() {
            return isAlreadyInApplication;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }
    }

    /**
     * Records each contact's index by email so that a server user can be matched back to its
     * Contact. Example: [A a@x, B no email, C a@x] gives {a@x→2, null→1}, so only C can be marked
     * for a@x. Entries from earlier calls stay in the map.
     */
    private void mapMails(List<Contact> contacts) {

        int position = 0;
        for (Contact contact : contacts) {
            emailPositionMap.put(contact.getEmail(), position);
            position++;
        }
    }

    /*
     * Check in server which contacts are already in application
     */
    private void checkWhichEmailsExist(final List<Contact> contacts) {
        // Only non-null emails are sent. The query matches users whose email field equals one of
        // them.
        List<String> emails = new ArrayList<String>();

        for (Contact contact : contacts)
            if (contact.getEmail() != null)
                emails.add(contact.getEmail());

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("email", emails);

        userQuery.findInBackground(new FindCallback<ParseUser>() {

            @Override
            public void done(List<ParseUser> list, ParseException e) {
                // A server answer, success or error, cancels the 10 s fallback. Once the user has
                // left the screen, the answer is dropped.
                handler.removeCallbacks(searchingTimeout);
                if (getActivity() == null)
                    return;
                Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()", "e = " + e, DEBUG_THIS);
                Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()", "list = " + list, DEBUG_THIS);
                // An error and a reply that is empty after the filtering below both lead to the
                // empty state.
                if (e == null) {

                    // remove current user from list
                    List<ParseUser> copy = new ArrayList<>(list);
                    // Loops over a copy because removing from the list being iterated would throw
                    // ConcurrentModificationException. remove(Object) drops the user whose
                    // username equals the current user's, so people never see themselves as a
                    // contact.
                    for (ParseUser parseUser : copy)
                        if (parseUser.getUsername().equals(ParseUser.getCurrentUser().getUsername()))
                            list.remove(parseUser);

                    // Some contacts are already in app
                    if (list.size() != 0 && contacts != null) {

                        Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()", "list after removing = " + list, DEBUG_THIS);

                        // The order matters. setupExistUsers creates the adapter that
                        // mapExistUsers notifies at once and that the tracking query notifies
                        // later, and mapExistUsers reads the existUsers set here.
                        existUsers = list;
                        setupExistUsers(list, contacts);

                        getTrackingStatusForUsers(list);

                        mapExistUsers();

                    } else
                        showNothingFound();

                } else
                    // display "nothing found"
                    showNothingFound();

            }
        });
    }

    /**
     * Keys users by their server email so that getView can find a row's user from the contact's
     * email. The refresh lets rows with a match run updateTrackButton.
     */
    private void mapExistUsers() {
        for (ParseUser existUser : existUsers)
            usersMap.put(existUser.getEmail(), existUser);

        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the indexes from mapMails to mark the contact of each returned user and add it to
     * alreadyInAppContacts; users without an email are skipped. It then binds a new adapter over
     * that list. Example: reply [u1 with a@x] and emailPositionMap {a@x→2} mark contacts.get(2)
     * and give it u1's username.
     */
    private void setupExistUsers(List<ParseUser> existUsers, List<Contact> contacts) {

        for (ParseUser parseUser : existUsers) {

            if (parseUser != null) {
                String email = parseUser.getEmail();
                if (email != null) {

                    int position = emailPositionMap.get(email);

                    Contact contact = contacts.get(position);
                    contact.setIsAlreadyInApplication(true);
                    contact.setUserName(parseUser.getUsername());
                    alreadyInAppContacts.add(contact);
                }
            }
        }

        // listView was set in onCreateView. The new adapter makes the matched rows replace the
        // progress bar, which is the list's empty view.
        contactsAdapter = new ContactsAdapter(getActivity());
        listView.setAdapter(contactsAdapter);
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Utils.trackThisFragmentWithGA(getActivity(), this);

        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);

        listView = (ListView) v.findViewById(R.id.listView2);
        // While alreadyInAppContacts is empty, the list shows the progress bar; showNothingFound
        // hides it.
        listView.setEmptyView(v.findViewById(R.id.progressBar2));


       // The fields outlive a recreated view, so a list that is already filled skips a second
       // address-book scan and server query.
       if (alreadyInAppContacts.isEmpty())
            getNameEmailDetails();
       else {
            contactsAdapter = new ContactsAdapter(getActivity());
            listView.setAdapter(contactsAdapter);
        }

        // Whichever branch ran, a new adapter over alreadyInAppContacts is bound here. Until
        // setupExistUsers binds its own, this adapter shows the rows already in the list.
        contactsAdapter = new ContactsAdapter(getActivity());
        listView.setAdapter(contactsAdapter);

        return v;
    }

    /**
     * Runs on the UI thread after the scan. With contacts present it indexes them and starts the
     * server query; an empty list goes straight to the empty state.
     */
    private void contactsAvailable(List<Contact> contacts) {

        if (contacts.size() != 0) {

            // From here the server query decides, so the 10 s timeout no longer shows the empty state.
            isSomethingFound = true;
            mapMails(contacts);
            checkWhichEmailsExist(contacts);
        } else
            showNothingFound();
    }

    /**
     * Sets the flag first so that the timeout does nothing after this. The views change only while
     * the fragment still has its view: the invite button and label appear, and the progress bar
     * and the list are hidden.
     */
    private void showNothingFound() {

        isNothingFoundShowed = true;

        if(getView() != null) {
            TextView button = (TextView) getView().findViewById(R.id.btnInvite);


            // The invite button opens InviteFriendsActivity, where users can be invited by other
            // means.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                    startActivity(intent);
                }
            });
            button.setVisibility(View.VISIBLE);

            TextView nothingFoundTextView = (TextView) getView().findViewById(R.id.textView12);
            // Appends the app name to the layout's nothing-found label.
            String text = getString(R.string.contacts_list_nothing_found) + getString(R.string.app_name);
            nothingFoundTextView.setText(text);
            nothingFoundTextView.setVisibility(View.VISIBLE);
            // The progress bar is the list's empty view, so it is hidden here; otherwise it would
            // keep spinning beside the label.
            getView().findViewById(R.id.progressBar2).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }


    /*
     * Get all contacts from user
     */
    public void getNameEmailDetails() {

        // The timer starts before the scan, so it also covers a slow contacts query; 1000 * 10 ms
        // is 10 s.
        handler.postDelayed(searchingTimeout, 1000 * 10);

        // The provider queries run off the UI thread, and each result comes back through
        // runOnUiThread so that fields and views change on the UI thread only. getActivity is
        // checked again before each post because the fragment may detach during the scan.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (getActivity() != null) {
                    ContentResolver cr = getActivity().getContentResolver();

                    // With no projection, selection or sort order, this returns every column of
                    // every contact.
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            null, null, null, null);

                    final List<Contact> contactList = new ArrayList<Contact>();

                    if (cur.getCount() > 0) {

                        while (cur.moveToNext()) {
                            // The same id selects the contact's email rows and phone rows, and
                            // later builds its photo URI.
                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            Cursor emailCursor = cr.query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);

                            String name = null;
                            String email = null;
                            String phoneNumber = null;

                            // If a contact has several emails, the loop keeps the last one, along
                            // with the name from that row. Example: rows a@x then b@x leave email
                            // b@x.
                            while (emailCursor.moveToNext()) {

                                //to get the contact names
                                name = emailCursor
                                        .getString(emailCursor
                                                .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            }

                            // Phone rows are read after the email rows, so a contact with a phone
                            // takes its name from the last phone row. With neither kind of row,
                            // name stays null.
                            while (phoneCursor.moveToNext()) {

                                name = phoneCursor
                                        .getString(phoneCursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                phoneNumber = phoneCursor
                                        .getString(phoneCursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                            }

                            // The cursors are closed on each pass, so only one pair is open at a
                            // time.
                            emailCursor.close();
                            phoneCursor.close();

                            // The contact id from the _ID column is parsed as a long to build the
                            // URI of the contact's photo, which later feeds the avatar.
                            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id)),
                                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                            // Contacts without an email are kept as well. mapMails stores them
                            // under the null key, and they are never sent to the server.
                            Contact contact = new Contact(name, phoneNumber, email, uri);
                            contactList.add(contact);
                        }

                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    contactsAvailable(contactList);
                                }
                            });
                    } else if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An address book with no rows shows the empty state.
                                showNothingFound();
                            }
                        });
                    // The outer cursor closes after the result is posted; the posted runnable
                    // reads only contactList.
                    cur.close();
                }
            }
        }).start();
    }

    /**
     * Loads the current user's "invite" and "track" activities that point at the found users, and
     * turns each one into a state in mTrackStatus. The limit is one row per user.
     */
    private void getTrackingStatusForUsers(List<ParseUser> users) {

        ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);

        query.whereContainedIn("type", Arrays.asList("invite", "track"));
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // include fetches each activity's person object along with the activity.
        query.include("person");
        query.whereContainedIn("person", users);
        query.setLimit(users.size());

        query.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> list, ParseException e) {

                // A null list ends the callback without a redraw, so the rows keep the default -2.
                if (list == null)
                    return;

                // If a person has both kinds of activity, the row that comes later in the reply
                // sets the state. Example: track then invite leaves -1.
                for (UserActivity userActivity : list) {

                    ParseUser parseUser = userActivity.getPerson();
                    String objectId;

                    if(parseUser == null)
                        continue;

                    objectId = parseUser.getObjectId();

                    if (TextUtils.equals(userActivity.getType(), "track")) {
                        mTrackStatus.put(objectId, 0);
                    } else if (TextUtils.equals(userActivity.getType(), "invite")) {
                        mTrackStatus.put(objectId, -1);
                    } else {
                        mTrackStatus.put(objectId, -2);
                    }
                }

                // Redraws so the rows pick up the new states. setupExistUsers set the adapter
                // before this query began.
                contactsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending timeout from showing the empty state after the screen is left. It is
        // posted again only when getNameEmailDetails runs again.
        handler.removeCallbacks(searchingTimeout);
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);
        super.onDestroy();
    }

    // adapter class
    private class ContactsAdapter extends ArrayAdapter<Contact> {

        /**
         * The follow request this adapter has in flight; track cancels it before it starts a new
         * one.
         */
        private TrackTask mTrackTask;

        /**
         * ArrayAdapter never uses resource 0 because getView builds its own rows. The list sets
         * the row count.
         */
        public ContactsAdapter(Context context) {
            super(context, 0, alreadyInAppContacts);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reads the fragment's list directly by position.
            final Contact contact = alreadyInAppContacts.get(position);

            ContactViewHolder contactViewHolder;

            // Recycled rows reuse their view holder, which avoids findViewById. A recycled row may
            // have shown another contact, so every view and listener is set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.invite_contact_row_simple, null);
                contactViewHolder = new ContactViewHolder();
                contactViewHolder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                contactViewHolder.follow = (ImageView) convertView.findViewById(R.id.ivFollow);
                contactViewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
                contactViewHolder.contact = (TextView) convertView.findViewById(R.id.tvPhoneOrMail);

                convertView.setTag(contactViewHolder);
            } else
                contactViewHolder = (ContactViewHolder) convertView.getTag();

            // In-app rows show the user's handle and the follow icon. The other branch shows an
            // invite label and hides the icon but keeps its space.
            if (contact.isAlreadyInApplication()) {
                contactViewHolder.contact.setText("@" + contact.getUserName());

                contactViewHolder.follow.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.contact.setText("Invite to " + getString(R.string.app_name));
                contactViewHolder.follow.setVisibility(View.INVISIBLE);
            }

            contactViewHolder.name.setText(contact.getName());

            // The photo URI is always set for contacts built from the address book; a contact with
            // no photo shows the placeholder.
            CloudManager.setCircularImageWithGlide(getActivity(), contact.getPhotoUri().toString(), R.drawable.default_profile_pic_small, contactViewHolder.avatar);

            // Each tap logs an analytics event; a mail invite opens only for a contact not in the
            // app.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts), getString(R.string.ga_action_click), getString(R.string.ga_label_list_item));
                    if (!contact.isAlreadyInApplication()) {
                        inviteFriendsViaMail(contact.getEmail());
                    }
                }
            });

            // update tracking button
            ParseUser user = usersMap.get(contact.getEmail());
            if (user != null) {
                String objectId = user.getObjectId();

                // A user with no activity row gets -2, the not-following state.
                Integer trackStatus = mTrackStatus.get(objectId);
                if (trackStatus == null)
                    trackStatus = -2;

                updateTrackButton(contactViewHolder.follow, trackStatus, user, position);
            }


            return convertView;
        }

        /**
         * Maps a state to the follow icon and its click action: 0 unfollows, -1 only logs, -2
         * follows, and any other value clears both icon and listener. For anonymous users the 0
         * and -2 actions show a sign-up prompt instead.
         */
        private void updateTrackButton(final ImageView trackButton, int trackerStatus,final ParseUser user, final int position) {

            if(trackerStatus == 0) {

                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_accept, trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only a user not linked as anonymous may follow or unfollow.
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts), getString(R.string.ga_action_click), getString(R.string.ga_label_untrack));
                            try {
                                // The unfollow call runs inside the click handler. If it throws,
                                // the state stays 0 and the error is only logged.
                                ParseDao.unfollowUser(user);
                                updateTrackButton(trackButton, -2, user, position);

                                // The button is updated and the map is written too, so the new
                                // state survives row recycling when the list redraws.
                                mTrackStatus.put(user.getObjectId(), -2);
                                contactsAdapter.notifyDataSetChanged();

                            } catch (ParseException | CamoPhotoException e) {
                                Dlog.e(CLASS_NAME + ".updateTrackButton()", "Exception: " + e.getMessage(), DEBUG_THIS);
                            }

                        } else
                            Utils.promptGuestForSignUp(getActivity(), "Follow/Unfollow Button");
                    }
                });
            }
            else if (trackerStatus == -1) {

                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_requesting_track, trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A pending request's click only records an analytics event.
                        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts), getString(R.string.ga_action_click), getString(R.string.ga_label_track));
                    }
                });
            }
            else if(trackerStatus == -2) {

                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_request, trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            // The icon and the map switch to 0 before the server answers; track's
                            // listener then sets the final state.
                            CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_accept, trackButton);

                            mTrackStatus.put(user.getObjectId(), 0);
                            contactsAdapter.notifyDataSetChanged();

                            track(user, trackButton, position);

                        } else
                            Utils.promptGuestForSignUp(getActivity(), "Follow/Unfollow Button");
                    }
                });
            }
            else {
                // Unknown states leave the button blank with no click action.
                trackButton.setImageDrawable(null);
                trackButton.setOnClickListener(null);
            }
        }

        /**
         * The message/rfc822 type narrows the chooser to apps that handle mail. If no app can take
         * it, a toast is shown instead.
         */
        private void inviteFriendsViaMail(String email) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");

            i.putExtra(Intent.EXTRA_TEXT, getBodyText());
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            try {
                startActivity(Intent.createChooser(i, "Send mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }

        private String getBodyText() {

            String username = ParseUser.getCurrentUser().getUsername();
            String link = ParseSwitches.getWebAppLink(getContext());
            // The link is joined before String.format, so it becomes part of the format pattern;
            // the username fills the placeholder in the body string.
            String text = getString(R.string.fragment_settings_invite_friends_mail_body) + " " + link;

            String format = String.format(text, username);

            return format;
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the latest
         * follow request reports back through its listener. cancel(true) may also interrupt its
         * worker.
         */
        private void track(final ParseUser user, final ImageView trackButton, final int position) {

            if (mTrackTask != null) {
                mTrackTask.cancel(true);
                mTrackTask = null;
            }

            mTrackTask = new TrackTask(new FollowListener() {
                @Override
                public void onFollowResult(ParseDao.FOLLOW_STATUS result, Exception e) {
                    // Any other outcome is shown as a pending request (-1); a failed request goes back
                    // to not following (-2).
                    if (result == ParseDao.FOLLOW_STATUS.FOLLOWING) {
                        // trackButton is the view captured at click time. The map write and the
                        // redraw reapply the state to whichever row now shows this user.
                        updateTrackButton(trackButton, 0, user, position);

                        mTrackStatus.put(user.getObjectId(), 0);
                        contactsAdapter.notifyDataSetChanged();

                    } else {

                        updateTrackButton(trackButton, e == null ? -1 : -2, user, position);
                        mTrackStatus.put(user.getObjectId(), e == null ? -1 : -2);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            });
            // The user is the only argument; doInBackground follows users[0].
            mTrackTask.execute(user);

        }

        /**
         * Holds a row's child views and is stored as the row's tag.
         */
        class ContactViewHolder {
            ImageView avatar;
            ImageView follow;
            TextView name;
            TextView contact;


        }

        /**
         * AsyncTask to handle follow functionality
         */
        private class TrackTask extends AsyncTask<ParseUser, Void, ParseDao.FOLLOW_STATUS> {
            /**
             * Set on the worker thread in doInBackground and read in onPostExecute on the UI
             * thread. AsyncTask runs the two in that order.
             */
            private Exception e;
            /**
             * The listener is held for as long as the task runs, so its result always arrives.
             */
            private final FollowListener followListener;

            public TrackTask(FollowListener listener) {
                followListener = listener;
            }

            /**
             * Returns null when no status was obtained, either because the argument list was empty
             * or because an exception was thrown; e records either case. Example: a ParseException
             * leaves result null with e set, which track's listener turns into -2.
             */
            protected ParseDao.FOLLOW_STATUS doInBackground(ParseUser... users) {
                ParseDao.FOLLOW_STATUS result = null;

                if (users.length < 1) {
                    e = new Exception("follow task: incomplete argument list");
                } else {
                    try {
                        result = ParseDao.followUser(users[0]);
                    } catch (ParseException | CamoPhotoException e) {
                        this.e = e;
                        Dlog.e(CLASS_NAME + ".TrackTask()", "follow user e=" + e.getMessage(), DEBUG_THIS);
                    }
                }
                return result;
            }

            /**
             * Passes the result and the error to the listener on the UI thread.
             */
            protected void onPostExecute(ParseDao.FOLLOW_STATUS result) {
                super.onPostExecute(result);

                if (followListener != null) {
                    followListener.onFollowResult(result, e);
                }
            }
        }
    }
}
