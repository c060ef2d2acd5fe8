package com.quaratec.activities;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.parse.ParseUser;

/**
 * Base of the app's main screens. A screen that calls setupDrawer gets the navigation drawer
 * (Home, Notifications, My profile, Settings) opened from its toolbar.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;

    /**
     * Wraps the content view, already set, in a DrawerLayout with the navigation menu at the start
     * edge, and puts the drawer toggle on the toolbar.
     */
    protected void setupDrawer(Toolbar toolbar) {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View main = content.getChildAt(0);
        content.removeView(main);

        mDrawerLayout = new DrawerLayout(this);
        mDrawerLayout.addView(main, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT));

        NavigationView navigationView = new NavigationView(this);
        navigationView.inflateMenu(R.menu.drawer);
        navigationView.setNavigationItemSelectedListener(this);
        mDrawerLayout.addView(navigationView, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT,
                DrawerLayout.LayoutParams.MATCH_PARENT, GravityCompat.START));
        content.addView(mDrawerLayout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_home:
                startActivity(new Intent(this, HomeMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.nav_notifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case R.id.nav_my_profile:
                CoPhotoApplication.startViewProfileActivity(this, ParseUser.getCurrentUser(), false);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return true;
    }
}
