/*
 * Shows one media post with its comments in a list whose first row is the post itself, and lets a
 * signed-in user add, like, unlike, delete or report comments and act on the post. The media
 * arrives either through a SharedState key or by id lookup; setMedia then builds a CommentStream,
 * wraps it in CommentStreamAdapter and calls update to fill it. Comment row i sits at adapter
 * position i + 1, because position 0 is always the media header, and every scroll and notify call
 * applies that offset. Guests, detected with ParseAnonymousUtils, are sent to a sign-up prompt
 * instead of acting. On back or post deletion the media is handed back to the caller through
 * SharedState together with a result code.
 */
package com.quaratec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CommentStream;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.Stream;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.feed.ActivityActionPicker;
import com.quaratec.fragments.FragmentHomeFeed;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.widget.MediaViewHolder;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * The activity is registered as the media's listener while it holds a post, and clears that
 * registration in onPause.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CommentActivity extends AppCompatActivity implements Media.Listener {

	public static final boolean DEBUG_THIS          = false;
	public static final boolean DEBUG_METHOD_CALLS  = false;

	/**
	 * Intent extras and result codes shared with the screens that start this activity; POSITION_*
	 * values select where the list lands once comments have loaded.
	 */
	public static final  String  EXTRA_POSITION_IN_LIST       = "position_in_list";
	public static final  String  CLASS_NAME                    = CommentActivity.class.getSimpleName();
	public static final  String  EXTRA_COMMENT_VIEW_POSITION   = "CLICKED_ON_COMMENT";
	public static final  String  SHOW_COMMENT_ID               = "showCommentId";
	public static final  int     RESULT_DELETE_MEDIA           = 1337;
	public static final  int     REQUEST_TRACKING              = 1338;
	public static final  String  PARAM_ID                      = "id";
	public static final  int     POSITION_TOP                  = 0;
	public static final  int     POSITION_FIRST_COMMENT        = 1;
	public static final  int     POSITION_LAST_COMMENT         = 2;
	public static final  int     RESULT_CODE_COMMENT_CREATED   = 996;

	// Media passed to this activity
	private Media            mMedia;
	/**
	 * Created in setMedia for the current media and read by both the activity and the adapter; it
	 * is null until a media has been set.
	 */
	private CommentStream    mCommentStream;
	/**
	 * Echoed back in the delete result so the caller can tell which list entry went away; it keeps
	 * 0 when the extra is never passed.
	 */
	private int mMediaPositionInList;

	private ActivityActionPicker mActivityActionPicker;
	private FeedActionPicker     mFeedActionPicker;

	// View types of the comment list
	private int                  COMMENT_HEADER      = 0;
	/**
	 * COMMENT_HEADER doubles as the header's view type and its adapter position, so any row at
	 * position 0 is treated as the header.
	 */
	private int                  LIST_ITEM           = 1;

	private RecyclerView         mRvCommentList;
	private CommentStreamAdapter mCommentStreamAdapter;

	private EditText    mEtUserComment;
	private ImageButton mIbSubmitComment;

	// Swapped depending on whether the comment box has text
	private FrameLayout mFlCreateCommentContainer;
	/**
	 * Shown in place of the submit button while the comment box is empty; afterTextChanged swaps
	 * the two.
	 */
	private ImageButton mIbCreateCommentProfileImage;

	/**
	 * Set when the header row is created and reused by onBindViewHolder to toggle the divider
	 * under the post.
	 */
	private MediaViewHolder mMediaViewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", false);

		super.onCreate(savedInstanceState);

		Utils.trackThisActivityWithGA(this);

		setContentView(R.layout.activity_comments);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Utils.initActionBar(this, true, "Comments", false);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// When the remote switch asks for logout, the user sees the message and logout runs once
		// the dialog is dismissed, whichever way it is closed.
		ParseSwitches parseSwitches = ParseSwitches.getInstance();
		if (parseSwitches.shouldLogout()) {
			MaterialDialog materialDialog = Utils.showMsgConfirmationDialog(this, "Logout", parseSwitches.getLogOutMessage(), "OK");
			materialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CoPhotoApplication.logout(CommentActivity.this);
				}
			});
		}

		mActivityActionPicker = new ActivityActionPicker(this, mActivityActionProvider);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mRvCommentList = (RecyclerView) findViewById(R.id.comments_rv_comments_list);
		assert mRvCommentList != null;
		mRvCommentList.setLayoutManager(mLayoutManager);
		// Fixed size lets the list skip re-measuring itself when rows change; its size comes from
		// the layout, not from the number of comments.
		mRvCommentList.setHasFixedSize(true);

		mFlCreateCommentContainer = (FrameLayout) findViewById(R.id.comments_view_fl_post_reply_container);
		mEtUserComment = (EditText) findViewById(R.id.comments_view_et_reply_box);
		mIbCreateCommentProfileImage = (ImageButton) findViewById(R.id.comments_view_iv_post_reply_image);
		mIbSubmitComment = (ImageButton) findViewById(R.id.comments_view_iv_post_reply_submit);

		assert mIbSubmitComment != null;
		mIbSubmitComment.setOnClickListener(mCommentOnClickListener);
		// The click handler calls mMedia.comment, so submitting before setMedia has run would fail
		// on a null media.
		mIbSubmitComment.setEnabled(false); // Button will be enabled once the mMedia is found

		User user = (User) ParseUser.getCurrentUser();
		if (user != null && user.getPicture() != null) {
			Glide.with(this)
					.load(user.getPicture().getUrl())
					.placeholder(R.drawable.default_profile_pic_small)
					.into(mIbCreateCommentProfileImage);
		}

		// Prompt user to sign up if they are a guest
		mEtUserComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// isLinked is true for anonymous (guest) sessions, so only guests get the
					// prompt; focusing the box is allowed either way.
					if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
						Utils.promptGuestForSignUp(CommentActivity.this, "EditText Comment");
					}
				}
			}
		});

		mEtUserComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box after a submit also runs this, which brings the profile image
				// back and hides the submit button.
				if (s.length() > 0) {
					mIbCreateCommentProfileImage.setVisibility(View.GONE);
					mIbSubmitComment.setVisibility(View.VISIBLE);
				} else {
					mIbCreateCommentProfileImage.setVisibility(View.VISIBLE);
					mIbSubmitComment.setVisibility(View.GONE);
				}
			}
		});

		mFeedActionPicker = new FeedActionPicker(this, mMediaActionProvider);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// fetchMedia runs again from onResume, which follows onCreate, so the extras are read
			// twice on first launch.
			fetchMedia(extras);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Utils.trackThisEventWithGA(this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
				onBackPressed(); // mimic default functionality
				break;
		}
		// Passing the item on after handling home keeps any other menu handling of the superclass
		// in place.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground reloads from the same intent, and setMedia then replaces
		// the stream and adapter built earlier.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fetchMedia(extras);
		}
	}

	private void fetchMedia(Bundle extras) {

		Dlog.d(CLASS_NAME + " .fetchMedia()", "fetchMedia", false);

		// getInt is only reached when the key exists; the -1 default applies only if the stored
		// value is not an int.
		if (extras.containsKey(EXTRA_POSITION_IN_LIST)) {
			mMediaPositionInList = extras.getInt(EXTRA_POSITION_IN_LIST, -1);
		}

		// A SharedState key wins over an id, and an id is only fetched when no key is present; if
		// the key maps to nothing, no media is set and the submit button stays disabled.
		if (extras.containsKey("sharedStateKey")) {
			Media media = (Media) SharedState.get(extras.getString("sharedStateKey"));
			if (media != null) {
				setMedia(media);
			}
		} else if (extras.containsKey(PARAM_ID)) {
			setProgressBarIndeterminateVisibility(true);
			Media.getById(extras.getString(PARAM_ID), new GetCallback<Media>() {
				@Override
				public void done(Media object, ParseException e) {
					setProgressBarIndeterminateVisibility(false);
					// A null result without an exception is handled the same way as a failed
					// lookup, so handleException can receive null.
					if (e != null || object == null) {
						handleException(e);
					} else {
						setMedia(object);
					}
				}
			});
		}
	}

	private void setMedia(Media media) {

		Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + media, false);

		// Order matters: the adapter needs the stream, and the submit button is only enabled once
		// the media it posts to exists.
		if (media != null) {
			mMedia = media;
			mMedia.setListener(this);
			mCommentStream = new CommentStream(mMedia);
			mCommentStreamAdapter = new CommentStreamAdapter(mCommentStream);
			mRvCommentList.setAdapter(mCommentStreamAdapter);
			mIbSubmitComment.setEnabled(true);
			// forceSync false means the stream is fetched only while it holds no items;
			// scrollToBottom true lets update apply the intent's scroll target.
			update(false, true);
		}
	}

	private ActivityActionPicker.ActivityActionProvider mActivityActionProvider = new ActivityActionPicker.ActivityActionProvider() {
		@Override
		public void delete(UserActivity feedItem) {
			Dlog.d(CLASS_NAME + " .delete()", "mActivityActionProvider.delete: " + feedItem, false);

			// The position must be read before remove, since afterwards the item can no longer be
			// found; for stream index 2 the removed adapter row is 3.
			int positionOfItem = mCommentStream.findPosition(feedItem);
			mMedia.uncomment(feedItem);
			mCommentStream.remove(feedItem);
			// The media header occupies the first adapter position
			mCommentStreamAdapter.notifyItemRemoved(positionOfItem + 1);
		}

		@Override
		public void report(UserActivity feedItem) {
			Dlog.d(CLASS_NAME + " .reportDialogBuilder()", "mActivityActionProvider.reportDialogBuilder: " + feedItem, false);

			ReportDialogBuilder reportDialogBuilder = new ReportDialogBuilder(CommentActivity.this, feedItem);
			reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content)).startReportOptionDialog();
		}
	};

	private View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

				Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_comment));

				// Sends the Done editor action to the box before its text is read, the same as
				// pressing Done on the keyboard.
				mEtUserComment.onEditorAction(EditorInfo.IME_ACTION_DONE);
				// Trimming means a comment of only spaces counts as empty and is never sent.
				String comment = mEtUserComment.getText().toString().trim();
				Dlog.d(CLASS_NAME + " .mCommentOnClickListener()", "mCommentOnClickListener.onClick: '" + comment + "'", false);

				// Do not create comment if there is nothing in the text field
				if (!comment.equals("")) {
					setInProgress(true);
					// The box is emptied at once, before the server answers, so the user can't
					// send the same text twice while the request runs.
					mEtUserComment.getText().clear();
					mMedia.comment(comment, new FunctionCallback<UserActivity>() {
						@Override
						public void done(UserActivity object, ParseException e) {
							setInProgress(false);
							// A failed save adds no row; the text goes back into the box with a toast.
							if (e != null) {
								mEtUserComment.setText(comment);
								Toast.makeText(CommentActivity.this, R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
								return;
							}
							// With 3 comments the list has 4 rows; after the add the size is 4,
							// and index 3 shows at adapter position 4, which equals the new size.
							mCommentStream.add(object);
							// The new comment is the last item; the media header shifts it by one
							mCommentStreamAdapter.notifyItemInserted(mCommentStream.size());
							mRvCommentList.smoothScrollToPosition(mCommentStream.size());
						}
					});
				}
			} else {
				Utils.promptGuestForSignUp(CommentActivity.this, "Submit Comment");
			}
		}
	};

	private FeedActionPicker.MediaActionProvider mMediaActionProvider = new FeedActionPicker.MediaActionProvider() {
		@Override
		public void delete(Media feedItem) {

			Dlog.d(CLASS_NAME + " .delete()", "MediaActionProvider.delete: " + feedItem, false);

			Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_delete_post));

			// The delete is started in the background and the activity finishes without waiting
			// for its result, so the caller gets the deleted media straight away through
			// SharedState.
			feedItem.deleteInBackground();

			Intent intent = new Intent().putExtra("sharedStateKey", SharedState.put(feedItem)).putExtra(EXTRA_POSITION_IN_LIST, mMediaPositionInList);
			setResult(RESULT_DELETE_MEDIA, intent);
			finish();
		}

		@Override
		public void delete(ForumThread feedItem) {
		}

		@Override
		public void report(Media feedItem) {

			Dlog.d(CLASS_NAME + " .reportDialogBuilder()", "MediaActionProvider.reportDialogBuilder: " + feedItem, false);

			Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_report));

			ReportDialogBuilder reportDialogBuilder = new ReportDialogBuilder(CommentActivity.this, feedItem);
			reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content)).startReportOptionDialog();
		}

		@Override
		public void report(ForumThread feedItem) {
		}

		@Override
		public void editMediaCaption(Media feedItem, RecyclerView.ViewHolder holder) {

			Dlog.d(CLASS_NAME + " .editMediaCaptionStart()", "MediaActionProvider.editCaption: " + feedItem, false);

			Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_edit_btn));

			if (feedItem != null) {
				// Opens the caption editor with the home feed's request code; this activity
				// defines no onActivityResult to receive its answer.
				CoPhotoApplication.goToEditPostTextActivity(CommentActivity.this, null, feedItem, FragmentHomeFeed.REQUEST_EDIT_POST);
			}
		}

		@Override
		public void editThread(ForumThread feedItem, RecyclerView.ViewHolder holder) {
		}
	};

	private void update(boolean forceSync, final boolean scrollToBottom) {

		Dlog.d(CLASS_NAME + " .update()", "update: syncStream = " + forceSync, false);

		// Without forceSync, a stream that already has items is only redrawn, and no scroll target
		// from the intent is applied.
		if (mCommentStream.size() == 0 || forceSync) {
			setInProgress(true);
			// The callback runs whether or not the sync failed, so the list is redrawn with
			// whatever the stream holds even after an error toast.
			mCommentStream.sync(100, true, new Stream.Callback() {
				@Override
				public void done(int count, int actual, Exception e) {
					setInProgress(false);
					if (e != null) {
						Toast.makeText(CommentActivity.this, R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
					}
					mCommentStreamAdapter.notifyDataSetChanged();
					if (scrollToBottom) {
						Bundle extras = getIntent().getExtras();
						// POSITION_LAST_COMMENT scrolls to adapter position size(), which is the
						// last comment because of the header; POSITION_FIRST_COMMENT is 1, the
						// first comment's adapter position.
						if (extras != null && extras.containsKey(EXTRA_COMMENT_VIEW_POSITION)) {
							int position = extras.getInt(EXTRA_COMMENT_VIEW_POSITION, POSITION_TOP);
							if (position == POSITION_LAST_COMMENT) {
								mRvCommentList.smoothScrollToPosition(mCommentStream.size()); // Scroll to the bottom
							} else if (position == POSITION_FIRST_COMMENT) {
								mRvCommentList.smoothScrollToPosition(POSITION_FIRST_COMMENT); // Scroll to the first comment
							} else {
								mRvCommentList.scrollToPosition(POSITION_TOP);    // Scroll to the top without animation (Default behavior)
							}
						}
					}
					// This runs after the scroll above, so a matching comment id takes priority;
					// for a match at stream index 4 the list jumps to adapter row 5. Without a
					// match the earlier scroll stays.
					if (getIntent().getStringExtra(SHOW_COMMENT_ID) != null) {
						String showCommentId = getIntent().getStringExtra(SHOW_COMMENT_ID);
						for (int i = 0; i < mCommentStream.size(); i++) {
							if (((UserActivity) mCommentStream.get(i)).getObjectId().equals(showCommentId)) {
								mRvCommentList.scrollToPosition(i + 1); // the header takes position 0
								break;
							}
						}
					}
				}
			});
		} else {
			mCommentStreamAdapter.notifyDataSetChanged();
		}
	}

	private void setInProgress(boolean inProgress) {
		// Every progress change in this screen goes through here, including the comment submit and
		// the stream sync.
		setProgressBarIndeterminateVisibility(inProgress);
	}

	@Override
	public void onActionCompleted(Media mediaPost, int action, Exception e) {
	}

    /* Misc */

	private void handleException(Exception e) {

		Dlog.d(CLASS_NAME + " .handleException()", "handleException: " + (e != null ? e.getMessage() : "null"), false);

		// Showing a dialog on an activity that is already finishing would have no window to attach
		// to, so that case is skipped.
		if (!isFinishing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.comment_activity_title_not_found);
			alertDialog.setMessage(R.string.comment_activity_post_not_found);
			// Non-cancelable so that the only way out is OK, which always finishes the activity.
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.create().show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMedia != null) {
			// Undoes the setListener call in setMedia so the media no longer calls back into a
			// paused activity.
			mMedia.setListener(null);
		}
	}

	@Override
	public void onBackPressed() {
		// The keyboard is hidden first, while the edit box still has a window token.
		closeKeyboard();
		Intent returnIntent = new Intent();
		// Every back press returns this code, whether or not a comment was posted, and hands the
		// current media back under a new SharedState key.
		returnIntent.putExtra("sharedStateKey", SharedState.put(mMedia));
		setResult(RESULT_CODE_COMMENT_CREATED, returnIntent);
		finish();
	}

	private void closeKeyboard() {
		if (mEtUserComment != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(mEtUserComment.getWindowToken(), 0);
		}
	}

	/**
	 * Maps adapter positions to rows: position 0 is the media header and position p greater than 0
	 * shows stream item p - 1. getItemCount is always size() + 1 when a stream exists.
	 */
	private class CommentStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final int COLOR_DEFAULT,
				COLOR_PRIMARY;
		private final CommentStream mAdapterCommentStream;

		public CommentStreamAdapter(CommentStream adapterCommentStream) {
			this.mAdapterCommentStream = adapterCommentStream;
			this.COLOR_DEFAULT = Color.parseColor("#a7a9ac");
			// Resolved once per adapter and then used by each row's like count, for the not-liked
			// and liked states.
			this.COLOR_PRIMARY = ContextCompat.getColor(CommentActivity.this, R.color.primary);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			RecyclerView.ViewHolder vh;

			if (viewType == COMMENT_HEADER) {
				// The header holder is stored on the activity so that onBindViewHolder can reach
				// its divider later.
				mMediaViewHolder = new MediaViewHolder(CommentActivity.this);
				vh = new CommentHeader(mMediaViewHolder);
			} else {
				View view = FontUtil.inflate(LayoutInflater.from(CommentActivity.this), R.layout.comment_row_item, parent, false);
				vh = new CommentViewHolder(view);
			}

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// Compares the position with COMMENT_HEADER rather than reading the holder type,
			// relying on the header always being at position 0.
			if (position == COMMENT_HEADER) {
				// The divider under the post is hidden only when the stream is empty, so with zero
				// comments the header ends cleanly.
				if (mAdapterCommentStream != null && mAdapterCommentStream.size() == 0) {
					mMediaViewHolder.mViewBottomDivider.setVisibility(View.GONE);
				} else {
					mMediaViewHolder.mViewBottomDivider.setVisibility(View.VISIBLE);
				}
			} else {
				CommentViewHolder holder = (CommentViewHolder) viewHolder;
				holder.init();
			}
		}

		@Override
		public int getItemCount() {
			if (mAdapterCommentStream != null) {
				// With 0 comments this returns 1, so the post header is shown even before any
				// comment loads.
				return mAdapterCommentStream.size() + 1;
			} else {
				return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return position == COMMENT_HEADER ? COMMENT_HEADER : LIST_ITEM;
		}

		public class CommentViewHolder extends RecyclerView.ViewHolder {

			/**
			 * The comment shown by this row; it is reassigned on every bind and read by all of the
			 * row's listeners.
			 */
			private UserActivity mUserActivity;

			private TextView           mDateTextView,
					mUserNameTextView,
					mTvUserComment,
					mTvLikeCount;

			private ImageButton mIbLikeIcon;
			private ImageView mIvUserProfileImage;

			/**
			 * Local copy of the displayed count and like state, so a like or unlike can update the
			 * view at once and step the count by one.
			 */
			private int    mLikeCount;

			private boolean mCurrentUserLikes       = false;

			private RelativeLayout mCommentRowContainer;

			public CommentViewHolder(View itemView) {
				super(itemView);
				mCommentRowContainer = (RelativeLayout) itemView.findViewById(R.id.comment_row_item_rr_comment_row_container);
				mIvUserProfileImage = (ImageView) itemView.findViewById(R.id.comment_row_item_iv_user_avatar);
				mIbLikeIcon = (ImageButton) itemView.findViewById(R.id.comment_row_item_ib_like_comment_icon);
				mUserNameTextView = (TextView) itemView.findViewById(R.id.comment_row_item_tv_user_name);
				mTvUserComment = (TextView) itemView.findViewById(R.id.comment_row_item_tv_user_comment);
				mDateTextView = (TextView) itemView.findViewById(R.id.comment_row_item_tv_comment_time_stamp);
				mTvLikeCount = (TextView) itemView.findViewById(R.id.comment_row_item_tv_comment_like_count);
			}

			public void init() {

				// The media header occupies the first adapter position
				int position = getAdapterPosition() - 1;
				mUserActivity = (UserActivity) mAdapterCommentStream.get( position );

				setupUser(mUserActivity.getUser());

				List<String> likes = mUserActivity.getDataLikes();
				// A null likes list counts as 0 likes; the count comes from the stored list, not
				// from any earlier tap.
				setLikeDislike(mUserActivity.likedByCurrentUser(), likes != null ? likes.size() : 0);

				mTvUserComment.setText(Utils.highlightTags(mUserActivity.getDataCaption(), CommentActivity.this));
				mDateTextView.setText(Utils.formatDate(mUserActivity.getCreatedAt()));

				// Set like or unlike listeners depending on whether the current user already likes this comment
				if (mCurrentUserLikes) {
					mIbLikeIcon.setOnClickListener(unlikeCommentListener);
					mTvLikeCount.setOnClickListener(unlikeCommentListener);
				} else {
					mIbLikeIcon.setOnClickListener(likeCommentListener);
					mTvLikeCount.setOnClickListener(likeCommentListener);
				}

				mCommentRowContainer.setOnLongClickListener(openExtraActionsOnLongClick);

				// Setup TextView with clickable links
				mTvUserComment.setMovementMethod(LinkMovementMethod.getInstance());
				// The comment text gets its own long-click handler because LinkMovementMethod
				// takes touch events on the text, so the row's handler would not see them there.
				mTvUserComment.setOnLongClickListener(openExtraActionsOnLongClickWithLinkHandling);
			}

			private void setupUser(ParseUser user) {
				if (user != null) {
					// Profile Picture
					if (user.getParseFile("picture") != null && user.getParseFile("picture").getUrl() != null) {
						Glide.with(CommentActivity.this)
								.load(user.getParseFile("picture").getUrl())
								.placeholder(R.drawable.default_profile_pic_small)
								.transform(new GlideCircleTransform(CommentActivity.this))
								.into(mIvUserProfileImage);
					} else {
						Glide.with(CommentActivity.this)
								.load(R.drawable.default_profile_pic_small)
								.transform(new GlideCircleTransform(CommentActivity.this))
								.into(mIvUserProfileImage);
					}

					// UserName
					if (user.getUsername() != null) {
						mUserNameTextView.setText(user.getUsername());
					} else {
						mUserNameTextView.setText(getResources().getText(R.string.unknown_username));
					}

					mIvUserProfileImage.setOnClickListener(goToUserProfile);
					mUserNameTextView.setOnClickListener(goToUserProfile);
				} else {
					// Profile Picture
					Glide.with(CommentActivity.this)
							.load(R.drawable.default_profile_pic_small)
							.transform(new GlideCircleTransform(CommentActivity.this))
							.into(mIvUserProfileImage);

					// UserName
					mUserNameTextView.setText(getResources().getText(R.string.unknown_username));
				}
			}

			private void setLikeDislike(boolean likes, int likeCount) {

				// Stores the state first so the next tap and the revert paths read the value now
				// on screen.
				mCurrentUserLikes = likes;
				mLikeCount = likeCount;

				int likeTvColor = COLOR_DEFAULT;
				if (likes) {
					mIbLikeIcon.setImageResource(R.drawable.ic_vector_vote_up_selected);
					likeTvColor = COLOR_PRIMARY;
				} else {
					mIbLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
				}

				// Set like count TV
				mTvLikeCount.setText(String.valueOf(likeCount));
				// The like count's color follows the state: primary color when liked, the default
				// color otherwise.
				mTvLikeCount.setTextColor(likeTvColor);
			}

			// Listener for the like button, uses boolean to determine if image is highlighted or not
            View.OnClickListener likeCommentListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests can't like; only unlike skips this guest check, which a guest should
                    // not reach because a guest's comments are not shown as liked.
                    if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

                        Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_like_icon));

                        // Disable the like button's listener without hiding button (in order to avoid spamming)
                        mIbLikeIcon.setOnClickListener(null);
                        mTvLikeCount.setOnClickListener(null);

                        // Optimistic update: with 4 likes and not liked, the row shows liked with
                        // 5 before the server answers.
                        setLikeDislike(!mCurrentUserLikes, mLikeCount + 1);
                        mUserActivity.likeInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    // Re-enable the like button's listener now that we have saved this activity
                                    mIbLikeIcon.setOnClickListener(unlikeCommentListener);
                                    mTvLikeCount.setOnClickListener(unlikeCommentListener);
                                } else {
                                    if (BuildConfig.DEBUG_MODE) {
                                        e.printStackTrace();
                                    }
                                    // mCurrentUserLikes is now true, so negating it restores not
                                    // liked, and 5 - 1 brings the count back to 4, along with the
                                    // like listener.
                                    setLikeDislike(!mCurrentUserLikes, mLikeCount - 1);
                                    mIbLikeIcon.setOnClickListener(likeCommentListener);
                                    mTvLikeCount.setOnClickListener(likeCommentListener);
                                    Toast.makeText(CommentActivity.this, R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else {
                        Utils.promptGuestForSignUp(CommentActivity.this, "Like Button");
                    }
                }
            };

			View.OnClickListener unlikeCommentListener  = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_like_icon));

					// Disable the like button's listener without hiding button (in order to avoid spamming)
					mIbLikeIcon.setOnClickListener(null);
					mTvLikeCount.setOnClickListener(null);

					// Mirrors the like flow: a liked row with 5 shows not liked with 4 at once,
					// and both listeners stay detached until the save finishes.
					setLikeDislike(!mCurrentUserLikes, mLikeCount - 1);
					mUserActivity.unlikeInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								mIbLikeIcon.setOnClickListener(likeCommentListener);
								mTvLikeCount.setOnClickListener(likeCommentListener);
							} else {
								if (BuildConfig.DEBUG_MODE) {
									e.printStackTrace();
								}
								// Restores liked and adds the like back, then reattaches the
								// unlike listener so another try is possible.
								setLikeDislike(!mCurrentUserLikes, mLikeCount + 1);
								mIbLikeIcon.setOnClickListener(unlikeCommentListener);
								mTvLikeCount.setOnClickListener(unlikeCommentListener);
								Toast.makeText(CommentActivity.this, R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			};

			View.OnClickListener goToUserProfile = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_username_profile_icon));
					// Opens the profile of whichever comment this row shows at click time, since
					// mUserActivity follows each bind.
					CoPhotoApplication.startViewProfileActivity(CommentActivity.this, mUserActivity.getUser(), false);
				}
			};

			View.OnLongClickListener openExtraActionsOnLongClick = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean wasHandled = false;

					// For guests the long press returns false and stays unhandled, so no action
					// picker opens.
					if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
						Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_long_click), getString(R.string.ga_label_list_item));
						Dlog.d(CLASS_NAME + " .onItemLongClick()", "onItemLongClick: '" + mUserActivity.getDataCaption() + "'", false);
						// The picker calls back into mActivityActionProvider for delete or report,
						// which works on the activity's stream and adapter.
						mActivityActionPicker.launchActivityAction(mMedia, mUserActivity);
						wasHandled = true;
					}

					return wasHandled;
				}
			};

			View.OnLongClickListener openExtraActionsOnLongClickWithLinkHandling = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean wasHandled = false;

					// Don't allow long clicks if a link was long clicked, and user is not a guest
					if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) &&
							mTvUserComment.getSelectionStart() == -1 &&
							mTvUserComment.getSelectionEnd() == -1) {
						Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_long_click), getString(R.string.ga_label_list_item));
						Dlog.d(CLASS_NAME + " .onItemLongClick()", "onItemLongClick: '" + mUserActivity.getDataCaption() + "'", false);
						mActivityActionPicker.launchActivityAction(mMedia, mUserActivity);
						wasHandled = true;
					}

					return wasHandled;
				}
			};
		}

		/**
		 * Header row that shows the media itself and turns its button taps into actions and
		 * scrolls on the comment list.
		 */
		public class CommentHeader extends RecyclerView.ViewHolder implements MediaViewHolder.Listener {

			public CommentHeader(MediaViewHolder mediaViewHolder) {
				super(mediaViewHolder);
				// Resets the view before binding mMedia, so the header always shows the activity's
				// current media when it is created.
				mediaViewHolder.reset();
				mediaViewHolder.setMedia(mMedia, true);
				mediaViewHolder.setListener(this);
			}

			@Override
			public void onClickMoreOptions() {
				Dlog.d(CLASS_NAME + " .onClickMoreOptions()", "onClickMoreOptions", false);
				// Passes null as the holder; the media picker then calls back into
				// mMediaActionProvider for delete, report or caption edit.
				mFeedActionPicker.launchMediaAction(mMedia, null);
			}

			@Override
			public void onClickViewComments() {
				Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_comment));
				if (mRvCommentList != null && mAdapterCommentStream != null) {
					// Scrolls to adapter position size(), the last comment once the header offset
					// is counted; with no comments this is 0, the header itself.
					mRvCommentList.scrollToPosition(mAdapterCommentStream.size());
				}
			}

			@Override
			public void onClickCommentCount() {
				Utils.trackThisEventWithGA(CommentActivity.this, getString(R.string.ga_category_comments), getString(R.string.ga_action_click), getString(R.string.ga_label_comment_count));
				if (mRvCommentList != null && mAdapterCommentStream != null) {
					// Adapter position 1 is the first comment, just below the header.
					mRvCommentList.scrollToPosition(POSITION_FIRST_COMMENT);
				}
			}
		}
	}
}
