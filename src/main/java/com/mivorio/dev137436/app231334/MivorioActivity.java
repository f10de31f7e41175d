package com.mivorio.dev137436.app231334;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the radio screens. onCreate lays the screen out through the {@link #setContentView()}
 * hook, then makes the layout's toolbar (id {@code toolbar}, themed by the {@code toolbar_theme}
 * attribute in the layout) the action bar, with an Up arrow when a parent screen is reachable.
 * Once the screen has built its views, it is told the toolbar's colour, and some time after it
 * is shown it is asked to load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Wait between the screen being shown and {@link #onDelayedAdLoad()}. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so its views exist: hands it the toolbar's colour as
     * the bar colour (-1 when the toolbar has no plain colour), with no accent (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int barColor = -1;
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    barColor = ((ColorDrawable) background).getColor();
                }
            }
            onToolbarSwatchReady(barColor, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Up goes to the parent screen, bringing an existing instance of it to the front. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screen's own onCreateOptionsMenu(Menu) after it inflated its items into the menu.
     *
     * @param withBaseItems whether the base should add items of its own; it has none
     * @return true, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Lays out the screen; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    /** Sets the title shown in the toolbar. */
    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Tells the screen the toolbar colours: barColor for its bars and accentColor for the text and
     * icons on them, each -1 when there is none.
     */
    protected void onToolbarSwatchReady(int barColor, int accentColor) {
    }

    /** Called a while after the screen is shown; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the toolbar shows an Up arrow to the parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names of the screens that may be this screen's parent, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * An intent for the first screen in {@link #getParentClassNamesArray()} that is another
     * activity of this app, or null when there is none.
     */
    private Intent getParentIntent() {
        PackageManager packageManager = getPackageManager();
        for (String className : getParentClassNamesArray()) {
            if (className.equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, className);
            try {
                packageManager.getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: try the next name.
            }
        }
        return null;
    }

    /**
     * Tells a screen whether its parent screen can be reached with Up. A screen the launcher
     * starts is a top-level screen and has no parent; any other screen can reach its parent when
     * one of its parent class names is another activity of this app. Screens share one checker,
     * which remembers each answer per key and screen class (the manifest does not change while
     * the app runs).
     */
    public static class ActivityChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public ActivityChecker() {
        }

        /**
         * @param context the screen asking
         * @param key the navigation style asked about (the screens ask for "material", the
         *            toolbar's Up arrow)
         */
        boolean isReachable(Context context, String key) {
            String answerKey = key + "/" + context.getClass().getName();
            Boolean answer = answers.get(answerKey);
            if (answer == null) {
                answer = !isLauncherScreen(context)
                        && context instanceof MivorioActivity
                        && ((MivorioActivity) context).getParentIntent() != null;
                answers.put(answerKey, answer);
            }
            return answer;
        }

        private static boolean isLauncherScreen(Context context) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (info.activityInfo != null && info.activityInfo.name.equals(context.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
