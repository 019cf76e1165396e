/*
 * Shows a web page inside the host activity and decides, for each navigation, whether this WebView
 * loads it or another app handles it. UrlWebViewClient sends every link through handleUrl, and its
 * onPageFinished records the page title and refreshes login data from the activity. Logout is
 * split across two calls: logout() sets the loggingOut flag and loads the logout page, then
 * onPageFinished clears the web data and leaves the page. Downloads go to DownloadManager once
 * storage permission is granted; until then the request waits in pendingDownload and is replayed
 * from onRequestPermissionsResult. onActivityCreated must run before any page load, since it
 * builds the clients and extraHeaders.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrirex.util.RBAsyncTask;
import com.zenrirex.util.RBIntentHelper;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.util.HashMap;

/**
 * mActivity, used throughout for loading indicators, login state and data refresh, is inherited
 * from AppFragment.
 */
public class FragmentWebView extends AppFragment {

    /**
     * Ties the progress bar to page loading; console messages are passed straight to the base
     * class.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // WebView reports progress from 0 to 100, so 40 keeps the bar shown and 100 hides it
            // with GONE, which frees its layout space.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Routes every navigation through handleUrl and reacts to page completion, errors and
     * certificate errors.
     */
    private class UrlWebViewClient extends WebViewClient {
        /** Hands a link to another app; when no installed app takes it, a toast says so. */
        private void startOutside(Intent intent) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, RBIntentHelper.getNoAppsUrlMessageRes(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Always returns true, so the WebView never loads a link by itself; pages shown here go
         * through loadUrl and carry extraHeaders. The checks run in order, so a tel: or mailto:
         * link containing "payment.php" still leaves for the browser path.
         */
        private boolean handleUrl(final Uri uri) {
            String stringUrl = uri.toString();

            // A user agent saved by the sign-in branch is put back on the very next navigation;
            // setting it to null makes the restore happen once.
            if (savedUserAgent != null) {
                webView.getSettings().setUserAgentString(savedUserAgent);
                savedUserAgent = null;
            }

            // Payment pages, store links and PDFs open outside this WebView through
            // RBIntentHelper.launchURL.
            if (stringUrl.contains("payment.php") || stringUrl.contains("play.google") || stringUrl.endsWith(".pdf")) {

                if(stringUrl.contains("payment.php")) {
                    // The ext_url template gets the full payment URL in place of "URLREPLACE"; for
                    // example "go?u=URLREPLACE" with "payment.php?id=5" becomes
                    // "go?u=payment.php?id=5", then "go?u=payment.php&id=5". With no template the
                    // raw payment URL is launched.
                    String extUrl = mActivity.data.ext_url;
                    if (extUrl != null) {
                        extUrl = extUrl.replace("URLREPLACE", stringUrl);
                        // Change second and possible subsequent '?' to '&'
                        stringUrl = AppUtil.replaceAllButFirstOccurance(extUrl, "?", "&");
                    }
                }

                RBIntentHelper.launchURL(mActivity, stringUrl);
                return true;
            } else if (stringUrl.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(stringUrl));
                startOutside(intent);
                return true;
            } else if (stringUrl.startsWith("mailto:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));
                startOutside(intent);
                return true;
            } else if (Util.safeEqual(uri.getHost(), "accounts.google.com")) {

                // Google sign-in gets a plain user agent; the original one is restored on the next navigation.
                savedUserAgent = webView.getSettings().getUserAgentString();
                // This replaces the whole string, including the " SCAPP" suffix added in
                // onActivityCreated; the saved value keeps that suffix.
                String fakeUserAgent = "SCAPP";

                webView.getSettings().setUserAgentString(fakeUserAgent);
                loadUrl(stringUrl);

                return true;

            } else if (!stringUrl.startsWith("http")) {
                // Non-web schemes are handed to other apps.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(stringUrl));
                startOutside(intent);
                return true;
            }

            // Everything left starts with "http", which also covers https, and is loaded here with
            // the extra headers.
            loadUrl(stringUrl);
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            mActivity.hideLoading();
            // The stored title drives getTitle, the menu choice and the share text.
            pageTitle = view.getTitle();

            // This is set only by logout(), so this block runs once the logout page finishes. The
            // flag is reset before grabData so later page loads don't clear data again. The
            // history is cleared first, so the back press leaves the page.
            if (loggingOut) {
                // Cache and cookie clearing start here, but the cookie removal runs as a task that
                // this method does not wait for.
                CookieFlushTask.clearWebData(mActivity);
                loggingOut = false;
                mActivity.grabData(new Runnable() {
                    @Override
                    public void run() {
                        view.clearHistory();
                        // FragmentWebView.super calls AppFragment's goBack directly, skipping this
                        // class's override, which would step back through WebView history instead
                        // of leaving.
                        FragmentWebView.super.goBack();
                    }
                });
            }

            // check needed for initial account page load (after login) and navigation
            if (url.contains("my-account.php")) {
                // Data is refreshed only while the activity still reports logged out; once the
                // refresh confirms a login, history is cleared so back cannot return to pages
                // before the account page, and the menu is rebuilt to offer logout.
                if(!mActivity.isLoggedIn()) {
                    mActivity.showLoading();
                    mActivity.grabData(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.hideLoading();
                            if (mActivity.isLoggedIn()) {
                                view.clearHistory();
                                mActivity.supportInvalidateOptionsMenu();
                            }
                        }
                    });
                }
            }
            // The menu is rebuilt after every finished page, because onCreateOptionsMenu adds
            // nothing until pageTitle is set.
            mActivity.supportInvalidateOptionsMenu();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Load errors are only logged; the base class behaviour is kept.
            RBLog.d("onReceivedError");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            RBLog.d("onReceivedSslError");
            String errorUrl = error.getUrl();
            // sslBypass is set only when the start URL contains this host; proceed() lets the load
            // continue despite the certificate error, while the base class cancels it.
            if (sslBypass && errorUrl != null && errorUrl.contains("devserver.example")) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads turn their argument into a Uri and defer to handleUrl, so routing
            // stays the same on every API level.
            final Uri uri;

            // Only called on API >= 24
            uri = request.getUrl();

            return handleUrl(uri);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            // Called on API levels below 24 with the raw URL string.
            final Uri uri = Uri.parse(stringUrl);

            return handleUrl(uri);
        }
    }


    /**
     * Holds the arguments of onDownloadStart while the storage permission prompt is open.
     */
    private class PendingDownload {
        private final String url;
        private final String userAgent;
        private final String contentDisposition;
        private final String mimeType;
        private final long contentLength;

        public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
            this.contentLength = contentLength;
        }
    }

    /**
     * Null until initViews runs from onActivityCreated.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * True only when the start URL contains the dev host; read by onReceivedSslError.
     */
    private boolean sslBypass;
    private String startUrl;
    /**
     * Sent with every loadUrl call; stays null if onActivityCreated returned early for a missing
     * start URL.
     */
    private HashMap<String, String> extraHeaders;
    /**
     * Null until the first page finishes loading.
     */
    private String pageTitle;
    /**
     * Set by logout() and cleared in onPageFinished after the logout page loads.
     */
    private boolean loggingOut;
    /**
     * True when the start URL is the account page; picks the logout menu instead of share.
     */
    private boolean accountPage;
    /**
     * Non-null only between a permission request and a granted result.
     */
    private PendingDownload pendingDownload;
    /**
     * Holds the user agent swapped out for sign-in until the next navigation restores it.
     */
    private String savedUserAgent;

    /**
     * Must run after onCreateView has inflated fragment_webview, or the lookups find nothing.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Clears the WebView cookie store in the background; clearWebData is the entry point and also
     * empties the cache.
     */
    private static class CookieFlushTask extends RBAsyncTask<Void, Void, Void> {
        private CookieSyncManager syncManager;

        @SuppressWarnings("deprecation")
        public static void clearWebData(Context context) {
            try {
                // A throwaway WebView on the application context is enough, since the WebView
                // cache is shared by all of the app's WebViews.
                WebView w = new WebView(context.getApplicationContext());
                w.clearCache(true);

                // The sync manager exists only below Lollipop; on newer versions it is null, and
                // doInBackground's branch that uses it runs only below Lollipop.
                CookieSyncManager manager = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                        CookieSyncManager.createInstance(context) : null;
                new CookieFlushTask(manager).executeParallel((Void) null);
            } catch (Exception ex) {
                RBLog.e("FragmentWebView", ex);
            }
        }

        CookieFlushTask(CookieSyncManager manager) {
            this.syncManager = manager;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Void doInBackground(Void... params) {
            try {
                final CookieManager cookieManager = CookieManager.getInstance();
                // Returns early when there is no cookie manager or no cookie at all, as there is
                // nothing to clear.
                if (cookieManager == null) return null;

                if (!cookieManager.hasCookies()) return null;

                cookieManager.setAcceptCookie(true);

                // Clear cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Null callbacks mean the results are not awaited; flush() then writes the
                    // emptied store to storage.
                    cookieManager.removeAllCookies(null);
                    cookieManager.removeSessionCookies(null);
                    cookieManager.flush();
                } else {
                    // Below Lollipop the removals are wrapped in the sync manager's start, stop
                    // and sync so the change is persisted.
                    syncManager.startSync();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();

                    syncManager.stopSync();
                    syncManager.sync();
                }

                RBLog.d("FragmentWebView", "cookies flushed");
            } catch (Exception ex) {
                RBLog.e("FragmentWebView", ex);
            }
            return null;
        }
    }

    /**
     * The URL travels in the fragment arguments under "ARG_KEY_URL" and is read back in
     * onActivityCreated, so it survives fragment recreation.
     */
    public static FragmentWebView newInstance(String url) {
        FragmentWebView fragment = new FragmentWebView();

        Bundle bundle = new Bundle();
        bundle.putString("ARG_KEY_URL", url);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so the URL has to come
     * from arguments.
     */
    public FragmentWebView() {
    }

    @SuppressWarnings("deprecation")
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Without the permission the download is parked and the method returns; the permission
        // callback calls this method again with the same values.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            pendingDownload = new PendingDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.PERM_REQUEST_STORAGE);

            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The guessed name is the fallback; a usable filename= value in the content disposition
        // overrides it.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // For 'attachment; filename="a.pdf"' the parts are "attachment" and ' filename="a.pdf"';
        // the second splits on '=' into two pieces, the key trims to "filename", and baseFileName
        // gives "a.pdf". A value containing '=' gives more than two pieces and is skipped.
        String[] splits = contentDisposition.split(";");
        for (String part : splits) {
            String[] values = part.split("=");

            if (values.length == 2) {
                String key = values[0];
                key = key.trim();

                if (key.equals("filename")) {
                    String baseName = baseFileName(values[1]);
                    if (baseName != null) {
                        fileName = baseName;
                    }
                }
            }
        }

        request.allowScanningByMediaScanner();

        request.setTitle(fileName);
        request.setMimeType(mimeType);
        // The page's cookies for this URL go with the request, so downloads behind a session reach
        // the server with that session.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        request.addRequestHeader("Cookie", cookies);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads folder under the chosen name, and a notification
        // stays after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

        Toast.makeText(mActivity.getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the text after the last '/' or '\', without quote marks, trimmed. For example,
     * "\"../docs\\a.pdf\"" gives "a.pdf". Returns null for "", "." or "..", so the caller keeps the
     * guessed name.
     */
    private static String baseFileName(String name) {
        // lastIndexOf gives -1 when there is no separator, so substring(0) keeps the whole name.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(separator + 1).replace("\"", "").trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * A null URL is ignored; every page this fragment loads itself carries extraHeaders.
     */
    private void loadUrl(String url) {
        if (url != null)
            webView.loadUrl(url, extraHeaders);
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to the base title until a page has finished and set pageTitle.
        if (pageTitle == null) {
            return super.getTitle(context);
        }

        return pageTitle;
    }

    @Override
    public void goBack() {
        // The loading indicator is hidden first, then the WebView steps back or, with no history,
        // the fragment leaves.
        mActivity.hideLoading();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.goBack();
        }
    }

    /**
     * The back key steps through the page history first; with none left the activity leaves the page.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false lets the activity handle back, including before the views exist.
        if (webView == null || !webView.canGoBack())
            return false;
        goBack();
        return true;
    }

    public void logout() {
        mActivity.showLoading();
        // The flag is set before the load so that onPageFinished for the logout page does the
        // cleanup.
        loggingOut = true;
        // "logout.php" is appended directly to the configured SC_URL.
        String logoutUrl = MyApplication
                .getConfig(mActivity).appConfig.SC_URL + "logout.php";

        loadUrl(logoutUrl);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        webView.getSettings().setJavaScriptEnabled(true);

        // Inject special code so we can detect app within the code
        String ua = webView.getSettings().getUserAgentString();
        // Pages can detect the app by the " SCAPP" suffix on the user agent.
        ua += " SCAPP";
        webView.getSettings().setUserAgentString(ua);

        // Need to set the corresponding clients which overrides the WebViewClient's methods
        webView.setWebChromeClient(new ProgressChromeClient());

        webView.setWebViewClient(new UrlWebViewClient());

        // With no URL in the arguments nothing loads, and no headers or download listener are set
        // up.
        startUrl = getArguments().getString("ARG_KEY_URL");
        if (startUrl == null) {
            return;
        }

        if (startUrl.contains("devserver.example")) {
            sslBypass = true;
        }

        // Account-page mode is fixed by the start URL and does not change as the user navigates.
        if (startUrl.contains("my-account.php"))
            accountPage = true;

        extraHeaders = new HashMap<>();
        extraHeaders.put("X-SC-APP-ID", "YOUR_SC_APP_ID");

        // WebView hands downloads to startDownload instead of handling them itself.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });

        loadUrl(startUrl);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Until a page has finished there is no title, and no menu items are added.
        if (pageTitle == null) {
            return;
        }

        // The account page shows logout only when logged in and nothing otherwise; every other
        // page shows share.
        if (accountPage && mActivity.isLoggedIn()) {
            inflater.inflate(R.menu.menu_with_logout, menu);
        } else if (!accountPage) {
            inflater.inflate(R.menu.menu_with_share, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_share:
                share();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The WebView is paused and resumed with the fragment; the null check covers calls before
        // initViews.
        if (webView != null) {
            webView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppConstants.PERM_REQUEST_STORAGE: {
                // One permission was requested, so only the first result is checked; on denial the
                // parked download stays until the next attempt replaces it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingDownload != null) {
                        startDownload(pendingDownload.url, pendingDownload.userAgent,
                                pendingDownload.contentDisposition, pendingDownload.mimeType,
                                pendingDownload.contentLength);
                        pendingDownload = null;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    public void share() {
        String title = pageTitle;
        String url = this.webView.getUrl();
        // The shared text is the page title, a space and the current URL.
        String text = title + " " + url;

        RBIntentHelper.launchShare(mActivity, null, text);
    }

    @NonNull
    @Override
    public String getFragmentTag() {
        // Fixed tag for this fragment type.
        return "FragmentWebView";
    }

    @Override
    public boolean needsInternet() {
        // Page content comes from the network.
        return true;
    }
}
