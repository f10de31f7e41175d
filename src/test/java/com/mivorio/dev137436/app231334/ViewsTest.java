/*
 * Checks four app views and settings under Robolectric: ScrimInsetsFrameLayout paints its
 * insetForeground colour only inside the window insets, ScrollingTextView still reports focus
 * after another view takes it, DetachingRecyclerView loses its adapter once removed from the
 * window, and Glide picks up the configuration declared in the manifest.
 */
package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutDrawsScrimOverInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
            Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        // Insets are left 10, top 20, right 30 and bottom 40. On a 200 by 300 layout, the scrim
        // therefore covers y below 20, y from 260, x below 10 and x from 170. Each probe below
        // sits inside one band, and x 15 checks a point just past the left one.
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 300);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(100, 5));    // top
        assertEquals(Color.RED, bitmap.getPixel(100, 290));  // bottom
        assertEquals(Color.RED, bitmap.getPixel(5, 150));    // left
        assertEquals(Color.RED, bitmap.getPixel(190, 150));  // right
        // The bitmap starts all zero, so a pixel of 0 means nothing was drawn there.
        assertEquals(0, bitmap.getPixel(100, 150));          // content stays clear
        assertEquals(0, bitmap.getPixel(15, 150));
    }

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        Button other = new Button(activity);
        other.setFocusableInTouchMode(true);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);

        other.requestFocus();
        // Window focus loss is called directly. The test expects isFocused to stay true even
        // though other now holds focus.
        title.onWindowFocusChanged(false);

        assertTrue(other.hasFocus());
        assertTrue(title.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenLeavingWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        activity.setContentView(root);
        assertNotNull(list.getAdapter());

        // Removing the list from its attached parent detaches it from the window, which is when
        // the adapter is expected to be cleared.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfigurationFromManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection with setAccessible.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
