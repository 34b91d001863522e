/*
 * Sets up the earnings screen: a toolbar with a back icon and a pager with one page of daily
 * earnings. Each time the screen resumes it re-arms the GPS, internet and approval listeners,
 * which BaseActivity drops on pause. Lost GPS or internet brings up a blocking dialog, and its
 * return closes it. An approval or decline opens the drawer with driver mode switched on or off.
 */
package com.teldalio.driver;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import adapters.TabPagerAdapter;
import app.driver.ui.DailyEarningFragment;
import app.util.AppUtils;

/**
 * The earnings screen (drawer item): a pager holding the day's earnings (DailyEarningFragment).
 */
public class EarningActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning);
        setupToolbar();
        setToolbarTitle(AppUtils.getText(this, "text_earning"));
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new DailyEarningFragment(), AppUtils.getText(this, "text_day"));
        ViewPager viewPager = findViewById(R.id.earningViewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume because BaseActivity's onPause unregisters both receivers; the
        // setters' null checks keep a second call from registering twice.
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this slide replaces the default closing transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // Calling show or dismiss again is harmless: the dialog is created once, is shown only
        // when it is not already up, and is dismissed only while it is showing.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's back icon takes the same path as the back key, slide animation included.
        onBackPressed();
    }
}
