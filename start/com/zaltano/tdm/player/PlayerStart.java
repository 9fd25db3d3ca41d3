package com.zaltano.tdm.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity under Robolectric as Android would, with the page URL as the intent's data,
 * then plays the page's part: each line of standard input is one bridge call, the method's name
 * followed by its arguments as JSON values (`setVolume 5`, `showToast "Hello"`), and the result
 * is printed as the page would get it. It ends when input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    private static final HandlerThread javaBridge = new HandlerThread("JavaBridge");

    public static void main(String[] args) {
        // A property, as the test runs in Robolectric's own class loader.
        if (args.length > 0) System.setProperty("tdm.url", args[0]);
        Result result = JUnitCore.runClasses(PlayerStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(System.getProperty("tdm.url", "http://127.0.0.1:8000/")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        Object bridge = null;
        // The bridge is added once the device service is found, off the main thread.
        for (int i = 0; i < 1200 && bridge == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            bridge = shadowOf(webView).getJavascriptInterface("Android");
            if (bridge == null) Thread.sleep(50);
        }
        if (bridge == null) throw new IllegalStateException("MainActivity added no bridge");
        System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl() + ", bridge ready");

        javaBridge.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(call(bridge, line.trim()));
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                System.out.println("error: " + cause);
            }
        }
        controller.pause().stop().destroy();
    }

    private static String call(Object bridge, String line) throws Exception {
        JsonReader reader = new JsonReader(new StringReader(line));
        reader.setLenient(true);
        String name = reader.nextString();
        List<JsonElement> values = new ArrayList<>();
        while (reader.peek() != JsonToken.END_DOCUMENT) values.add(JsonParser.parseReader(reader));

        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.size()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] args = new Object[values.size()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                JsonElement value = values.get(i);
                args[i] = type == int.class ? value.getAsInt() : type == boolean.class ? value.getAsBoolean() : value.getAsString();
            }
            // WebView calls the bridge on its own thread, which has a looper; the main looper runs
            // what the bridge posts.
            FutureTask<Object> task = new FutureTask<>(() -> method.invoke(bridge, args));
            new Handler(javaBridge.getLooper()).post(task);
            while (!task.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Object result = task.get();
            return method.getReturnType() == void.class ? "undefined" : String.valueOf(result);
        }
        return "no bridge method " + name + " with " + values.size() + " arguments";
    }
}
