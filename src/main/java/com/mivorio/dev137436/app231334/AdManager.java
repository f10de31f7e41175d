package com.mivorio.dev137436.app231334;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network: no ad is fetched from anywhere. It shows a plain placeholder
 * banner (a coloured strip reading "Ad") in the screen's ad container, once per container and ad
 * session.
 */
public final class AdManager {
    /** Height of the banner in dp, that of a standard phone banner. */
    private static final int BANNER_HEIGHT_DP = 50;

    /** Number of the ad session; {@link #reset()} starts the next one. */
    private static int session;

    private AdManager() {
    }

    /**
     * Shows the banner in the container. A container that already shows this session's banner
     * keeps it; one from an earlier session is replaced.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        if (container.getChildCount() > 0 && Integer.valueOf(session).equals(container.getChildAt(0).getTag())) {
            return;
        }
        container.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(ContextCompat.getColor(activity, R.color.ad_text));
        banner.setBackgroundColor(ContextCompat.getColor(activity, R.color.ad_background));
        banner.setTag(session);
        int height = Math.round(BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
        container.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /** Starts a new ad session, so the next load shows a fresh banner. */
    public static void reset() {
        session++;
    }
}
