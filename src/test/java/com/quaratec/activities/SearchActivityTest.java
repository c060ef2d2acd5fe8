/*
 * Robolectric tests that drive SearchActivity against a Parse backend. Each test creates users or
 * posts, then starts the activity with an ACTION_SEARCH intent, either directly or through the
 * Explore screen's SearchView. The helpers chain in order: search builds and sets up the activity,
 * tab finds a fragment and blocks until its search has answered, and rows and texts turn that
 * tab's adapter into row views and their shown text. Posts are deleted after every test, and the
 * ManifestSearchManager shadow is applied only to the test that submits through the SearchView.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.User;
import com.quaratec.scout.FragmentExploreTest;
import com.quaratec.utility.SharedState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Android's search service reads the searchable activity's meta-data from the manifest;
     * Robolectric's stand-in answers null. This one reads the manifest as Android does.
     */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager {
        /**
         * Finds the activity's meta-data through the package manager, opens its
         * "android.app.searchable" XML, and parses it with SearchableInfo's non-public static
         * getActivityMetaData. Reflection with setAccessible is needed because that method is not
         * public. The result is null when loadXmlMetaData finds no such entry, and reflection
         * failures propagate as exceptions.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            XmlPullParser xml = info.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                    XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            return xml == null ? null : (SearchableInfo) read.invoke(null, app, xml, name);
        }
    }

    /**
     * Signs up a fresh account with the "se" prefix and saves a display name on the server, so
     * that name searches can find it.
     */
    static User namedUser(String name) throws Exception {
        User user = TestSupport.signUp("se");
        user.put("name", name);
        user.save();
        return user;
    }

    static Activity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // setup drives the activity through create, start, resume and visible, so the tabs'
        // fragments exist and their searches have begun when this returns.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** The tab's fragment view once its search has answered. */
    static View tab(Activity activity, Class<? extends Fragment> type) throws Exception {
        // If several fragments match, the last one's view is kept; if none match, root stays null
        // and findViewById below throws NullPointerException.
        View root = null;
        for (Fragment fragment : ((SearchActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) root = fragment.getView();
        }
        View spinner = root.findViewById(R.id.fragment_search_progressbar);
        // The progress bar turning GONE is the only signal used that the tab's search has
        // answered; waitFor polls until then.
        TestSupport.waitFor("the search", () -> spinner.getVisibility() == View.GONE);
        return root;
    }

    static String text(View row) {
        // A row that is itself a TextView is read directly; otherwise the username TextView inside
        // the row is read.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.view_search_user_username))).getText().toString();
    }

    /** The tab's rows, as its adapter makes them. */
    static List<View> rows(View tab) {
        ListView list = (ListView) tab.findViewById(R.id.fragment_search_list);
        List<View> rows = new ArrayList<>();
        // Passing a null convertView makes the adapter build a fresh view for every position, so
        // rows the ListView has not laid out are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static Set<String> texts(View tab) {
        // A set, so row order and duplicate texts are ignored by callers that compare with it.
        Set<String> texts = new HashSet<>();
        for (View row : rows(tab)) texts.add(text(row));
        return texts;
    }

    @After
    public void tearDown() throws Exception {
        FragmentExploreTest.deletePosts();
    }

    @Test
    @Config(shadows = ManifestSearchManager.class)
    public void exploreSearchListsUsersMatchingEveryWordAndARowOpensTheProfile() throws Exception {
        // Three accounts carry the unique word, and two of them ("Blue word" and "word blue")
        // contain both query words. The block cloud function runs with me's id before me logs back
        // in, and the expected list holds only "Blue word".
        String word = TestSupport.uniqueName("w");
        User me = FragmentExploreTest.signUp("me");
        namedUser(word + " Red");
        User blue = namedUser("Blue " + word);
        namedUser(word + " blue");
        ParseCloud.callFunction("block", Collections.singletonMap("id", me.getObjectId()));
        User.logIn(me.getUsername(), "secret-" + me.getUsername());
        HomeMainActivity home = FragmentExploreTest.openExplore();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu is rebuilt on the next frame
        // Submitting with true makes the SearchView start the searchable activity, which needs the
        // SearchableInfo that ManifestSearchManager supplies. The query is upper-cased and has a
        // doubled space, yet it still matches the lower-case names.
        MenuItem item = shadowOf(home).getOptionsMenu().findItem(R.id.search);
        ((SearchView) item.getActionView()).setQuery(word.toUpperCase() + "  blue", true);

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        // Robolectric only records the started intent, so the test launches SearchActivity from it
        // by hand.
        Activity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        View users = tab(activity, SearchActivity.UserFragment.class);
        // A plain-word query keeps the pager on tab 0, the users tab.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.activity_search_pager)).getCurrentItem());
        assertEquals(Collections.singleton(blue.getUsername()), texts(users));

        rows(users).get(0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the user through a SharedState key extra rather than inside
        // the intent, so the test resolves that key and compares object ids.
        assertEquals(blue.getObjectId(), ((User) SharedState.get(profile.getStringExtra("sharedStateKey"))).getObjectId());
    }

    @Test
    public void usersNamedExactlyAsSearchedAreListedByUsername() throws Exception {
        String name = TestSupport.uniqueName("n");
        List<String> usernames = new ArrayList<>();
        for (String prefix : new String[]{"a", "b"}) {
            User user = TestSupport.signUp(prefix);
            user.put("name", name);
            user.save();
            usernames.add(user.getUsername());
        }

        List<String> listed = new ArrayList<>();
        for (View row : rows(tab(search(name), SearchActivity.UserFragment.class))) listed.add(text(row));
        // Comparing lists checks order as well: the "a" account must come before the "b" account.
        assertEquals(usernames, listed);
    }

    @Test
    public void hashtagQueryOpensOnHashtagsTabListingTagsStartingWithItAndARowOpensItsGrid() throws Exception {
        String tag = "#" + TestSupport.uniqueName("h");
        FragmentExploreTest.signUp("me");
        // The first post holds tag and "#other…", which does not start with tag. The second post
        // yields tag+"longer", which does start with tag. So the expected hashtags are exactly
        // {tag, tag+"longer"}.
        TestSupport.postMedia("beach " + tag + " #other" + tag.substring(1));
        TestSupport.postMedia(tag + "longer at noon");

        Activity activity = search(tag);

        // A query starting with "#" opens the pager on tab 1, the hashtags tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.activity_search_pager)).getCurrentItem());
        View hashtags = tab(activity, SearchActivity.HashtagFragment.class);
        assertEquals(new HashSet<>(Arrays.asList(tag, tag + "longer")), texts(hashtags));

        // Only the row whose text equals tag exactly is tapped, so the grid must be opened for
        // that tag and not the longer one.
        for (View row : rows(hashtags)) if (text(row).equals(tag)) row.performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewMediaGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(ViewMediaGridActivity.TYPE_HASHTAG, grid.getIntExtra(ViewMediaGridActivity.PARAM_TYPE, 0));
        assertEquals(tag, grid.getStringExtra(ViewMediaGridActivity.PARAM_HASHTAG));
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyMessageOnBothTabs() throws Exception {
        FragmentExploreTest.signUp("me");

        // A unique query matches no user and no hashtag, so both tabs must settle into their empty
        // state.
        Activity activity = search(TestSupport.uniqueName("none"));

        for (Class<? extends Fragment> type : Arrays.asList(SearchActivity.UserFragment.class, SearchActivity.HashtagFragment.class)) {
            View tab = tab(activity, type);
            assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_search_message).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.fragment_search_list).getVisibility());
            assertEquals("Nothing found", ((TextView) tab.findViewById(R.id.fragment_search_message)).getText().toString());
        }
    }
}
