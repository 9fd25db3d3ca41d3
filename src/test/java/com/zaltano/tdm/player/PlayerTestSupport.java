package com.zaltano.tdm.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android would and finds the bridge it adds to its WebView. */
class PlayerTestSupport {

    static final String PAGE = "http://127.0.0.1:8000/index.html";

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN, Uri.parse(PAGE))).setup();
    }

    static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().findViewById(R.id.webView);
    }

    /** The bridge comes once the device service is found off the main thread. */
    static WebAppInterface bridge(ActivityController<MainActivity> controller) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // Advancing the clock lets the main looper lay the views out too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Object bridge = shadowOf(webView(controller)).getJavascriptInterface("Android");
            if (bridge != null) return (WebAppInterface) bridge;
            Thread.sleep(50);
        }
        throw new AssertionError("no bridge added");
    }

    /** Calls as WebView does, off the main thread, while the main looper runs what the call posts. */
    static <T> T onBridgeThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        for (int i = 0; i < 1000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        T result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
