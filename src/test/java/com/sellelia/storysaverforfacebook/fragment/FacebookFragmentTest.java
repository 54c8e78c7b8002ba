/*
 * Drives FacebookFragment inside MainActivity under Robolectric, checking the WebView set-up,
 * refresh and back handling, the video sheet and the download tracking. Listeners that the WebView
 * and SwipeRefreshLayout keep in private fields are reached through reflection, as is the page
 * interface method. Each test starts from a freshly set-up activity, and the @After method
 * interrupts any polling thread so that it cannot outlive its test. Download tests give the
 * fragment a DownloadManager whose cursor also reports sizes. They then drive progress by setting
 * the request's state, sleeping so the background thread polls it, and idling the main looper to
 * run what it posted.
 */
package com.sellelia.storysaverforfacebook.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sellelia.storysaverforfacebook.R;
import com.sellelia.storysaverforfacebook.activity.MainActivity;
import com.sellelia.storysaverforfacebook.activity.VideoPlayerActivity;
import com.sellelia.storysaverforfacebook.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FacebookFragmentTest {
    /**
     * PAGE is an https m.facebook.com address, the kind of page from which the sheet opens. VIDEO
     * is the URL that every simulated tap passes.
     */
    private static final String PAGE = "https://m.facebook.com/watch/";
    private static final String VIDEO = "https://video.example.org/v.mp4";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FacebookFragment fragment;
    private WebView webView;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so the fragment's view exists
        // and its start-up work has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity adds the fragment at android.R.id.content, so it is found there.
        fragment = (FacebookFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void stopPolling() {
        // A null field means the test started no download. Without the interrupt, a live thread
        // would keep polling during later tests.
        if (fragment.downloaderThread != null) {
            fragment.downloaderThread.interrupt();
        }
    }

    @Test
    public void startShowsTheMobilePageAndAsksForAds() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportZoom());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null);
        assertEquals("https://m.facebook.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoaded());
        // The interstitial's isLoaded becomes true on loadAd and false on show, so true here
        // proves that the fragment requested one and has not shown it.
        assertTrue(fragment.mInterstitialAd.isLoaded());
        assertFalse(fragment.dialogDownloading.isShowing());
    }

    @Test
    public void pullReloadsAndLoadedPagesStopTheSpinnerAndInjectTheTapScripts() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // Calling the listener held in SwipeRefreshLayout's private mListener field acts as a pull
        // gesture. The fragment must answer it with exactly one reload.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        swipe.setRefreshing(true);
        // Finishing a page must stop the spinner and load a javascript: URL whose script passes
        // each video's src and id to Android.processVideo. The shadow records that URL as the last
        // one loaded.
        client.onPageFinished(webView, PAGE);
        assertFalse(swipe.isRefreshing());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("Android.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");"));

        swipe.setRefreshing(true);
        // Each loaded resource must also stop the spinner and inject a script that begins by
        // defining a scroll handler.
        client.onLoadResource(webView, VIDEO);
        assertFalse(swipe.isRefreshing());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript: var e = 0;\nwindow.onscroll"));
    }

    @Test
    public void backGoesOnePageBackInHistory() {
        // setCanGoBack makes canGoBack answer true, faking one page of history.
        shadowOf(webView).setCanGoBack(true);
        // Returning true consumes the key, so the activity does not also act on it.
        assertTrue(keyListener().onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void otherKeysAndBackWithoutHistoryAreLeftToThePageAndTheActivity() {
        View.OnKeyListener keys = keyListener();
        // With no history the key is returned unhandled, so it passes on to the activity.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(webView).setCanGoBack(true);
        // Even with history present, a key other than back must not move the page back.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void storiesCursorPageHidesTheWebViewScrolledToTheTop() {
        // A progress event on an ordinary page must leave the WebView visible.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // For a stories.php URL carrying aftercursorr, the next progress event must hide the view
        // and bring its scroll from 80 back to 0.
        webView.loadUrl("https://m.facebook.com/stories.php?aftercursorr=1");
        webView.scrollTo(0, 80);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(0, webView.getScrollY());
    }

    @Test
    public void tappedVideoOpensTheSheetWithoutTheHdRow() throws Exception {
        // processVideo receives only one URL here, and the sheet then sets its HD row to GONE.
        Dialog sheet = tapVideo(PAGE, "42");
        assertTrue(sheet instanceof BottomSheetDialog);
        assertTrue(sheet.isShowing());
        assertEquals(View.GONE, sheet.findViewById(R.id.RLHDDownload).getVisibility());
    }

    @Test
    public void tapOpensNothingWithoutAnIdOrOffAnHttpsFacebookPage() throws Exception {
        // null only holds because no dialog has been shown yet in this test. A sheet opened by an
        // empty id, by an http page or by a host that merely begins with facebook.com would fail
        // the assertion.
        assertNull(tapVideo(PAGE, ""));
        assertNull(tapVideo("http://m.facebook.com/", "42"));
        assertNull(tapVideo("https://facebook.com.example.org/", "42"));
    }

    @Test
    public void downloadEnqueuesTheVideoUnderDownloadsAndShowsItsName() throws Exception {
        Dialog sheet = tapVideo(PAGE, "42");
        // One click must show the started toast, enqueue the request and swap the sheet for the
        // progress dialog.
        sheet.findViewById(R.id.tvDownload).performClick();
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        ShadowDownloadManager.ShadowRequest request = enqueued();
        String title = request.getTitle().toString();
        // The title is fb_, then digits, then .mp4, so the test matches a pattern rather than an
        // exact name.
        assertTrue(title.matches("fb_\\d+\\.mp4"));
        assertEquals(VIDEO, request.getUri().toString());
        // The destination is the public Downloads folder, then RootDirectoryMain, then the title,
        // for example ".../Download/StorySaver/fb_123.mp4".
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/" + Utils.RootDirectoryMain + title));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(fragment.dialogDownloading.isShowing());
        assertEquals(title, fragment.tvFileName.getText().toString());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void progressWaitsForTheTotalSizeThenFollowsTheBytesToTheEnd() throws Exception {
        ShadowDownloadManager.ShadowRequest request = download();
        // A total of -1 means the size is not yet known, and progress must stay at 0 rather than
        // be computed from it.
        poll(request, -1, 0, DownloadManager.STATUS_RUNNING);
        assertEquals(0, fragment.progressDownloading.getProgress());

        // 1024 of 4096 bytes gives 1024 * 100 / 4096 = 25 percent. getFileSize picks index
        // log10(1024) / log10(1024) = 1, so both sizes print in KB, as "1 KB/4 KB".
        poll(request, 4096, 1024, DownloadManager.STATUS_RUNNING);
        assertEquals(25, fragment.progressDownloading.getProgress());
        assertEquals("1 KB/4 KB", fragment.tvFileSize.getText().toString());

        // Success must set progress to 100 and end the thread. join waits up to one second for
        // that.
        poll(request, 4096, 4096, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(100, fragment.progressDownloading.getProgress());
        assertEquals("4 KB/4 KB", fragment.tvFileSize.getText().toString());
        fragment.downloaderThread.join(1000);
        assertFalse(fragment.downloaderThread.isAlive());
    }

    @Test
    public void failedDownloadShowsItsToastAndStops() throws Exception {
        // A failed status must show the failure toast and end the thread.
        poll(download(), 4096, 0, DownloadManager.STATUS_FAILED);
        assertEquals("Downloading Failed", ShadowToast.getTextOfLatestToast());
        fragment.downloaderThread.join(1000);
        assertFalse(fragment.downloaderThread.isAlive());
    }

    @Test
    public void newDownloadReplacesTheTrackerAndStopEndsThePolling() throws Exception {
        download();
        Thread first = fragment.downloaderThread;
        // The second click must end the first tracker and start a different, running thread.
        tapVideo(PAGE, "43").findViewById(R.id.tvDownload).performClick();
        first.join(1000);
        assertFalse(first.isAlive());
        assertTrue(fragment.downloaderThread.isAlive());
        assertNotSame(first, fragment.downloaderThread);

        // Pausing and then stopping the activity stops the fragment with it, which must end the
        // current polling.
        controller.pause().stop();
        fragment.downloaderThread.join(1000);
        assertFalse(fragment.downloaderThread.isAlive());
    }

    @Test
    public void watchPlaysTheRemoteVideo() throws Exception {
        Dialog sheet = tapVideo(PAGE, "42");
        sheet.findViewById(R.id.tvWatch).performClick();
        assertFalse(sheet.isShowing());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VIDEO, intent.getStringExtra("PathVideo"));
        // The started intent is replayed into a real VideoPlayerActivity to check the player's
        // side of the hand-off.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player's VideoView is the only child of android.R.id.content, because it is set
        // directly as the content view.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void cancelClosesTheSheet() throws Exception {
        Dialog sheet = tapVideo(PAGE, "42");
        sheet.findViewById(R.id.tv_cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void closingTheDownloadingDialogShowsTheInterstitialAndLoadsTheNext() {
        // Closing the dialog must show the current interstitial, which clears its loaded flag, and
        // replace it with a new, loaded one.
        InterstitialAd shown = fragment.mInterstitialAd;
        fragment.dialogDownloading.show();
        fragment.tvCloseDialog.performClick();
        assertFalse(shown.isLoaded());
        assertNotSame(shown, fragment.mInterstitialAd);
        assertTrue(fragment.mInterstitialAd.isLoaded());
        assertFalse(fragment.dialogDownloading.isShowing());
    }

    @Test
    public void downloadingDialogShowsTheNativeAdInTheAccentColour() {
        // TemplateView uses the style's call-to-action colour as its background, so reading that
        // colour checks the style that the fragment passed in.
        assertEquals(View.VISIBLE, fragment.my_template_dialog.getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent),
                ((ColorDrawable) fragment.my_template_dialog.getBackground()).getColor());
    }

    private View.OnKeyListener keyListener() {
        // A View keeps its key listener inside its private mListenerInfo holder, so reaching it
        // takes two reflective reads.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
    }

    /** Calls the page interface as the injected onClick does, from a page at pageUrl; returns the dialog it opened. */
    private Dialog tapVideo(String pageUrl, String videoId) throws Exception {
        // Loading pageUrl first makes it the WebView's current URL, which decides whether a sheet
        // opens.
        webView.loadUrl(pageUrl);
        Object page = shadowOf(webView).getJavascriptInterface("Android");
        Method processVideo = page.getClass().getMethod("processVideo", String.class, String.class);
        // setAccessible lets the reflective call succeed even if the interface class itself is not
        // public.
        processVideo.setAccessible(true);
        processVideo.invoke(page, VIDEO, videoId);
        // Idling the main looper runs anything the call posted to the UI thread before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private ShadowDownloadManager.ShadowRequest enqueued() {
        // The tracker thread keeps the enqueue id in its downloadId field, and the matching
        // request is found in the fragment's manager.
        long id = ReflectionHelpers.getField(fragment.downloaderThread, "downloadId");
        return shadowOf(shadowOf(fragment.manager).getRequest(id));
    }

    /** Starts a download through the sheet, with a DownloadManager whose cursor answers the sizes too. */
    private ShadowDownloadManager.ShadowRequest download() throws Exception {
        // The fragment's manager is replaced before the click, so both the enqueue and the later
        // polling go through the sized manager.
        fragment.manager = new SizedDownloadManager(activity);
        tapVideo(PAGE, "42").findViewById(R.id.tvDownload).performClick();
        return enqueued();
    }

    /** Sets the download's state, lets the tracker poll it, then runs what it posted. */
    private static void poll(ShadowDownloadManager.ShadowRequest request, long total, long soFar, int status) throws InterruptedException {
        request.setTotalSize(total);
        request.setBytesSoFar(soFar);
        request.setStatus(status);
        // Sleeping one second gives the background thread a chance to read the new state before
        // the main looper runs what it posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's download cursor answers getInt for the status alone; this one copies the sizes too. */
    private static class SizedDownloadManager extends DownloadManager {

        SizedDownloadManager(Context context) {
            super(context);
        }

        @Override
        public Cursor query(Query query) {
            // The parent's cursor is read for its first row, and status and both sizes are copied
            // into a MatrixCursor. An empty result gives an empty cursor, which callers see as no
            // row.
            Cursor found = super.query(query);
            MatrixCursor sized = new MatrixCursor(new String[]{COLUMN_STATUS, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR});
            if (found.moveToFirst()) {
                sized.addRow(new Object[]{found.getInt(found.getColumnIndex(COLUMN_STATUS)),
                        found.getLong(found.getColumnIndex(COLUMN_TOTAL_SIZE_BYTES)),
                        found.getLong(found.getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR))});
            }
            // The source cursor is closed once it has been copied. The returned copy is the
            // caller's to close.
            found.close();
            return sized;
        }
    }
}
