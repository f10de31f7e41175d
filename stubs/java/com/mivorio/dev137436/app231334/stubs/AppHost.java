package com.mivorio.dev137436.app231334.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivorio.dev137436.app231334.AudioCacheService;
import com.mivorio.dev137436.app231334.AudioListAdapter;
import com.mivorio.dev137436.app231334.AudioService;
import com.mivorio.dev137436.app231334.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the device that hosts the app: the start command. Robolectric plays Android's part. It
 * starts the stand-in radio server, launches each launcher activity that the manifest declares, runs the
 * services that the screen starts and binds, prints the screen's title and the stations it lists, and
 * writes a screenshot of it to target/. Run it with {@code mvn -B test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        RadioServer server = new RadioServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceHost services = new ServiceHost(app);
            services.bindable(AudioService.class);
            services.bindable(AudioCacheService.class);
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
            List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
            for (ResolveInfo screen : screens) {
                Class<? extends Activity> screenClass =
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screenClass, new Intent(launcher).setClass(app, screenClass)).setup();
                services.settle(30000);
                show(controller.get());
                controller.pause().stop().destroy();
                services.settle(30000);
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("   " + adapter.getItem(i).title + "  <" + adapter.getItem(i).url + ">");
        }
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
