// Stand-in for the ironSource ad SDK's banner view (see IronSource.java): an empty FrameLayout.
// Not the vendor's code.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class IronSourceBannerLayout extends FrameLayout {

    public IronSourceBannerLayout(Activity activity) {
        super(activity);
    }
}
