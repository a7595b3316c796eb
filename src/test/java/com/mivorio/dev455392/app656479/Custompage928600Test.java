/*
 * Opens the Custompage928600 screen through the launcher and drives its WebView by hand.
 * ShadowWebView runs no engine, so engineLoads pushes history entries and fires the client's page
 * callbacks in the order a real load would. The tests cover the title, the refresh spinner,
 * routing of each link through shouldOverrideUrlLoading, back navigation and renderer loss. They
 * also check that the retry dialog appears only when the main page fails. Fields are set per test
 * instance, so every test starts on a fresh screen with its own client.
 */
package com.mivorio.dev455392.app656479;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custompage928600Test {

    private static final String PAGE = "file:///android_asset/Custompage928600/index.html";
    private static final String MORE = "file:///android_asset/Custompage928600/more.html";

    /**
     * Launcher.open goes through the launcher's list, so each test also checks that the screen is
     * listed and starts from the intent the launcher sends.
     */
    private Custompage928600 screen = Launcher.open(Custompage928600.class).get();
    private WebView view = screen.findViewById(R.id.webView1);
    private ShadowWebView web = shadowOf(view);
    private WebViewClient client = web.getWebViewClient();

    /** Plays the web engine: the page at url loads as the next entry of the history. */
    private void engineLoads(String url) {
        // The history entry is pushed before the callbacks, so the view's URL and back history
        // already show the page when the client reacts.
        web.pushEntryToHistory(url);
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    private void pressBack() {
        // Both key down and key up are dispatched, so the back press completes whichever of the
        // two the screen acts on.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsItsPage() throws Exception {
        assertEquals(PAGE, web.getLastLoadedUrl());
        try (InputStream in = screen.getAssets().open("Custompage928600/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Web page</h1>"));
        }
        assertEquals("Web page", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void refreshReloadsThePageShownAndSpinsWhileLoading() {
        engineLoads(PAGE);
        engineLoads(MORE);
        assertFalse(screen.refreshItem.isActionViewExpanded());
        // Runs the client's success callbacks for the current page before the refresh item is
        // clicked.
        web.performSuccessfulPageLoadClientCallbacks();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(MORE, web.getLastLoadedUrl());
        // The spinner expands only once the client hears the page has started, and collapses once
        // the main looper runs what is posted.
        client.onPageStarted(view, MORE, null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        ShadowLooper.idleMainLooper();
        assertFalse(screen.refreshItem.isActionViewExpanded());
    }

    @Test
    public void eachLinkOfThePageOpensWhatItShould() throws Exception {
        engineLoads(PAGE);
        Map<String, String> links = new HashMap<>();
        try (InputStream in = screen.getAssets().open("Custompage928600/index.html")) {
            // Reads id and href pairs written in that attribute order; an href with no colon is
            // relative and resolves next to index.html, so more.html becomes MORE.
            Matcher m = Pattern.compile("id=\"(\\w+)\" href=\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                String href = m.group(2);
                links.put(m.group(1), href.contains(":") ? href : PAGE.replace("index.html", href));
            }
        }
        // Each pair names a link id and the action its intent must carry: tel dials, every other
        // scheme views.
        String[][] outside = {{"tel", Intent.ACTION_DIAL}, {"sms", Intent.ACTION_VIEW},
                {"mailto", Intent.ACTION_VIEW}, {"geo", Intent.ACTION_VIEW}, {"web", Intent.ACTION_VIEW}};
        for (String[] kind : outside) {
            assertTrue(kind[0], client.shouldOverrideUrlLoading(view, links.get(kind[0])));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(kind[0], kind[1], opened.getAction());
            Uri link = Uri.parse(links.get(kind[0]));
            assertEquals(kind[0], link.getScheme(), opened.getData().getScheme());
            // The scheme and the scheme-specific part are compared separately, so a link counts as
            // opened only when the intent carries the same scheme and the same target.
            assertEquals(kind[0], link.getSchemeSpecificPart(), opened.getData().getSchemeSpecificPart());
        }

        // A page of the app loads in place; an in-app link opens its page in a new screen.
        assertEquals(MORE, links.get("page"));
        // false leaves the load to the WebView itself, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(view, links.get("page")));
        assertFalse(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, links.get("screen")));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Replaying the started intent into a new screen shows that it opens on MORE.
        Custompage928600 other = Robolectric.buildActivity(Custompage928600.class, next).setup().get();
        assertEquals(MORE, shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThroughThePagesThenLeaves() {
        engineLoads(PAGE);
        // Following an in-app page link is left to the WebView, so the next engineLoads adds it to
        // the same history.
        assertFalse(client.shouldOverrideUrlLoading(view, MORE));
        engineLoads(MORE);
        pressBack();
        assertEquals(PAGE, view.getUrl());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backLeavesOnceTheRendererIsGone() {
        engineLoads(PAGE);
        engineLoads(MORE);
        // Returning true tells the WebView the crash was handled; back then finishes the screen
        // instead of walking the dead view's history.
        assertTrue(client.onRenderProcessGone(view, null));
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPageThatFailsOffersRetry() {
        engineLoads(PAGE);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // On failure the page is replaced by about:blank, and the dialog's positive button loads
        // the failed URL again once the looper runs.
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void aPartOfThePageThatFailsOffersNothing() {
        engineLoads(PAGE);
        // The failing URL is a subresource rather than the page, so no dialog is shown and the
        // page stays loaded.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1:8765/missing.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PAGE, web.getLastLoadedUrl());
    }
}
