/*
 * Runs the AuthFragment form as a page under the host's action bar. Building the options menu
 * turns on the up arrow and plain title, and each prepare pass empties the menu and blanks the
 * subtitle. The title and subtitle shown before are kept in fields and put back when the menu is
 * destroyed.
 */
package com.norlarix.app.auth;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

public class AuthActionBarFragment extends AuthFragment {

    private CharSequence subtitleBeforeMenu;

    private CharSequence titleBeforeMenu;

    /**
     * Stores the same "auth_mode" flag that AuthFragment.onCreate reads back, plus a title string
     * under "FRAGMENT_TITLE_KEY".
     */
    public static AuthActionBarFragment newInstance(boolean showLoginScreen, String fragmentTitle) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("auth_mode", showLoginScreen);
        arguments.putString("FRAGMENT_TITLE_KEY", fragmentTitle);
        AuthActionBarFragment result = new AuthActionBarFragment();
        result.setArguments(arguments);
        return result;
    }

    public void onEventMainThread(Events.ContestEvent event) {
        ViewUtils.showToast("Auth Fragment : " + event.contest.getId(), getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        showMenu();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        FragmentActivity activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            AppCompatActivity realActivity = (AppCompatActivity) activity;
            ActionBar actionBar = realActivity.getSupportActionBar();
            if (actionBar != null) {
                // The subtitle is read only when the host is an AppCompatActivity with a support
                // action bar; otherwise the value saved earlier is kept.
                subtitleBeforeMenu = actionBar.getSubtitle();
            }
        }

        actionBar.setSubtitle(null);

        menu.clear();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // The title is captured before super.initViews, because that call runs
        // updateAuthModeViews, which replaces the action bar title when there is no dialog.
        titleBeforeMenu = actionBar.getTitle();
        super.initViews(rootView, savedInstanceState);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();

        actionBar.setSubtitle(subtitleBeforeMenu);
        actionBar.setTitle(titleBeforeMenu);

        onSubPageReset();
    }

}
