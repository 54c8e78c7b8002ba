/*
 * Shows the mobile Facebook site in a WebView and injects scripts that make inline video elements
 * call back into Java when tapped. A tap on a video on an https Facebook page opens a bottom sheet
 * to watch or download it. Downloads go through the system DownloadManager, and a polling thread
 * feeds a progress dialog. onCreateView sets things up in a fixed order: binding and WebView
 * first, then the banner ad, the DownloadManager, the downloading dialog and the interstitial ad.
 * The dialog views and the manager are shared between startDownloadApp and the polling thread, so
 * they must exist before any download starts.
 */
package com.sellelia.storysaverforfacebook.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellelia.storysaverforfacebook.R;
import com.sellelia.storysaverforfacebook.activity.VideoPlayerActivity;
import com.sellelia.storysaverforfacebook.databinding.FragmentFacebookBinding;
import com.sellelia.storysaverforfacebook.util.AdsUtils;
import com.sellelia.storysaverforfacebook.util.Utils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.Locale;

public class FacebookFragment extends Fragment {

    Activity activity;
    /**
     * Holds at most one polling thread at a time; startDownloadApp interrupts the previous one
     * before replacing it, and onStop interrupts it.
     */
    DownloadProgressCounter downloaderThread;
    /**
     * Fetched once in onCreateView; startDownloadApp enqueues on it and DownloadProgressCounter
     * queries it from its own thread.
     */
    DownloadManager manager;
    /**
     * The fields from here to my_template_dialog are looked up in downloadingDialogINIT and stay
     * null until it has run.
     */
    ProgressBar progressDownloading;
    Dialog dialogDownloading;
    TextView tvCloseDialog, tvFileName, tvFileSize;
    TemplateView my_template_dialog;
    InterstitialAd mInterstitialAd;
    /**
     * Kept so that the previous native ad can be destroyed when a new one arrives.
     */
    private UnifiedNativeAd nativeAdDialog;

    private FragmentFacebookBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before initViews, which reads binding.webView and binding.swipeToRefresh.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_facebook, container, false);
        activity = getActivity();
        initViews();

        AdsUtils.showGoogleBannerAd(activity, binding.adView);
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Must run before any download, because startDownloadApp writes to tvFileName and shows
        // dialogDownloading.
        downloadingDialogINIT();
        InterstitialAdsINIT();
        return binding.getRoot();
    }

    private void initViews() {
        binding.webView.getSettings().setSupportZoom(true);
        binding.webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be on for the injected scripts below and for calls into the bridge to
        // run at all.
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        binding.webView.getSettings().setDisplayZoomControls(true);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach JavaScriptInterface under the name "Android"; the onClick handlers
        // injected by the WebViewClient below call it.
        binding.webView.addJavascriptInterface(new JavaScriptInterface(activity), "Android");
        // API 19 and later draw the WebView on a hardware layer; older versions fall back to a
        // software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        binding.webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first of two places that stop the pull-to-refresh spinner once loading
                // progresses.
                binding.swipeToRefresh.setRefreshing(false);
                // Makes inline video elements call Android.processVideo when tapped
                binding.webView.loadUrl("javascript:(function() { " +
                        "var el = document.querySelectorAll('div[data-sigil]');" +
                        "for(var i=0;i<el.length; i++){" +
                        "var sigil = el[i].dataset.sigil;" +
                        "if(sigil.indexOf('inlineVideo') > -1){" +
                        "delete el[i].dataset.sigil;" +
                        "var jsonData = JSON.parse(el[i].dataset.store);" +
                        "el[i].setAttribute('onClick', 'Android.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');" +
                        "}}" +
                        "})()");
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadResource(WebView view, String url) {
                binding.swipeToRefresh.setRefreshing(false);
                // onLoadResource fires once per loaded resource, so this marking script runs many
                // times per page. Deleting data-sigil makes each element match only once. For
                // example, a div with data-sigil containing "inlineVideo" and data-store
                // {"src":"S","videoID":"V"} gets onClick Android.processVideo("S","V").
                binding.webView.loadUrl("javascript:(function prepareVideo() { " +
                        "var el = document.querySelectorAll('div[data-sigil]');" +
                        "for(var i=0;i<el.length; i++){" +
                        "var sigil = el[i].dataset.sigil;" +
                        "if(sigil.indexOf('inlineVideo') > -1){" +
                        "delete el[i].dataset.sigil;" +
                        "console.log(i);" +
                        "var jsonData = JSON.parse(el[i].dataset.store);" +
                        "el[i].setAttribute('onClick', 'Android.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');" +
                        "}}" +
                        "})()");


                // Assigns window.onscroll, so each run replaces the previous handler instead of
                // stacking a new one. On every scroll, each video element whose parent has no img
                // gets a 68x68 absolutely placed img, and then the video is removed. The offsets
                // are half the next sibling's size minus 20. For example, a sibling 320px wide and
                // 180px high gives left 140px and top 70px.
                binding.webView.loadUrl("javascript: var e = 0;\n" +
                        "window.onscroll = function () {\n" +
                        "\n" +
                        "    var ij = document.querySelectorAll(\"video\");\n" +
                        "    for (var f = 0; f < ij.length; f++) {\n" +
                        "\n" +
                        "      if ((ij[f].parentNode.querySelectorAll(\"img\")).length == 0) {\n" +
                        "        var nextimageWidth = ij[f].nextSibling.style.width;\n" +
                        "        var nextImageHeight = ij[f].nextSibling.style.height;\n" +
                        "        var Nxtimgwd = parseInt(nextimageWidth, 10);\n" +
                        "        var Nxtimghght = parseInt(nextImageHeight, 10);\n" +
                        "        var DOM_img = document.createElement(\"img\");\n" +
                        "        DOM_img.height = \"68\";\n" +
                        "        DOM_img.width = \"68\";\n" +
                        "        DOM_img.style.top = (Nxtimghght / 2 - 20) + \"px\";\n" +
                        "        DOM_img.style.left = (Nxtimgwd / 2 - 20) + \"px\";\n" +
                        "        DOM_img.style.position = \"absolute\";\n" +
                        "        DOM_img.src = \"https://image.ibb.co/kobwsk/one.png\";\n" +
                        "        ij[f].parentNode.appendChild(DOM_img);\n" +
                        "      }\n" +
                        "      ij[f].remove();\n" +
                        "    }\n" +
                        "    e++;\n" +
                        "  };");
            }


        });
        binding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Checked on every progress tick. A URL containing the stories cursor fragment
                // hides the WebView and scrolls it back to the top.
                String url = binding.webView.getUrl();
                if (url != null) {
                    if (url.contains("/stories.php?aftercursorr")) {
                        binding.webView.setVisibility(View.INVISIBLE);
                        binding.webView.scrollTo(0, 0);
                    }
                }
            }
        });

        // Loaded only after both clients are attached, so the first page already gets the
        // injection and progress callbacks.
        binding.webView.loadUrl("https://m.facebook.com/");
        binding.swipeToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloading runs the injection scripts again on the fresh page;
                        // onPageFinished or onLoadResource clears the spinner.
                        binding.webView.reload();
                    }
                }
        );
        // Back goes one page back in WebView history when there is one, and only then is the key
        // consumed; every other key event goes on to the page or the activity.
        binding.webView.setOnKeyListener((v, keyCode, event) -> {
            // Reacting only to ACTION_UP means one press moves back exactly one page, not once for
            // key-down and again for key-up.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Bridge object exposed to page JavaScript; its context field is stored, but processVideo
     * works through the fragment's activity.
     */
    private class JavaScriptInterface {

        private Context context;

        JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void processVideo(final String url, final String vid) {
            System.out.println("URL " + url);
            System.out.println("vid " + vid);
            // An empty video ID is ignored and shows no dialog.
            if (!vid.equals("")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Checked on the UI thread at tap time, so a view that is already gone or
                        // a page that has left Facebook shows no sheet.
                        if (binding != null && isFacebookPage(binding.webView.getUrl())) {
                            showWatchDialog(url, vid);
                        }
                    }
                });
            }
        }

    }

    private boolean isFacebookPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        String host = page.getHost();
        if (host == null || !"https".equalsIgnoreCase(page.getScheme())) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so the comparison
        // stays case-insensitive everywhere.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("facebook.com") || host.endsWith(".facebook.com");
    }

    /**
     * Bottom sheet with Download, Watch and Cancel actions for one video; each action dismisses
     * the sheet after it runs.
     */
    public void showWatchDialog(final String url, String vid) {

        final BottomSheetDialog dialogDownload = new BottomSheetDialog(activity, R.style.SheetDialog);
        dialogDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDownload.setContentView(R.layout.watch_or_download_dialog);
        dialogDownload.setCancelable(true);
        dialogDownload.setCanceledOnTouchOutside(true);
        TextView tvDownload = dialogDownload.findViewById(R.id.tvDownload);
        TextView tvWatch = dialogDownload.findViewById(R.id.tvWatch);
        TextView tvCancel = dialogDownload.findViewById(R.id.tv_cancel);

        RelativeLayout RLHDDownload = dialogDownload.findViewById(R.id.RLHDDownload);
        ProgressBar pbHdProgress = dialogDownload.findViewById(R.id.pbHdProgress);

        dialogDownload.show();
        // The HD row is disabled and hidden, so only the plain download and watch actions are
        // offered.
        RLHDDownload.setEnabled(false);
        RLHDDownload.setBackgroundResource(R.drawable.round_button_download);
        RLHDDownload.setVisibility(View.GONE);
        tvDownload.setOnClickListener(view -> {
            // The millisecond timestamp gives each download its own file name, such as fb_1234.mp4
            // for time value 1234.
            startDownloadApp(url, Utils.RootDirectoryMain, activity, "fb_" + System.currentTimeMillis() + ".mp4");

            dialogDownload.dismiss();
        });

        tvWatch.setOnClickListener(view -> {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            // The remote video URL, not a local file, is handed to the player under the
            // "PathVideo" extra.
            intent.putExtra("PathVideo", url);
            activity.startActivity(intent);
            dialogDownload.dismiss();
        });
        tvCancel.setOnClickListener(view -> {
            dialogDownload.dismiss();
        });
    }

    /**
     * Builds a DownloadManager request and shows the progress dialog. It then enqueues the
     * request, starts a polling thread for the returned ID, and asks the media scanner about the
     * target path. directory and fileTitle are joined as-is, so any separator between them has to
     * come from directory.
     */
    public void startDownloadApp(String url, String directory, Context context, String fileTitle) {
        Utils.setToast(context, context.getResources().getString(R.string.download_started));
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Mobile data and Wi-Fi are both allowed; the completion notification stays visible after
        // the download ends.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileTitle);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, directory + fileTitle);

        tvFileName.setText(fileTitle);
        dialogDownloading.show();

        // Interrupting the old thread makes its next sleep throw, which breaks its loop. Both
        // branches then enqueue and start a fresh counter for the new download ID.
        if (downloaderThread != null) {
            downloaderThread.interrupt();
            downloaderThread = new DownloadProgressCounter(manager.enqueue(request));
            downloaderThread.start();
        } else {
            downloaderThread = new DownloadProgressCounter(manager.enqueue(request));
            downloaderThread.start();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The scanned path is built the same way as the request destination: public
                // Downloads plus directory plus fileTitle.
                MediaScannerConnection.scanFile(context, new String[]{new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), directory + fileTitle).getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            } else {
                // Before API 19 a media-mounted broadcast is sent for the file URI instead of a
                // direct scan.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), directory + fileTitle))));
            }
        } catch (Exception e) {
            // A failed scan is only printed; the download already enqueued continues.
            e.printStackTrace();
        }


    }

    /**
     * Builds the downloading dialog once per view creation and caches its child views in fields.
     * It also starts loading a native ad into the dialog's template view.
     */
    public void downloadingDialogINIT() {
        dialogDownloading = new Dialog(activity, R.style.FullWidth_Dialog);
        dialogDownloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDownloading.setContentView(R.layout.layout_downloading_dialog);

        progressDownloading = dialogDownloading.findViewById(R.id.progressDownloading);
        tvCloseDialog = dialogDownloading.findViewById(R.id.tvCloseDialog);
        tvFileName = dialogDownloading.findViewById(R.id.tvFileName);
        tvFileSize = dialogDownloading.findViewById(R.id.tvFileSize);
        my_template_dialog = dialogDownloading.findViewById(R.id.my_template_dialog);

        tvCloseDialog.setOnClickListener(view -> {
            // The interstitial is shown only if one has finished loading; the dialog closes either
            // way.
            showInterstitialAds();
            dialogDownloading.dismiss();
        });

        new AdLoader.Builder(activity, activity.getResources().getString(R.string.admob_native_advance))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        if (nativeAdDialog != null) {
                            // Destroying the previous ad releases it before the field is pointed
                            // at the new one.
                            nativeAdDialog.destroy();
                        }
                        nativeAdDialog = unifiedNativeAd;
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                .withCallToActionBackgroundColor(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorAccent))).build();

                        my_template_dialog.setStyles(styles);
                        my_template_dialog.setNativeAd(unifiedNativeAd);
                        my_template_dialog.setVisibility(View.VISIBLE);
                    }

                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the polling stops here; the download itself keeps running in the system
        // DownloadManager.
        if (downloaderThread != null) {
            downloaderThread.interrupt();
        }
    }

    /**
     * Polls one download by ID every 300 ms and pushes byte counts and percentage to the dialog on
     * the UI thread. It ends on success, failure, interruption or any exception.
     */
    public class DownloadProgressCounter extends Thread {
        private final long downloadId;
        private final DownloadManager.Query query;
        private Cursor cursor;
        private int lastBytesDownloadedSoFar, totalBytes;

        public DownloadProgressCounter(long downloadId) {
            this.downloadId = downloadId;
            query = new DownloadManager.Query();
            query.setFilterById(this.downloadId);
        }

        @Override
        public void run() {
            boolean isDownloadFinished = false;
            while (!isDownloadFinished) {
                try {
                    Thread.sleep(300);
                    cursor = manager.query(query);
                    if (cursor.moveToFirst()) {
                        // The total is re-read until it is positive, because DownloadManager
                        // reports -1 while the size is still unknown.
                        if (totalBytes <= 0) {
                            totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }
                        int bytesDownloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        Log.i("FLAG", "done" + status);
                        // On success the bar is set to 100 and the size text shows the total
                        // twice; the loop then ends after this pass.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            isDownloadFinished = true;
                            Log.i("FLAG", "done");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    progressDownloading.setProgress(100);
                                    tvFileSize.setText(Utils.getFileSize(totalBytes) + "/" + Utils.getFileSize(totalBytes));

                                }
                            });

                        }
                        if (status == DownloadManager.STATUS_RUNNING) {
                            Log.i("FLAG", "STATUS_RUNNING");
                        }
                        // On failure a toast is shown and the cursor is closed before returning,
                        // since the return skips the close at the end of the loop.
                        if (status == DownloadManager.STATUS_FAILED) {
                            Log.i("FLAG", "Fail");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.setToast(activity, "Downloading Failed");
                                }
                            });
                            cursor.close();
                            return;
                        }

                        // Once the downloaded bytes equal a known total, the thread interrupts
                        // itself. The next sleep then throws and ends polling.
                        if (bytesDownloadedSoFar == totalBytes && totalBytes > 0) {
                            Log.d("FLAG", "run: Interupptt");
                            interrupt();
                        } else {
                            // Percentage of bytes received; for example, 2,500,000 of 10,000,000
                            // bytes gives 0.25 * 100 = 25.
                            int downloadProgress = (int) ((double) bytesDownloadedSoFar / totalBytes * 100d);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {


                                    if (downloadProgress >= 100) {
                                        progressDownloading.setProgress(100);
                                        tvFileSize.setText(Utils.getFileSize(totalBytes) + "/" + Utils.getFileSize(totalBytes));
                                        Utils.setToast(activity, "Download Completed");
                                    }
                                    progressDownloading.setProgress(downloadProgress);

                                    lastBytesDownloadedSoFar = bytesDownloadedSoFar;
                                    tvFileSize.setText(Utils.getFileSize(bytesDownloadedSoFar) + "/" + Utils.getFileSize(totalBytes));
                                }
                            });
                        }
                    }
                    // Closes the cursor on every pass that did not return early, so no cursor
                    // stays open between polls.
                    cursor.close();
                } catch (Exception e) {
                    // Any exception, including the InterruptedException that sleep throws after
                    // interrupt, ends the polling loop.
                    break;
                }
            }
        }
    }

    /**
     * Initializes the Mobile Ads SDK, then creates a new interstitial and starts loading it. It is
     * called once at view creation and again after each show, so a fresh ad is loading for the
     * next close.
     */
    public void InterstitialAdsINIT() {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void showInterstitialAds() {
        // Does nothing when no ad is loaded yet, so closing the dialog is never blocked by the ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();

            InterstitialAdsINIT();

        }
    }
}
