/*
 * Keeps the action bar in step with the activity's current fragment whenever the options menu is
 * created, and turns the home button into up navigation. A fragment's title and subtitle take
 * precedence. Otherwise the title falls back to the string or string resource given at
 * construction, and the subtitle is cleared. The up arrow shows only when the fragment reports
 * canGoUp.
 */
package com.zenrirex.modules;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;

public class ActivityModuleActionBar extends ActivityModule {
    /**
     * Each constructor sets only one of these two fields, and title is preferred whenever it is
     * non-null.
     */
    private int titleResId;
    private String title;

    public ActivityModuleActionBar(RBActivity a, int titleResId) {
        super(a);
        this.titleResId = titleResId;
    }

    public ActivityModuleActionBar(RBActivity a, String title) {
        super(a);
        this.title = title;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        RBActivity a = (RBActivity) getActivity();
        if (a == null) {
            return;
        }
        ActionBar ab = a.getSupportActionBar();
        RBFragment f = a.getCurrentFragment();
        boolean titleSet = false;
        boolean subtitleSet = false;
        boolean shouldDisplayUp = false;
        // A detached fragment is ignored, so the fallback title applies and the up arrow is
        // hidden.
        if (f != null && !f.isDetached()) {
            String title = f.getTitle(a);
            if (title != null) {
                a.setTitle(title);
                titleSet = true;
            }
            String subtitle = f.getSubtitle(a);
            if (subtitle != null && ab != null) {
                ab.setSubtitle(subtitle);
                subtitleSet = true;
            }
            shouldDisplayUp = f.canGoUp();
        }
        if (!titleSet) {
            if (title != null) {
                a.setTitle(title);
            } else {
                a.setTitle(titleResId);
            }
        }
        // The title goes through the activity, so it is set even without a support action bar; the
        // subtitle and up state need one.
        if (ab == null) {
            return;
        }
        if (!subtitleSet) {
            // Cleared so that a subtitle from an earlier fragment does not remain.
            ab.setSubtitle(null);
        }
        if (shouldDisplayUp) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        } else {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        ModularActivity a = getActivity();
        if (item.getItemId() == android.R.id.home && a != null) {
            a.onSupportNavigateUp();
            result = true;
        }
        // Items other than home are left to the base module.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
