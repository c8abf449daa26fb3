// Stand-in for the ironSource ad SDK's banner size (see IronSource.java). Not the vendor's code.
package com.ironsource.mediationsdk;

public class ISBannerSize {

    public static final ISBannerSize BANNER = new ISBannerSize();
}
