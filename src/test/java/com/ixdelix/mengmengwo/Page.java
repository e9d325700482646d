/*
 * Each instance holds one activity and a growing log of bridge messages; tests post with call,
 * drive with run and read with answer. Screens started for a result are taken with started and
 * answered with result or awaitResult. Those must follow started, because result reuses the intent
 * that started saved.
 */
package com.ixdelix.mengmengwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.android.providers.media.MediaProvider;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's and the web page's part under Robolectric: starts MainActivity, posts the page's calls
 * through the bridge's "androidBridge" handler as the page's JavaScript does, runs the loopers,
 * answers permission requests as the user would and keeps every message the bridge sends back.
 */
public class Page {

    /**
     * Each message to the page arrives as an evaluated script of this form; record strips the
     * prefix and the closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    /**
     * Every message in arrival order, including progress events and repeated answers to one call.
     */
    public final List<String> messages = new ArrayList<>();
    public boolean deny;
    private final WebView webView;
    private final HandlerThread handlerThread;
    private String lastScript;
    private Intent started;
    /**
     * The counter increments before use, so the first call of a Page has id 1 and the second has
     * id 2, which the tests rely on.
     */
    private int callbackId;

    public Page() throws ReflectiveOperationException {
        // The provider is registered before the activity starts, so the plug-ins' media queries
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The bridge runs plug-in calls on its private handler thread, which is reached by
        // reflection so that run can drain its looper.
        Field field = Bridge.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        handlerThread = (HandlerThread) field.get(activity.getBridge());
    }

    /** Posts a call and returns the last answer to it, or null when it has none yet. */
    public JSObject call(String pluginId, String methodName, String options) throws JSONException {
        String id = String.valueOf(++callbackId);
        String message = new JSObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSObject(options)).toString();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        run(activity);
        return answer(id);
    }

    public JSObject answer(String callbackId) throws JSONException {
        // Scans every message and keeps the last match, so a later answer to the same callback
        // replaces an earlier one.
        JSObject found = null;
        for (String message : messages) {
            JSObject answer = new JSObject(message);
            if (callbackId.equals(answer.getString("callbackId"))) {
                found = answer;
            }
        }
        return found;
    }

    /** Runs the plug-ins' thread and the main thread until both are idle; screen answers its permission requests. */
    public void run(Activity screen) {
        ShadowLooper plugins = shadowOf(handlerThread.getLooper());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Repeats until neither looper has work, since a task on one thread can post to the other.
        do {
            plugins.idle();
            record();
            while (!main.isIdle()) {
                main.runOneTask();
                record();
            }
            // A permission prompt shows as a started screen: the user answers it.
            ShadowActivity.IntentForResult prompt = shadowOf(screen).peekNextStartedActivityForResult();
            if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
                // Consumes the prompt so the next pass does not answer it twice.
                shadowOf(screen).getNextStartedActivityForResult();
                String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                // Granting on the application makes later permission checks pass, so a granted
                // call is not prompted again.
                if (!deny) {
                    shadowOf(screen.getApplication()).grantPermissions(names);
                }
                // The result carries the names and one grant or denial per name, as the system's
                // prompt returns them.
                shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        } while (!plugins.isIdle() || !main.isIdle());
    }

    /** Adds an image file to the album's Camera bucket in the stand-in media provider. */
    public void addToAlbum(File image) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        values.put(MediaStore.Images.Media.TITLE, image.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, image.length());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void record() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The comparison is by reference: the shadow keeps the last script, so the same object
        // means nothing new was evaluated. A null script at the start equals the initial
        // lastScript and is skipped.
        if (script != lastScript && script.startsWith(FROM_NATIVE)) {
            // For example, window.Capacitor.fromNative({...}) is kept as {...}.
            messages.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        }
        lastScript = script;
    }

    /** The intent of the screen that the last call started for its result, or null. */
    public Intent started() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // The intent is kept because result must hand back the very intent that started the screen
        // to match the pending request.
        started = next == null ? null : next.intent;
        return started;
    }

    /** Hands the started screen's result back to the plug-in that started it. */
    public void result(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        run(activity);
    }

    /** Runs the loopers until the started screen ends (5 s at most), then hands its result back; false if it has not ended. */
    public boolean awaitResult(Activity screen) throws InterruptedException {
        // 500 rounds of at least 10 ms give the five seconds; the sleep lets the screen's own
        // threads progress.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            run(screen);
            Thread.sleep(10);
        }
        if (screen.isFinishing()) {
            result(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        return screen.isFinishing();
    }
}
