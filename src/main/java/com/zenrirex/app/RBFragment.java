/*
 * Base fragment for screens that navigate by asking the hosting RBActivity to swap fragments in a
 * container, remembering which container it lives in and which back tag it was added under. Each
 * goToFragment overload builds or accepts RBFragmentTransitionOptions, fills in this fragment's
 * manager when none is set, and hands off to RBActivity.goToFragment. A transitioning flag makes
 * later requests from the same instance only log a warning until onActivityCreated resets it.
 * Arguments built with ArgumentBuilder are set on the fragment and come back through unpackArgs in
 * onCreate. The container id is carried across recreation in the saved state bundle.
 */
package com.zenrirex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.rx.RxUtil;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.RBLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;

public abstract class RBFragment extends Fragment {
    private int containerId;
    private String backTag;
    private CompositeDisposable disposables;
    private boolean transitioning;
    private boolean resuming;
    private boolean screenView;
    private String screenViewName;

    /**
     * A null options object becomes the default FORWARD transition with history. A missing manager
     * defaults to this fragment's manager.
     */
    private void performTransitionToFragment(Fragment to, RBFragmentTransitionOptions options) {
        if (this.transitioning) {
            RBLog.w("Inactive Fragment calling performTransition");
        } else {
            if (options == null) {
                options = new RBFragmentTransitionOptions();
            }

            this.transitioning = true;
            if (options.getManager() == null) {
                options.setManager(this.getFragmentManager());
            }

            RBActivity act = this.getRBActivity();
            if (act != null) {
                act.goToFragment(this.getContainerId(), to, options);
            }
        }

    }

    /**
     * Unlike the Fragment variant, options must be non-null here, because the three-argument
     * goToFragment forwards the caller's options unchecked.
     */
    private void performTransitionToClass(Class<? extends Fragment> to, Bundle extras, RBFragmentTransitionOptions options) {
        if (this.transitioning) {
            RBLog.w("Inactive Fragment calling performTransition");
        } else {
            this.transitioning = true;
            if (options.getManager() == null) {
                options.setManager(this.getFragmentManager());
            }

            RBActivity act = this.getRBActivity();
            if (act != null) {
                act.goToFragment(this.getContainerId(), to, extras, options);
            }
        }

    }

    /**
     * The cast is unchecked, so the caller must name an RBFragment subclass; a mismatch only
     * surfaces where the class is used.
     */
    public static Class<? extends RBFragment> forName(String name) throws ClassNotFoundException {
        return (Class<? extends RBFragment>) Class.forName(name);
    }

    public Disposable addDisposable(Disposable d) {
        return addViewDisposable(d);
    }

    public Disposable addViewDisposable(Disposable d) {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(d);
        return d;
    }

    public ArgumentBuilder buildArguments() {
        return new ArgumentBuilder();
    }

    /**
     * True when this fragment's manager has at least one back stack entry.
     */
    public boolean canGoUp() {
        return this.getFragmentManager() != null && this.getFragmentManager().getBackStackEntryCount() > 0;
    }

    @NonNull
    public abstract String getFragmentTag();

    public <T extends View> T findViewById(int id) {
        return this.getView() != null ? this.getView().findViewById(id) : null;
    }

    public RBFragment getAsFragment() {
        return this;
    }

    public String getBackTag() {
        return this.backTag;
    }

    public void setBackTag(@Nullable String backTag) {
        this.backTag = backTag;
    }

    /**
     * Walks up parents while they are RBFragments and returns the outermost one in that unbroken
     * chain; a child inside an RBNavHostFragment returns the host.
     */
    public RBFragment getBaseFragment() {
        Fragment parent = this.getParentFragment();
        return (parent instanceof RBFragment) ? ((RBFragment) parent).getBaseFragment() : this;
    }

    /**
     * 0 means unset. The fallback returns the id of the view that holds this fragment's view
     * without storing it, and returns 0 when there is no view.
     */
    public int getContainerId() {
        if (containerId == 0) {
            RBLog.w("Fragment container id not set.");
            View v = this.getView();
            if ( v != null && v.getParent() != null && v.getParent() instanceof View) {
                return ((View)v.getParent()).getId();
            }
        }

        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public String getSubtitle(Context ctx) {
        return null;
    }

    @Nullable
    public String getTitle(Context ctx) {
        return null;
    }

    @Nullable
    public RBActivity getRBActivity() {
        // Null when detached; a host that is not an RBActivity makes the cast throw.
        return (RBActivity) this.getActivity();
    }

    public String getScreenViewName() {
        return this.screenViewName;
    }

    public void goBack() {
        ModularActivity act = this.getRBActivity();
        if (act != null) {
            act.onBackPressed();
        }

    }

    /**
     * Instantiates the target through its no-argument constructor only to read its tag. navigateTo
     * names back stack entries with the tag of the fragment being left, so an inclusive pop to
     * that name brings the target back. Returns false when there is no manager, the class is not
     * an RBFragment, or it cannot be instantiated; true only means the pop was requested.
     */
    public boolean goBackToFragment(Class<? extends Fragment> to) {
        if (this.getFragmentManager() == null) {
            return false;
        } else {
            try {
                Fragment f = to.newInstance();
                if (f instanceof RBFragment) {
                    String tag = ((RBFragment) f).getFragmentTag();
                    this.getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            } catch (IllegalAccessException e) {
                RBLog.e(e);
            } catch (java.lang.InstantiationException e) {
                RBLog.e(e);
            }

            return false;
        }
    }

    /**
     * Defaults to a FORWARD transition with history in this fragment's manager.
     */
    public void goToFragment(Class<? extends Fragment> to, Bundle extras) {
        this.performTransitionToClass(to, extras, new RBFragmentTransitionOptions().setManager(this.getFragmentManager()).setNavType(RBFragmentTransitionOptions.NavType.FORWARD));
    }

    public void goToFragment(Class<? extends Fragment> to, Bundle extras, RBFragmentTransitionOptions options) {
        this.performTransitionToClass(to, extras, options);
    }

    public void goToFragment(Fragment to) {
        this.performTransitionToFragment(to, (new RBFragmentTransitionOptions()).setManager(this.getFragmentManager()).setNavType(RBFragmentTransitionOptions.NavType.FORWARD));
    }

    public void goToFragment(Fragment to, RBFragmentTransitionOptions options) {
        this.performTransitionToFragment(to, options);
    }

    public boolean isResuming() {
        return this.resuming;
    }

    public boolean isScreenView() {
        return this.screenView;
    }

    protected void setAsScreenView(boolean isScreenView) {
        setAsScreenView(isScreenView, null);
    }

    protected void setAsScreenView(boolean isScreenView, String screenViewName) {
        this.screenView = isScreenView;
        this.screenViewName = screenViewName;
    }

    /**
     * Clears transitioning so the new instance can navigate again, and restores the container id;
     * getInt yields 0 when the key is absent.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.transitioning = false;
        if (savedInstanceState != null) {
            this.setContainerId(savedInstanceState.getInt("ARG_KEY_CONTAINER"));
        }
    }

    /**
     * Hook: configure ft and return true to suppress the default NavType animation. The leaving
     * fragment is asked before the entering one.
     */
    public boolean applyCustomTransition(@NonNull RBActivity activity, @NonNull RBFragmentTransitionOptions options, @NonNull FragmentTransaction ft, @Nullable Fragment fragToLeave, @Nullable Fragment fragToEnter) {
        return false;
    }

    /**
     * unpackArgs is called only when arguments were set, for example through
     * ArgumentBuilder.build.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            this.unpackArgs(args);
        }

    }

    @Override public void onDestroyView() {
        RxUtil.dispose(disposables);
        super.onDestroyView();
    }

    public void onLocationUpdate() {
    }

    /**
     * True from the first onResume on; nothing here resets it.
     */
    @Override public void onResume() {
        super.onResume();
        this.resuming = true;
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Goes through getContainerId, so a container id found through the parent-view fallback is
        // also saved.
        outState.putInt("ARG_KEY_CONTAINER", this.getContainerId());
    }

    @Override public void onStart() {
        super.onStart();
        if (CrashlyticsHelper.isEnabled()) {
            CrashlyticsHelper.rbFragmentStart(getFragmentTag(), screenViewName, screenView, getTitle(this.getContext()));
        }

    }

    protected void unpackArgs(@NonNull Bundle args) {
    }

    /**
     * Inner class, so build sets the bundle as the arguments of the fragment that created the
     * builder and returns that same instance. The cast to T is unchecked and must match the real
     * class. Every set overload returns the builder so calls can be chained.
     */
    protected class ArgumentBuilder {
        private final Bundle bundle;

        ArgumentBuilder() {
            this.bundle = new Bundle();
        }

        public <T extends RBFragment> T build() {
            RBFragment.this.setArguments(this.bundle);
            return (T) RBFragment.this;
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public ArgumentBuilder set(String key, int value) {
            this.bundle.putInt(key, value);
            return this;
        }

        public ArgumentBuilder set(String key, String value) {
            this.bundle.putString(key, value);
            return this;
        }

        public ArgumentBuilder set(String key, Serializable value) {
            this.bundle.putSerializable(key, value);
            return this;
        }

        public ArgumentBuilder set(String key, boolean value) {
            this.bundle.putBoolean(key, value);
            return this;
        }

        public ArgumentBuilder set(String key, float value) {
            this.bundle.putFloat(key, value);
            return this;
        }
    }

    /**
     * Called by navigateTo on the leaving fragment just before the replace; isForward carries the
     * options' withHistory flag.
     */
    public void onPassingToFragment(RBFragment next, boolean isForward) {
    }

    /**
     * Return true to consume the back press; RBNavHostFragment asks its current child this first.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onUpPressed() {
        return false;
    }

}
