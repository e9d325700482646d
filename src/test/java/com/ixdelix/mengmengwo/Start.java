/*
 * Replays a call file as one test run. Each line becomes a bridge call, and any screens the call
 * starts are resolved before the messages gathered since the last line are printed, so the output
 * follows the file's order.
 */
package com.ixdelix.mengmengwo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start command: mvn -q test -Dtest=Start -Dcalls=FILE [-Ddeny=true] [-Dalbum=FOLDER] [-Dpick=IMAGE].
 * Starts the app, posts the page's calls from FILE (one JSON object a line) and prints every message
 * the bridge sends back to the page. It answers as the user would: grants permissions (refuses them
 * with -Ddeny=true), answers the system picker with IMAGE (cancels it without), runs the app's own
 * screens and hands their results back, leaving a screen that does not end by itself with Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        // Boolean.getBoolean is true only when the property reads true, ignoring case.
        page.deny = Boolean.getBoolean("deny");
        if (System.getProperty("album") != null) {
            File[] images = new File(System.getProperty("album")).listFiles(File::isFile);
            // Sorted by name so the images enter the album in the same order on every run.
            Arrays.sort(images);
            for (File image : images) {
                page.addToAlbum(image);
            }
        }
        // Index of the first message not yet printed, so each message prints once even as the log
        // keeps growing.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSObject call = new JSObject(line);
            page.call(call.getString("pluginId"), call.getString("methodName"), call.getJSObject("options", new JSObject()).toString());
            // started is asked again after each answer, since handing back a result can make the
            // plug-in start another screen.
            for (Intent intent; (intent = page.started()) != null; ) {
                if (Intent.ACTION_PICK.equals(intent.getAction())) {
                    String pick = System.getProperty("pick");
                    page.result(pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                            pick == null ? null : new Intent().setData(Uri.fromFile(new File(pick))));
                    continue;
                }
                // The app's own screen is built from the class named in the intent, with that
                // intent as its launch intent.
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                System.out.println("opened " + screen.getClass().getSimpleName());
                // A screen still open after five seconds is closed with Back and awaited once
                // more.
                if (!page.awaitResult(screen)) {
                    screen.onBackPressed();
                    page.awaitResult(screen);
                }
            }
            while (printed < page.messages.size()) {
                System.out.println(page.messages.get(printed++));
            }
        }
    }
}
