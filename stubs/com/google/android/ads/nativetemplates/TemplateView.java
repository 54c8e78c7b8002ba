// Stand-in for the native ad templates, which no registry here serves: a view that takes the style's
// call-to-action colour as its background. The stand-in's native ads have no assets to lay out.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TemplateView extends View {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        setBackground(styles.callToActionBackgroundColor);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
    }
}
