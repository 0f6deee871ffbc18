package com.fenrerix.orangedice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.bumptech.glide.Glide;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** Drives the app as a person would: the stand-in server, waiting for its replies, and the screens it opens next. */
final class AppRun {
    private AppRun() {
    }

    /**
     * Starts the stand-in server once and empties it back to its seed for this test. Glide is set up anew too: a load
     * whose reply the last test's looper dropped would otherwise hold every later load of the same picture.
     */
    static void freshServer() {
        StubApiServer.startOnce().reset();
        try {
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The request lines the stand-in server has seen since this test began. */
    static String requestLines() {
        return StubApiServer.startOnce().requestLines().toString();
    }

    /** The live threads whose class is one of the screen's own, such as the ad loop it starts. */
    static Set<Thread> threadsOf(Class<?> screen) {
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(screen.getName() + "$"))
                out.add(t);
        return out;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run, for the background tasks' replies, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    static void waitForSpinner(final Spinner spinner) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0;
            }
        });
    }

    static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitForText(final TextView view, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        });
    }

    /** Resolves the screen the activity started last through the manifest, checks it, and opens it. */
    static <T extends Activity> T opened(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return open(intent, expected);
    }

    static <T extends Activity> T open(Intent intent, Class<T> expected) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the manifest does not resolve " + intent, info);
        assertEquals(expected.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** A small picture on disk, as a gallery would hand it back. */
    static Uri picture() throws Exception {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFE65100);
        File f = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(f);
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(f);
    }

    /** The launcher, as the device starts it. */
    static MainActivity launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()), MainActivity.class);
    }

    /** Posts an ad to the stand-in server as its form does (kv overrides the defaults); returns its slug. */
    static String postAd(String endpoint, String... kv) throws Exception {
        Map<String, String> p = new HashMap<>();
        String[] base = {"name", "Sam", "email", "sam@mail.ae", "phone", "0501234567", "country", "1", "district", "1",
                "location", "2", "type", "selling", "description", "Good", "price", "100"};
        for (int i = 0; i < base.length; i += 2) p.put(base[i], base[i + 1]);
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        for (int i = 1; i <= 5; i++) p.putIfAbsent("ad_image" + i, "no-photo.png");
        return new JSONObject(HttpRequest.get(app().getString(R.string.api_url) + endpoint, p, true).body()).getString("title_slug");
    }

    /** Runs r with every connection sent to a closed port, as when the server cannot be reached. */
    static void offline(Runnable r) {
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            r.run();
        } finally {
            ProxySelector.setDefault(old);
        }
    }
    static void saveCountry(int country, int emirate) {
        app().getSharedPreferences("country", Context.MODE_PRIVATE).edit()
                .putInt("country", country).putInt("emrite", emirate).commit();
    }
}
