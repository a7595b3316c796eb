/*
 * Shows one page in a WebView inside a toolbar activity. The page comes from a bundled asset named
 * by an intent extra, from saved WebView state, or from a content URL in resources. A nested
 * WebViewClient tracks the reload and last routed URLs, drives the refresh menu item as a loading
 * indicator and offers a retry dialog on load errors. It also sends special schemes (tel, mailto,
 * geo, market, YouTube, sms and in-app links) to other activities, and while externalLinkHandling
 * is set it sends non-local links to an external handler. A nested WebChromeClient grants page
 * geolocation only after runtime location permissions, keeping the callback in fields until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and keep the resumed flag that gates dialogs.
 */
package com.mivorio.dev455392.app656479;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage928600 extends MivorioActivity {
    /**
     * Set in onCreate from the layout and set to null when the render process is gone, so later
     * callers check it for null.
     */
    WebView webView;
    /**
     * -1 means not looked up yet; onCreate fills it from ActivityHelper only while it still holds
     * -1.
     */
    int activityIndex = -1;
    /**
     * Refresh menu item whose action view is expanded while a page loads and collapsed when it
     * finishes; it stays null until the options menu is created.
     */
    MenuItem refreshItem;
    /**
     * Last non-blank URL that a page load started for; the refresh item and the retry button use
     * it, and it tells whether an error belongs to the current page.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    private int cachedValue = -1;
    /**
     * When true, non-local links leave the WebView for an external handler and sms links take that
     * path too; when false, sms links open through an intent and other links load in place.
     */
    private boolean externalLinkHandling = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the loading icon.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Geolocation request waiting on the runtime permission result; the callback and its origin
     * are set together and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * The geolocation prompt checks these by index, and both are requested together with request
     * code 1.
     */
    private final static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current WebView. It does nothing while the WebView is null, and lookup or call exceptions
     * are caught and ignored, so callers get no result back.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * URL of the last link this client routed or launched; it starts empty and is read when an
         * about:blank navigation asks to return to the previous page.
         */
        String lastUrl = "";

        /**
         * Attempt to launch an external intent for a specific URI
         *
         * @param uri URI to launch externally
         *
         * @return true if the launch was possible, false if there was an error launching it
         */
        private boolean launchIntentWithFallback(final String action, Uri uri,
                                                 final int errorToastId) {
            // Remember this URI as the last URL
            lastUrl = uri.toString();
            // Any exception from building or starting the intent, not only
            // ActivityNotFoundException, ends in the false result.
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (final Exception ex) {
                // An errorToastId of 0 suppresses the toast, so a caller can fail silently.
                if (errorToastId != 0)
                    Toast.makeText(getApplicationContext(), errorToastId,
                            Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Attempt to launch an external intent for a specific URI with a MIME type
         *
         * @param uri URI to launch externally
         * @param mimeType MIME type for the intent object
         *
         * @return true if the launch was possible, false if there was an error launching it
         */
        private boolean launchIntentForUri(Uri uri, String mimeType) {
            // Remember this URI as the last URL
            lastUrl = uri.toString();
            try {
                // handleUrlOverride passes the scheme ("sms" or "smsto") as the type given to
                // IntentHelper here.
                final Intent intent = IntentHelper.createIntent(uri, mimeType);
                startActivity(intent);
                return true;
            }
            catch (final Exception ex)

            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Create and show an error dialog
         *
         * @param view the webview containing our error page
         */
        private void showErrorDialog(final WebView view, String errorUrl) {
            if (reloadUrl != null && reloadUrl.equals(errorUrl)) {
                // Replaces the broken page with a blank one; onPageStarted skips about:blank, so
                // reloadUrl still holds the failed address for Retry.
                view.loadUrl("about:blank");
                // A dialog needs a running activity that is not finishing, so a paused screen gets
                // only the blank page.
                if (resumed && !isFinishing()) {
                    // Ask the user if they want to try and retry the request
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Custompage928600.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry",
                            (DialogInterface dialog, int i) -> {
                                // Retry loads whatever reloadUrl holds when the button is pressed,
                                // which may differ from the URL that failed.
                                if (reloadUrl != null)
                                    view.loadUrl(reloadUrl);
                            });
                    alertBuilder.setNegativeButton("Cancel",
                            (DialogInterface dialog, int i) -> dialog.dismiss());
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Collapsing the refresh action view ends the loading indicator that
                // showLoadingIcon started.
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // History is cleared once the blank error page finishes, so Back cannot step onto the
            // blank page or the page that failed.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that loading the blank error page keeps the failed URL
            // available to refresh and retry.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            loading = true;
            // The loading indicator starts for every page, the blank error page included.
            showLoadingIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the webview, if there is a webview to destroy
            if (webView != null) {
                // Returning true below reports the crash as handled; the WebView cannot be used
                // again, so it is destroyed and set to null, and the null checks in onKeyDown, the
                // refresh item and the lifecycle calls then skip it.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads feed the same routing in handleUrlOverride; this one gets an already
            // parsed Uri from the request.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not routed; it is recorded as lastUrl and the load is
            // cancelled by returning true.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        /**
         * Returns true when the app took the navigation over (by launching another activity,
         * showing a toast or loading a replacement URL) and false to let the WebView load the URI
         * itself. Cases are tried in order, so in-app links win over schemes, and the scheme cases
         * win over external link handling.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // Handle in-app links
            if (UriHelper.isInternalLink(uri)) {
                // A failed in-app launch still consumes the navigation; the user only gets a toast
                // naming the link.
                if (!IntentHelper.launchInternalLink(Custompage928600.this, uri)) {
                    // Notify the user that we failed to launch
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle phone URLs
            if ("tel".equals(scheme)) {
                // The phone URI is built by UriHelper and passed through UriRewriter before the
                // dialer opens; the launch result is ignored because the WebView must not load
                // tel: either way.
                final Uri telUri = UriRewriter.rewrite(UriHelper.toPhoneUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            // Handle sms URLs
            if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }
            // Handle email URLs
            if ("mailto".equals(scheme)) {
                final Uri emailUri = UriRewriter.rewrite(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, emailUri,
                        R.string.no_email_clients_configured);
                return true;
            }
            // Handle maps URLs
            if ("geo".equals(scheme)) {
                final Uri geoUri = UriRewriter.rewrite(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri,
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            // Handle market links
            if ("market".equals(scheme)) {
                final Uri marketUri = UriRewriter.rewrite(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri,
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            // Handle YouTube links
            if ("vnd.youtube".equals(scheme)) {
                final Uri youTubeUri = UriRewriter.rewrite(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            // Handle URLs via an external activity
            if (externalLinkHandling) {
                // Declared outside the try so that the catch can tell how far the rewrite got and
                // report the rewritten address.
                Uri webUri = null;
                String webUriString = null;
                try {
                    // Local URLs stay in the WebView even in external mode.
                    if (UriHelper.isLocalUrl(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    webUri = UriRewriter.toExternalUri(uri);
                    webUriString = webUri.toString();
                    try {
                        // When no app can open the URL, only a toast is shown; the navigation is
                        // still consumed and remembered.
                        IntentHelper.openUrl(view.getContext(), webUriString);
                    }
                    catch (final ActivityNotFoundException ex) {
                        // Notify the user that we failed to launch
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = webUriString;
                    return true;
                }
                catch (final Exception ex) {
                    // Notify the user that we failed to launch
                    if (UriHelper.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriHelper.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = webUriString;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            }
            // Let the WebView load its internal asset page
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Reached only while external handling is off: the bundled webkit asset folder may
                // load in place.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Return to the last loaded URL
                boolean isSpecial = false;
                // An about:blank navigation is turned back into the previous routed URL: special
                // schemes run through this method again so their app opens again, and other URLs
                // load into the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    isSpecial = "mivorio".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) ||
                            "smsto".equals(lastUriScheme);
                }
                if (isSpecial) {
                    // The recursive call gets a URI with a special scheme, never about:blank, so
                    // it cannot come back into this branch.
                    handleUrlOverride(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Remaining URIs load in the WebView and become the new lastUrl.
            lastUrl = uriString;
            return false;
        }
    }

    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; for example, an estimate of 5 MB gives a
            // quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When both permissions are already granted the answer is immediate; otherwise the
            // callback waits in fields while the system or a rationale dialog asks. The retain
            // flag is always false, so the origin is asked again next time.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage928600.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage928600.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    // We've already got the permissions we need
                    callback.invoke(origin, true, false);
                }
                else {
                    // Save them for async execution
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Request the needed permissions
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage928600.this, locationPermissions[0]) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage928600.this, locationPermissions[1])) {
                        String message = getString(R.string.location_permission_request);
                        // OK starts the permission request, whose answer arrives in
                        // onRequestPermissionsResult; Cancel or dismissing the dialog denies the
                        // page at once.
                        DialogInterface.OnClickListener listener = (DialogInterface dialog, int which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage928600.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = (DialogInterface dialog) -> pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        new AlertDialog.Builder(Custompage928600.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Custompage928600.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // Geolocation is disabled for this page
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Fills activityIndex only if it has not been set yet.
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        setToolbarTitle(R.string.Custompage928600_activity_title);

        // Initialize cookie support
        CookieSyncManager.createInstance(this);

        // Initialize our WebView
        webView = findViewById(R.id.webView1);
        // Both clients are attached before any load, so the first page already goes through the
        // routing and error handling above.
        webView.setWebChromeClient(new PageChromeClient());
        // geolocationEnabled is read here and in the chrome client; the WebView setting turns on
        // only while the field is true.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points the database path at the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptFileSchemeCookies(true);
        // The mixed content and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together, while the on-screen
        // zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open with an app for the reported MIME type; when none exists, the URL is
        // handed to IntentHelper.openUrl instead.
        webView.setDownloadListener((final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) -> {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
                startActivity(intent);
            }
            catch (final ActivityNotFoundException e) {
                IntentHelper.openUrl(webView.getContext(), url);
            }
        });

        // Check if we were started with data parameters
        String pageSuffix = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra, when present, is a suffix appended to the bundled asset path below.
            pageSuffix = intent.getStringExtra("com.mivorio.dev455392.app656479.NAVIGATION_PAGE");
        }
        // Load the immediate URI if one was specified
        if (pageSuffix != null && !pageSuffix.equals("")) {
            pageSuffix = "file:///android_asset/Custompage928600" + pageSuffix;
            webView.loadUrl(pageSuffix);
        }
        // Check if there is a saved representation for us
        else if (state != null) {
            webView.restoreState(state);
        }
        // Load our content URI
        else {
            webView.loadUrl(getString(R.string.Custompage928600_webview_content));
        }

        // The ad for the content slot is placed after the page load starts; onDelayedAdLoad
        // repeats the same call.
        AdManager.showAd(this,
                findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The menu may be built after a load has begun, so the current loading state is applied to
        // the new item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reload the advertisements
        AdManager.showAd(this,
                findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button should backup WebView's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process menu selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh loads the last started URL rather than the current history entry, so
                    // after an error it retries the failed page instead of the blank one.
                    if (reloadUrl != null) {
                        webView.loadUrl(reloadUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView's own onPause and onResume are called by name through reflection.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a waiting callback is handled here; any other result goes to
        // the superclass.
        if (permsRequestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean geoEnabled = false;
            // Location is granted only when every result is granted; an empty result array counts
            // as denied.
            if (grantResults.length > 0) {
                geoEnabled = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        geoEnabled = false;
                        break;
                    }
                }
            }
            // The waiting callback and origin are cleared after answering, so a later result
            // cannot invoke the same callback twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, geoEnabled, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved WebView state feeds restoreState in onCreate when the activity is
            // recreated without an asset suffix.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Shows loading by expanding the refresh item's action view. Before the menu exists it does
     * nothing, and onCreateOptionsMenu catches up by reading the loading flag.
     */
    protected final void showLoadingIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether a parent screen can be reached, passing the
        // fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of candidate parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage928600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }
}
