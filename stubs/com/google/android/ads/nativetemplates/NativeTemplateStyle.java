// Stand-in for the native ad templates, which no registry here serves: only the call-to-action colour.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    ColorDrawable callToActionBackgroundColor;

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withCallToActionBackgroundColor(ColorDrawable callToActionBackgroundColor) {
            style.callToActionBackgroundColor = callToActionBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
