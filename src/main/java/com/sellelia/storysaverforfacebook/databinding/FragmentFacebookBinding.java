/*
 * Holds the three views of the fragment_facebook layout. Each is looked up once by id from the
 * root view given to the constructor, so callers reach the views as fields instead of searching
 * the tree again.
 */
package com.sellelia.storysaverforfacebook.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.sellelia.storysaverforfacebook.R;

/**
 * The binding of layout fragment_facebook, as the data binding generator writes it.
 */
public class FragmentFacebookBinding extends ViewDataBinding {
    public final AdView adView;
    public final SwipeRefreshLayout swipeToRefresh;
    public final WebView webView;

    /**
     * If the root has no view with one of these ids, that field is left null.
     */
    public FragmentFacebookBinding(View root) {
        super(root);
        adView = root.findViewById(R.id.adView);
        swipeToRefresh = root.findViewById(R.id.swipeToRefresh);
        webView = root.findViewById(R.id.webView);
    }
}
