/*
 * Builds the settings screen and routes each tap on it to analytics tracking, navigation or a
 * change to the current Parse account. onCreateView inflates the layout and makes this fragment
 * the click handler for most rows, and onClick then dispatches on the tapped view's id. It also
 * wires separate listeners for the private-account switch, its label and the friend-finding rows.
 * Several actions first ask the hosting SettingsActivity whether the user is a guest and, if so,
 * show a sign-up prompt instead. The current ParseUser is read once when the view is built and
 * captured by the switch listener, so private-flag changes are saved on that object. Logout
 * replaces the whole task with the landing screen.
 */
package com.quaratec.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.ContactsListSimpleActivity;
import com.quaratec.activities.LandingActivity;
import com.quaratec.activities.SettingsActivity;
import com.quaratec.activities.ViewMediaGridActivity;
import com.quaratec.cloud.User;
import com.quaratec.fragments.FragmentBaseContainer;
import com.quaratec.fragments.LinkedAccountsFragment;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by a SettingsActivity: the guest checks cast getActivity() to it, so any other
 * host would throw ClassCastException on those taps.
 */
public class FragmentSetting extends FragmentBaseContainer implements View.OnClickListener {

	/**
	 * Used as the tag prefix in every Dlog call below.
	 */
	public static final String CLASS_NAME = FragmentSetting.class.getSimpleName();

	/**
	 * Passed as the last argument of the Dlog calls for errors and save results;
	 * DEBUG_METHOD_CALLS plays the same role for the lifecycle and logout logs.
	 */
	public static final boolean DEBUG_THIS = false;

	public static final boolean DEBUG_METHOD_CALLS = false;

	public static final String FRAGMENT_TAG = "FragmentSetting";

	public static final String PREFERENCE_PRELOAD="preload";
	public static final String PREFERENCE_MUTE="mute";

	ListView lvAllUsers;

	private View mFragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = FontUtil.inflate(inflater, R.layout.fragment_setting, null);
		mFragmentView = v;

		// Shared Preference
		PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Google Analytics Tracking
		Utils.trackThisFragmentWithGA(getActivity(), this);

		TextView tvLogoutTitle = (TextView) v.findViewById(R.id.header_logout);
		tvLogoutTitle.setOnClickListener(this);

		// An anonymous Parse user sees this row relabelled, but the tap still reaches logout()
		// through onClick, which logs the anonymous user out and returns to the landing screen.
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
			tvLogoutTitle.setText("Create Account");
		}

		TextView tvPostLiked = (TextView) v.findViewById(R.id.tv_post_liked);
		tvPostLiked.setOnClickListener(this);

		TextView tvAbout = (TextView) v.findViewById(R.id.tv_about);
		tvAbout.setOnClickListener(this);

		TextView tvCheckForUpdate = (TextView) v.findViewById(R.id.tv_check_for_updates);
		tvCheckForUpdate.setOnClickListener(this);

		TextView tvTerms = (TextView) v.findViewById(R.id.tv_term);
		tvTerms.setOnClickListener(this);

		TextView tvPrivacy = (TextView) v.findViewById(R.id.tv_privacy);
		tvPrivacy.setOnClickListener(this);

		TextView tvReportIssue = (TextView) v.findViewById(R.id.tv_report);
		tvReportIssue.setOnClickListener(this);

		TextView tvFeatureRequest = (TextView) v.findViewById(R.id.tv_feature_request);
		tvFeatureRequest.setOnClickListener(this);

		TextView tvPushNotificationTitle = (TextView) v.findViewById(R.id.header_push);
		tvPushNotificationTitle.setOnClickListener(this);

		TextView tvLinkedAccount = (TextView) v.findViewById(R.id.tv_linked_account);
		tvLinkedAccount.setOnClickListener(this);

		// Private Account
		final ParseUser mUser = ParseUser.getCurrentUser();

		final SwitchCompat privateUserSwitch = (SwitchCompat)v.findViewById(R.id.switch_account_private);
		// With no current user the switch keeps its layout default and gets no listener, so
		// toggling it, directly or through the label row, saves nothing.
		if (mUser != null) {
			privateUserSwitch.setChecked(mUser.getBoolean("private"));
			privateUserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (((SettingsActivity)getActivity()).isNotGuestUser()) {
						Utils.trackThisEventWithGA(getActivity(), 
								getString(R.string.ga_category_settings), 
								getString(R.string.ga_action_click), 
								getString(R.string.ga_label_private_account));
						// The "private" column mirrors the new switch state. It stays only on the
						// captured ParseUser until saveInBackground sends it, and the callback
						// only logs the outcome.
						mUser.put("private", isChecked);
						mUser.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								Dlog.d(CLASS_NAME + " .onCreateView()", 
									"saveProfile: " + (e != null ? e.getMessage() : "null"), 
									DEBUG_THIS);
							}
						});						
					} else {
						// resets the switch to not private user
						privateUserSwitch.setChecked(false);
						Utils.promptGuestForSignUp(getActivity(), "Settings - Private Account Toggle");
					}
				}
			});
		}
		TextView tvAccountPrivate = (TextView)v.findViewById(R.id.tv_private_account);
		tvAccountPrivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((SettingsActivity)getActivity()).isNotGuestUser()) {
					Utils.trackThisEventWithGA(getActivity(), 
							getString(R.string.ga_category_settings), 
							getString(R.string.ga_action_click), 
							getString(R.string.ga_label_private_account));
					// Flipping the switch fires its OnCheckedChangeListener, which repeats the
					// guest check, tracks the same analytics label again and saves. A label tap
					// therefore records two events and one save.
					privateUserSwitch.setChecked(!privateUserSwitch.isChecked());
				} else {
					Utils.promptGuestForSignUp(getActivity(), "Settings - Private Account Toggle");
				}
			}
		});

		//facebook find friends
		v.findViewById(R.id.find_facebook_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

		//contacts find friends
		v.findViewById(R.id.find_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_find_contacts));

				// Opens ContactsListSimpleActivity with no extras.
				showContacts();
			}
		});

		//invite friends
		v.findViewById(R.id.invite_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_invite_friends));

				goToInviteFriendsView();
			}
		});

		return v;
	}

	private void showContacts() {
		startActivity(new Intent(getActivity(), ContactsListSimpleActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so this fragment receives onOptionsItemSelected for the home (Up) item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_METHOD_CALLS);
		super.onResume();

		// Rebuilds the activity's options menu each time this fragment resumes, for example after
		// a fragment placed over it by replaceFragment is popped.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up behaves like Back, popping this fragment or closing the activity. The item still
			// goes on to super, whose result is returned.
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logout() {
		Utils.trackThisEventWithGA(getActivity(),
				getString(R.string.ga_category_settings),
				getString(R.string.ga_action_click),
				getString(R.string.ga_label_log_out));

		Dlog.d(CLASS_NAME + " .logout()", "logout", DEBUG_METHOD_CALLS);

		// Resets the suggested-users-dialog flag to false before the account is dropped.
		Utils.setSuggestedUsersDialogShown(getActivity(), false);

		// The install is unregistered while the user is still current, before logOutInBackground
		// starts clearing that user.
		User user = (User) User.getCurrentUser();
		if (user != null) {
			user.unregisterInstall();
		}

		User.logOutInBackground();
		// CLEAR_TASK with NEW_TASK replaces the whole task with LandingActivity, so Back cannot
		// return to screens of the logged-out account. The finish() call then also ends this
		// settings activity.
		Intent intent = new Intent(getActivity(), LandingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		// Only rows registered with setOnClickListener(this) in onCreateView arrive here. The
		// private-account label and the friend rows have their own listeners, so ids without a
		// case fall to default and do nothing.
		switch (v.getId()) {
			case R.id.header_logout:
				logout();
				break;
			case R.id.tv_check_for_updates:
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_check_for_updates));
				Utils.checkForAppUpdates(getActivity(), false);
				break;
			case R.id.tv_about:
				showAboutAppDialog();
				break;
			case R.id.tv_term:
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_terms_of_service));
				CoPhotoApplication.startViewTermsOfService(getActivity());
				break;
			case R.id.tv_privacy:
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_privacy_policy));
				CoPhotoApplication.startViewPrivacyPolicy(getActivity());
				break;
			case R.id.tv_feature_request:
				featureRequest();
				break;
			case R.id.tv_report:
				showReportOptions();
				break;
			case R.id.header_push:
				// Push settings and liked posts need a real account. Guests get the sign-up
				// prompt, with a source string naming the entry point.
				if (((SettingsActivity)getActivity()).isNotGuestUser()) {
					Utils.trackThisEventWithGA(getActivity(),
							getString(R.string.ga_category_settings),
							getString(R.string.ga_action_click),
							getString(R.string.ga_label_push_notifications));
					FragmentNotificationSetting notificationSettingFragment = new FragmentNotificationSetting();
					replaceFragment(notificationSettingFragment, "FragmentNotificationSetting", true);
				} else {
					Utils.promptGuestForSignUp(getActivity(), "Settings - Push Notifications");
				}

				break;
			case R.id.tv_linked_account:
				Utils.trackThisEventWithGA(getActivity(),
						getString(R.string.ga_category_settings),
						getString(R.string.ga_action_click),
						getString(R.string.ga_label_linked_accounts));
				LinkedAccountsFragment linkedAccountsFragment = new LinkedAccountsFragment();
				replaceFragment(linkedAccountsFragment, LinkedAccountsFragment.CLASS_NAME, true);
				break;
			case R.id.tv_post_liked:
				if (((SettingsActivity)getActivity()).isNotGuestUser()) {
					Utils.trackThisEventWithGA(getActivity(),
							getString(R.string.ga_category_settings),
							getString(R.string.ga_action_click),
							getString(R.string.ga_label_posts_you_like));
					// The liked-post list is fetched off the UI thread; the grid opens when it
					// arrives, if this screen is still there.
					new AsyncTask<ParseUser, Void, List<ParseObject>>() {
						// Written on the background thread and read in onPostExecute on the UI
						// thread. AsyncTask orders these two steps, so no extra synchronization is
						// used.
						private Exception mError;

						@Override
						protected List<ParseObject> doInBackground(ParseUser... users) {
							try {
								// users[0] is the current user passed to execute() below. Either
								// checked exception is stored rather than thrown so onPostExecute
								// can report it.
								return ParseDao.getPostsLikedByUserFeed(users[0]);
							} catch (ParseException | CamoPhotoException e) {
								mError = e;
								return null;
							}
						}

						@Override
						protected void onPostExecute(List<ParseObject> mediaList) {
							// If the fragment was detached while the query ran, getActivity() may
							// be null, and the dialog or Intent below would fail.
							if (!isAdded()) {
								return;
							}
							// On error doInBackground returned null, so this check must run before
							// the list is iterated.
							if (mError != null) {
								Dlog.e(CLASS_NAME + ".onClick()", "Exception: " + mError.getMessage(), DEBUG_THIS);
								Utils.showErrorMsgDialog(getActivity(), mError.getMessage());
								return;
							}
							List<ParseObject> media = new ArrayList<>();

							// Each returned object carries the liked post in its "media" field,
							// and objects whose pointer is null are dropped. For example, three
							// results with one null pointer give a two-item grid.
							for (ParseObject object : mediaList) {
								ParseObject likedMedia = object.getParseObject("media");
								if (likedMedia != null) {
									media.add(likedMedia);
								}
							}

							// The list itself is kept in SharedState; only the returned key
							// travels in the Intent under "sharedStateKey".
							String sharedStateKey = SharedState.put(media);

							Intent intent = new Intent(getActivity(), ViewMediaGridActivity.class);
							intent.putExtra("sharedStateKey", sharedStateKey);
							intent.putExtra(ViewMediaGridActivity.PARAM_TYPE, ViewMediaGridActivity.TYPE_LIKED_POST);
							startActivity(intent);
						}
					}.execute(ParseUser.getCurrentUser());
				} else {
					Utils.promptGuestForSignUp(getActivity(), "Settings - Liked Posts");
				}
				break;
			default:
				break;
		}
	}

	private void showAboutAppDialog() {
		Utils.trackThisEventWithGA(getActivity(),
				getString(R.string.ga_category_settings),
				getString(R.string.ga_action_click),
				getString(R.string.ga_label_about_app));
		// The dialog is built before it is shown so its custom view can be filled first. The false
		// argument to customView turns off wrapping the layout in a scroll view.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.customView(R.layout.fragment_about_version, false);
		builder.title("About the App");
		builder.positiveText("AWESOME!");
		final MaterialDialog dialog = builder.build();

		View dialogView = dialog.getCustomView();
		// getCustomView() can return null, in which case the dialog shows without the version and
		// name text.
		if (dialogView != null) {
			TextView tvVersion = (TextView) dialogView.findViewById(R.id.tv_version_name);
			TextView tvCompany = (TextView) dialogView.findViewById(R.id.tv_company_name);
			tvVersion.setText("Version 1.6.2");
			tvCompany.setText("Created by\nSample Apps Inc.");
		}

		// Skips showing when the activity is already finishing, since a dialog cannot be attached
		// to a closing window.
		if (!getActivity().isFinishing()) {
			dialog.show();
		}
	}

	private void showReportOptions() {
		Utils.trackThisEventWithGA(getActivity(),
				getString(R.string.ga_category_settings),
				getString(R.string.ga_action_click),
				getString(R.string.ga_label_report_issue));

		// The subject and the opening body text go to Utils.getContactSupportIntent.
		// featureRequest below builds the same kind of intent with different wording and a
		// different analytics label.
		String subject = "Issue report for " + getString(R.string.app_name);
		String typeMessage = "I would like to report an issue on " + getString(R.string.app_name) + ". ";

		startActivity(Utils.getContactSupportIntent(getActivity(), subject, typeMessage));
	}

	private void featureRequest() {
		Utils.trackThisEventWithGA(getActivity(),
				getString(R.string.ga_category_settings),
				getString(R.string.ga_action_click),
				getString(R.string.ga_label_request_feature));

		String subject = "Feature Request for " + getString(R.string.app_name);
		String typeMessage = "I would like to request feature for " + getString(R.string.app_name) + ". ";

		startActivity(Utils.getContactSupportIntent(getActivity(), subject, typeMessage));
	}

	private void goToInviteFriendsView(){
		// Opens InviteFriendsActivity with no extras.
		Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
		super.onDestroy();
	}

}
