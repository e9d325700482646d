/*
 * Tests the album search plug-in against four solid-colour JPEGs in the test media provider, and
 * tests DetectImageResult on its own. setUp gives each test a fresh Page and album, and red is
 * kept for the picker test. Under the model, blue and red are the images found as pets, which the
 * expected lists rely on.
 */
package com.ixdelix.mengmengwo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.ixdelix.mengmengwo.Page;
import com.ixdelix.mengmengwo.plugins.options.DetectImageResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchPetInAlbumPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Page page;
    private File red;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        // Added oldest first: the search reads the newest first.
        red = image("red", Color.RED);
        image("green", Color.GREEN);
        image("blue", Color.BLUE);
        // A muted red: the default search does not return it, but skipAICheck does.
        image("pale", Color.rgb(200, 100, 100));
    }

    /**
     * A 16 by 16 image of one colour at JPEG quality 100, added to the album as soon as it is
     * written.
     */
    private File image(String name, int color) throws Exception {
        File file = folder.newFile(name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        page.addToAlbum(file);
        return file;
    }

    private JSObject search(String options) throws Exception {
        // seachImageInAlbums is the plug-in's method name as written; data holds the resolved
        // answer.
        return page.call("SearchPetInAlbum", "seachImageInAlbums", options).getJSObject("data");
    }

    private static List<String> titles(JSObject found) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray images = found.getJSONArray("seachImages");
        for (int i = 0; i < images.length(); i++) {
            titles.add(images.getJSONObject(i).getString("Title"));
        }
        return titles;
    }

    @Test
    public void searchTakesThePetImagesWithTheirDataAndReportsProgress() throws Exception {
        // addListener is call 1, so the search is call 2, and progress events arrive as answers to
        // callback 1.
        page.call("SearchPetInAlbum", "addListener", "{\"eventName\":\"searchEvent\"}");
        JSObject found = search("{\"searchCount\":10,\"miniAccuracy\":0.6,\"skipAICheck\":false,\"petTypes\":[]}");

        // Newest first, the search sees pale, blue, green and red and keeps blue and red, while
        // the count covers all four images examined.
        assertEquals(List.of("blue.jpg", "red.jpg"), titles(found));
        assertEquals(4, found.getInt("findedImagesCount"));
        JSONObject blue = found.getJSONArray("seachImages").getJSONObject(0);
        // FilePath is the file URI built from the file's absolute path.
        assertEquals("file://" + folder.getRoot() + "/blue.jpg", blue.getString("FilePath"));
        assertEquals("image/jpeg", blue.getString("MimeType"));
        byte[] jpeg = Base64.decode(blue.getString("FileData"), Base64.NO_WRAP);
        assertEquals(16, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // FileExif only has to parse as JSON; its content is not checked.
        new JSONObject(blue.getString("FileExif"));

        List<Integer> progress = new ArrayList<>();
        for (String message : page.messages) {
            JSObject event = new JSObject(message);
            if (event.getString("callbackId").equals("1")) {
                progress.add(event.getJSObject("data").getInt("findedCount"));
            }
        }
        // There is one progress event per examined image, then a final one carrying 10, the
        // searchCount given.
        assertEquals(List.of(1, 2, 3, 4, 10), progress);
    }

    @Test
    public void petTypesSkipAICheckAndSearchCountShapeTheSearch() throws Exception {
        // A dog filter leaves only blue; red, reported as cat in the picker test, drops out.
        assertEquals(List.of("blue.jpg"), titles(search("{\"searchCount\":10,\"miniAccuracy\":0.6,\"skipAICheck\":false,\"petTypes\":[\"dog\"]}")));
        // searchCount 2 stops after the two newest images, pale and blue, so only blue is found
        // and the count is 2.
        JSObject capped = search("{\"searchCount\":2,\"miniAccuracy\":0.6,\"skipAICheck\":false,\"petTypes\":[]}");
        assertEquals(List.of("blue.jpg"), titles(capped));
        assertEquals(2, capped.getInt("findedImagesCount"));
        // Omitted options keep their defaults.
        assertEquals(List.of("blue.jpg", "red.jpg"), titles(search("{\"searchCount\":10,\"miniAccuracy\":0.6}")));
        // An image that cannot be decoded is skipped.
        page.addToAlbum(folder.newFile("empty.jpg"));
        // With skipAICheck true, every decodable image is returned, newest first, whatever its
        // colour.
        assertEquals(List.of("pale.jpg", "blue.jpg", "green.jpg", "red.jpg"),
                titles(search("{\"searchCount\":10,\"miniAccuracy\":0.6,\"skipAICheck\":true,\"petTypes\":[]}")));
    }

    @Test
    public void deniedPhotosPermissionIsRejected() throws Exception {
        page.deny = true;
        // Refusing the photos prompt rejects the call with this message instead of resolving it.
        JSObject answer = page.call("SearchPetInAlbum", "seachImageInAlbums", "{\"searchCount\":10,\"miniAccuracy\":0.6,\"petTypes\":[]}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("User denied access to photos", answer.getJSObject("error").getString("message"));
    }

    @Test
    public void pickedImageGetsItsReportAndACancelledPickIsRejected() throws Exception {
        String options = "{\"searchCount\":10,\"miniAccuracy\":0.6,\"skipAICheck\":false,\"petTypes\":[]}";
        page.call("SearchPetInAlbum", "checkImageInAlbums", options);
        // checkImageInAlbums opens the system picker instead of reading the album.
        assertEquals(Intent.ACTION_PICK, page.started().getAction());
        page.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        String message = page.answer("1").getJSObject("data").getString("message");
        // The report's text names cat as the detected object for the red image.
        assertTrue(message, message.contains("本次检测判定为物体:cat"));

        page.call("SearchPetInAlbum", "checkImageInAlbums", options);
        page.started();
        // A cancelled pick rejects call 2, and an empty picked file rejects call 3 with a
        // different message.
        page.result(Activity.RESULT_CANCELED, null);
        assertEquals("No image picked", page.answer("2").getJSObject("error").getString("message"));

        page.call("SearchPetInAlbum", "checkImageInAlbums", options);
        page.started();
        page.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder.newFile("empty.jpg"))));
        assertEquals("Unable to check the picked image", page.answer("3").getJSObject("error").getString("message"));
    }

    @Test
    public void detectionKeepsTheHighestConfidencePerTitleAndTheEarlierTitleOnATie() {
        DetectImageResult result = new DetectImageResult();
        // Trace: cat 0.6, dog 0.8, cat 0.5 (lower, so ignored), cat 0.8, car 0.95. Cat and dog
        // both peak at 0.8 and dog got there first, so dog wins. Car lands only among the
        // unchecked objects, so its 0.95 does not compete.
        result.addRecognitionResult("cat", 0.6);
        result.addRecognitionResult("dog", 0.8);
        result.addRecognitionResult("cat", 0.5);
        result.addRecognitionResult("cat", 0.8);
        result.addRecognitionResult("car", 0.95);
        assertEquals("dog", result.getResultObjectTitle());
        assertEquals(0.8, result.getResultMaxConfidence(), 0);
        assertEquals(0.8, result.getCheckObjects().get("cat"), 0);
        assertEquals(0.95, result.getNoCheckObjects().get("car"), 0);
        assertFalse(result.getCheckObjects().containsKey("car"));
    }
}
