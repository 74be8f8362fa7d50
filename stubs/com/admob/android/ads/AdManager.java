package com.admob.android.ads;

import android.content.Context;

/**
 * Stand-in for the old ad SDK's settings: it only keeps the publisher ids. No ad is fetched.
 */
public final class AdManager {
  private static String publisherId;
  private static String interstitialPublisherId;

  public static String getPublisherId(Context context) {
    return publisherId;
  }

  public static void setPublisherId(String id) {
    publisherId = id;
  }

  public static void setInterstitialPublisherId(String id) {
    interstitialPublisherId = id;
  }
}
