/*
 * Fragment that keeps its own navigation stack in a child container, for one tab or page
 * identified by navId. On first creation it asks the activity for the root fragment of navId and
 * installs it through the child fragment manager without history. onAttach requires that activity
 * to be an RBActivity that implements NavHostFragmentResolver. Back presses go first to the
 * current child, then pop the child back stack, and reselecting the host resets it to the root
 * when anything is stacked.
 */
package com.zenrirex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrirex.rblibv2.R;
import com.zenrirex.util.RBLog;

public class RBNavHostFragment extends RBFragment {
    private int navId;

    /**
     * navId is stored in the arguments, so it survives recreation and is read back by unpackArgs
     * during onCreate.
     */
    public static RBNavHostFragment newInstance(final int navId) {
        RBNavHostFragment returnVal = new RBNavHostFragment();
        return returnVal.buildArguments().set("navId", navId).build();
    }

    /**
     * Returns null when the container is empty or the child manager is unavailable, for example
     * when the host is not attached.
     */
    @Nullable public Fragment getChildFragment() {
        try {
            return this.getChildFragmentManager().findFragmentById(R.id.rblib_hostFragmentContainer);
        } catch (Exception ex) {
            RBLog.e("RBNavHostFragment", ex);
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated host keeps the child stack its manager restored.
        if (savedInstanceState == null) {
            resetToFirstFrag();
        }

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so that resetToFirstFrag's casts cannot fail later.
        if (!(context instanceof NavHostFragmentResolver) || !(context instanceof RBActivity)) {
            throw new IllegalStateException("RBNavHostFragment context must be RBActivity and implement NavHostFragmentResolver");
        }
    }

    /**
     * Returns false only when the child did not consume the press and the child stack is empty,
     * leaving the press to the activity.
     */
    @Override public boolean onBackPressed() {
        Fragment f = this.getChildFragment();
        if (f instanceof RBFragment && ((RBFragment)f).onBackPressed()) {
            return true;
        } else if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
            this.getChildFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rblib_nav_host_fragment, container, false);
    }

    /**
     * Resets only when something is stacked above the root.
     */
    public void onReselected() {
        if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
            this.resetToFirstFrag();
        }

    }

    /**
     * Forwarded only to a child that implements PageAwareFragment.
     */
    public void onSelectedByPager() {
        Fragment f = this.getChildFragment();
        if (f instanceof PageAwareFragment) {
            ((PageAwareFragment)f).onSelectedByPager();
        }

    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing while detached. withHistory false clears the child back stack, so the root
     * replaces whatever is shown.
     */
    public void resetToFirstFrag() {
        if (this.getRBActivity() != null) {
            Fragment toF = ((NavHostFragmentResolver)this.getRBActivity()).getFirstFragmentForNavHost(this.navId);
            this.getRBActivity().goToFragment(R.id.rblib_hostFragmentContainer, toF,
                    (new RBFragmentTransitionOptions()).setNavType(RBFragmentTransitionOptions.NavType.HORIZONTAL)
                            .setManager(this.getChildFragmentManager()).setWithHistory(false));
        }
    }

    @Override protected void unpackArgs(@NonNull Bundle args) {
        super.unpackArgs(args);
        // getInt yields 0 when the key is missing.
        this.navId = args.getInt("navId");
    }

    @NonNull @Override public String getFragmentTag() {
        return "RBNavHostFragment";
    }

    /**
     * Optional interface for children that react to their page being selected.
     */
    public interface PageAwareFragment {
        void onSelectedByPager();
    }

    /**
     * Implemented by the host activity to supply the root fragment for each navId.
     */
    public interface NavHostFragmentResolver {
        Fragment getFirstFragmentForNavHost(int navId);
    }
}
