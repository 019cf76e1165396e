/*
 * Options for a single fragment swap, together with the code that performs it. navigateTo finds
 * the fragment currently in the container and picks the animation: either fragment can override it
 * through applyCustomTransition, and otherwise NavType decides. It then links an entering
 * RBFragment to its container and back tag, notifies the leaving fragment, and replaces and
 * commits. A null target removes the current fragment instead. All commits allow state loss.
 */
package com.zenrirex.app;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrirex.util.RBLog;

public class RBFragmentTransitionOptions {
    public final static String TAG = "RBFragmentTransitionOptions";

    private boolean withHistory = true;
    private NavType navType = NavType.FORWARD;
    private FragmentManager manager;
    public enum NavType {
        FORWARD, BACK, HORIZONTAL, NONE
    }

    /**
     * The leaving fragment is asked first, and the entering one only when the leaving one did not
     * handle it. NONE sets no animation.
     */
    private void applyTransition(@NonNull RBActivity activity, @NonNull FragmentTransaction ft,
                                 @Nullable Fragment fragToLeave, @Nullable Fragment fragToEnter) {
        boolean custom = false;

        if (fragToLeave != null && fragToLeave instanceof RBFragment) {
            custom = ((RBFragment)fragToLeave).applyCustomTransition(activity, this, ft, fragToLeave, fragToEnter);
        }

        if (!custom && fragToEnter != null && fragToEnter instanceof RBFragment) {
            custom = ((RBFragment)fragToEnter).applyCustomTransition(activity, this, ft, fragToLeave, fragToEnter);
        }


        if (!custom) {
            switch(navType) {
                case BACK:
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    break;
                case FORWARD:
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    break;
                case HORIZONTAL:
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    break;
                case NONE:
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            }
        }

    }

    private void replaceFragment(int containerId, RBFragment fromF, Fragment toF, FragmentTransaction ft, FragmentManager fm) {
        // The back stack name is the entering fragment's back tag, which navigateTo sets only with
        // history and an RBFragment currently present. A fragment placed into an empty container
        // is therefore not added to the back stack.
        if (this.isWithHistory()) {
            String addToStackStr = null;
            if (toF instanceof RBFragment) {
                addToStackStr = ((RBFragment)toF).getBackTag();
            }

            if (addToStackStr != null) {
                ft.addToBackStack(addToStackStr);
            }
        } else if (fm.getBackStackEntryCount() > 0) {
            // Without history, every entry is popped so the new fragment becomes the root of the
            // container.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        ft.replace(containerId, toF);

        try {
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            RBLog.e(TAG, e);
        }

    }

    void navigateTo(RBActivity activity, @IdRes int fragmentContainerViewId, Fragment toFragment) {
        // Uses the options' manager and falls back to the activity's; nav hosts pass their child
        // manager here.
        FragmentManager fm = this.getManager() != null ? this.getManager() : activity.getSupportFragmentManager();
        if (toFragment != null) {

            Fragment current = fm.findFragmentById(fragmentContainerViewId);
            RBFragment f = current instanceof RBFragment ? (RBFragment) current : null;
            // Fragment equality is identity, so this skips only a request for the very instance
            // that is already shown.
            if (f != null && f.equals(toFragment)) {
                RBLog.w("Trying to go to already active fragment");
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                this.applyTransition(activity, ft, f, toFragment);
                if (toFragment instanceof RBFragment) {
                    RBFragment enterFragment = (RBFragment)toFragment;
                    enterFragment.setContainerId(fragmentContainerViewId);
                    if (f != null) {
                        if (this.isWithHistory()) {
                            enterFragment.setBackTag(f.getFragmentTag());
                        }

                        f.onPassingToFragment(enterFragment, this.isWithHistory());
                    }
                }

                this.replaceFragment(fragmentContainerViewId, f, toFragment, ft, fm);
            }
        } else {
            // With a null target, the current fragment is removed only if it is added and not
            // already being removed, which avoids a second removal.
            Fragment f = fm.findFragmentById(fragmentContainerViewId);
            if (f != null && f.isAdded() && !f.isRemoving()) {
                FragmentTransaction ft = fm.beginTransaction();
                this.applyTransition(activity, ft, f, null);
                ft.remove(f);
                ft.commitAllowingStateLoss();
            }
        }

    }

    public FragmentManager getManager() {
        return this.manager;
    }

    public NavType getNavType() {
        return this.navType;
    }

    public boolean isWithHistory() {
        return this.withHistory;
    }

    public RBFragmentTransitionOptions setManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public RBFragmentTransitionOptions setNavType(NavType navType) {
        this.navType = navType;
        return this;
    }

    public RBFragmentTransitionOptions setWithHistory(boolean withHistory) {
        this.withHistory = withHistory;
        return this;
    }
}
