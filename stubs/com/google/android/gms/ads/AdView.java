// Stand-in for the Google Mobile Ads SDK banner view (com.google.android.gms.ads.AdView). The SDK
// is not on the build, so this is a plain view that loads and shows no ads; it only draws its
// background.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the SDK's AdView, this has no loadAd and shows no ads.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
