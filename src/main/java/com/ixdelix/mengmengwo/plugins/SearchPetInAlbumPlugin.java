/*
 * Searches the device gallery for images and, unless told to skip, runs an object detector on each
 * one to keep only confident matches. seachImageInAlbums gets the photos permission and reads
 * options into the shared settings field. searchLocalImage then walks MediaStore rows newest
 * first, emits searchEvent progress and returns the kept images as base64 JPEG plus EXIF.
 * checkImageInAlbums lets the user pick one image, and processPickedImage runs checkImage on it
 * and returns the detector's message. Because processPickedImage reads the settings field rather
 * than the call, openPhotos must store settings before the picker starts.
 */
package com.ixdelix.mengmengwo.plugins;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.capacitorjs.plugins.camera.ExifWrapper;
import com.capacitorjs.plugins.camera.ImageUtils;
import com.ixdelix.mengmengwo.plugins.models.SearchImageResult;
import com.ixdelix.mengmengwo.plugins.options.DetectImageResult;
import com.ixdelix.mengmengwo.plugins.options.SearchPetInAlbumOption;
import com.ixdelix.mengmengwo.service.Detector;
import com.ixdelix.mengmengwo.service.ObjectDetectorService;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The photos alias covers both read and write external storage; the search and pick flows both
 * check only this alias.
 */
@CapacitorPlugin(
        name = "SearchPetInAlbum",
        permissions = {
                @Permission(
                        alias = SearchPetInAlbumPlugin.CAMERA,
                        strings = { Manifest.permission.CAMERA }
                ),
                @Permission(
                        alias = SearchPetInAlbumPlugin.PHOTOS,
                        strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }
                )

        }
)
public class SearchPetInAlbumPlugin extends Plugin {

    // Permission alias constants
    static final String CAMERA = "camera";
    static final String PHOTOS = "photos";

    private static final String PERMISSION_DENIED_ERROR_PHOTOS = "User denied access to photos";
    // Shared between the two flows: getSettings replaces it at the start of each, and
    // processPickedImage reads it later when the picker returns.
    private SearchPetInAlbumOption settings = new SearchPetInAlbumOption();


    @PluginMethod
    public void getAlbumPath(PluginCall call) {


        // Only the path of the public DCIM directory is returned; no permission is checked and
        // nothing is read from it.
        String albumPath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath();

                JSObject ret = new JSObject();
        ret.put("albumPath",albumPath);
        call.resolve(ret);
    }

    @PluginMethod
    public void seachImageInAlbums(PluginCall call) {
        if (getPermissionState(PHOTOS) != PermissionState.GRANTED) {
            // The string must equal seachImagesPermsCallback, which Capacitor calls by name after
            // the user answers.
            requestPermissionForAlias(PHOTOS, call, "seachImagesPermsCallback");
        } else {
            seachImages(call);
        }
    }

    @PermissionCallback
    private void seachImagesPermsCallback(PluginCall call) {
        if (getPermissionState(PHOTOS) == PermissionState.GRANTED) {
            seachImages(call);
        } else {
            Logger.debug(getLogTag(), "User denied photos permission: " + getPermissionState(PHOTOS).toString());
            call.reject(PERMISSION_DENIED_ERROR_PHOTOS);
        }
    }

    private void seachImages(PluginCall call)  {
        // Stored in the field because searchLocalImage reads settings from it instead of taking a
        // parameter.
        settings = getSettings(call);
        SearchImageResult searchImageResult = searchLocalImage();
        JSObject ret = new JSObject();
        // Each kept image map becomes one JS object. findedImagesCount is the number of rows
        // scanned, not the number kept, since skipped rows also raise it.
        JSArray seachImages = new JSArray(searchImageResult.getFindedImages());


        ret.put("seachImages",seachImages);
        ret.put("findedImagesCount",searchImageResult.getFindImageCounts());
        Log.i("SearchPetInAlbumPlugin", ret.toString());
        call.resolve(ret);
    }


    private SearchImageResult searchLocalImage()
    {

        ContentResolver cr = getActivity().getContentResolver();
        String[] columns = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Keeps images whose bucket name contains Camera or Pictures anywhere, for example a
        // bucket named Camera or MyPictures. The words are fixed in the SQL text, so no selection
        // arguments are passed.
        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like '%" + "Camera" + "%' "+" or " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like '%" + "Pictures" + "%' ";
        // Descending _ID puts the most recently added rows first, so searchCount limits the search
        // to the newest images.
        String orderBy = MediaStore.Images.Media._ID + " desc";

        SearchImageResult searchImageResult = new SearchImageResult();

        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, null, orderBy);

        while (cursor.moveToNext()) {

            // Counts every scanned row, kept or not. Example: with searchCount 3, rows one to
            // three are processed; the fourth gives 4 > 3 and stops the loop, so at most
            // searchCount rows are examined.
            int newFindImageCounts = searchImageResult.getFindImageCounts() + 1;
            //情况一：搜索图片数量已经超过指定最大数量，退出搜索
            if (newFindImageCounts > settings.getSearchCount()) {
                break;
            }

            JSObject ret = new JSObject();
            ret.put("findedCount",newFindImageCounts);
            ret.put("searchCount",settings.getSearchCount());
            // One progress event per scanned row, sent before the row is checked, so findedCount
            // runs 1, 2, 3 up to searchCount.
            notifyListeners("searchEvent", ret);

            searchImageResult.setFindImageCounts(newFindImageCounts);

            String findedFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            // The DATA column holds a file path; wrapping it in a file URI lets checkImage open it
            // through the ContentResolver.
            Uri findedUri = Uri.fromFile(new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
            Log.i("SearchPetInAlbumPlugin","fileUri "+ findedUri.toString()+".");
            Log.i("SearchPetInAlbumPlugin","BUCKET_DISPLAY_NAME "+ cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) +".");


            // skipAICheck takes every scanned image without detection.
            DetectImageResult detectImageResult = settings.isSkipAICheck() ? null : checkImage(findedUri, settings);

            // 未识别出对象或精度不足时跳过该图片
            if(!settings.isSkipAICheck() && (detectImageResult==null||detectImageResult.getResultObjectTitle().equals("")||detectImageResult.getResultMaxConfidence()<=settings.getMiniAccuracy())){
                // Example: with miniAccuracy 0.5, a top confidence of exactly 0.5 is skipped and
                // 0.51 is kept, because the test is less than or equal.
                continue;
            }

            // Keys are capitalised as shown, FilePath is the file URI string rather than the raw
            // path, and Size is read as a string.
            Map<String, Object> image = new HashMap<>();
            image.put("Id",cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            image.put("Title",cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));
            image.put("FilePath",findedUri.toString());
            image.put("MimeType",cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            image.put("Size",cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)));
            Map<String,String> fileData = GetFileObject(findedFilePath);
            // An image that cannot be decoded is skipped.
            if (fileData == null) {
                continue;
            }
            image.put("FileData",fileData.get("FileBase64String"));
            image.put("FileExif",fileData.get("FileExif"));
            searchImageResult.getFindedImages().add(image);


        }
        cursor.close();

        JSObject ret = new JSObject();
        // The closing event reports findedCount equal to searchCount whatever number was scanned,
        // so a listener sees progress reach its limit when the search ends.
        ret.put("findedCount",settings.getSearchCount());
        ret.put("searchCount",settings.getSearchCount());
        notifyListeners("searchEvent", ret);

        return searchImageResult;
    }

    // Decodes the whole file at full size, then re-encodes it. EXIF is read through the file URI.
    // Returns null when the file cannot be decoded.
    private Map<String,String> GetFileObject(String findedFilePath) {

        File f = new File(findedFilePath);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        Uri uri =  Uri.fromFile(f);
        Bitmap bitmap = BitmapFactory.decodeFile(findedFilePath, bmOptions);
        if (bitmap == null) {
            return null;
        }
        ExifWrapper exif = ImageUtils.getExifData(this.getContext(), bitmap, uri);
        ByteArrayOutputStream bitmapOutputStream = new ByteArrayOutputStream();

        // 将 bitmap 压缩为 JPEG
        bitmap.compress(Bitmap.CompressFormat.JPEG , 90, bitmapOutputStream);

        byte[] byteArray = bitmapOutputStream.toByteArray();

        // NO_WRAP keeps the base64 on one line; every 3 bytes become 4 characters, so a 300 KB
        // JPEG gives about 400 KB of text.
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        Map<String, String> ret = new HashMap<>();
        ret.put("FileBase64String",encoded);
        // The EXIF is stored as a JSON string, not as an object, inside the image map.
        ret.put("FileExif",exif.toJson().toString());
        return ret;

    }


    @PluginMethod
    public void checkImageInAlbums(PluginCall call) {
        if (getPermissionState(PHOTOS) != PermissionState.GRANTED) {
            // Uses the same photos permission as the search flow; the string must match the
            // callback method's name.
            requestPermissionForAlias(PHOTOS, call, "cameraPermissionsCallback");
        } else {
            openPhotos(call);
        }
    }

    @PermissionCallback
    private void cameraPermissionsCallback(PluginCall call) {


        if (getPermissionState(PHOTOS) != PermissionState.GRANTED) {
            Logger.debug(getLogTag(), "User denied photos permission: " + getPermissionState(PHOTOS).toString());
            call.reject(PERMISSION_DENIED_ERROR_PHOTOS);
        } else {
            openPhotos(call);
        }
    }

    // Reads miniAccuracy, searchCount, skipAICheck and petTypes from the call; an omitted number or
    // flag keeps SearchPetInAlbumOption's default, an omitted petTypes gives an empty list. On a JSONException
    // the call is rejected and an empty pet type list is stored.
    private SearchPetInAlbumOption getSettings(PluginCall call) {

        // A fresh option object supplies the defaults used when the call omits a value.
        SearchPetInAlbumOption settings = new SearchPetInAlbumOption();
        settings.setMiniAccuracy(call.getDouble("miniAccuracy", settings.getMiniAccuracy()));
        settings.setSearchCount(call.getInt("searchCount", settings.getSearchCount()));
        settings.setSkipAICheck(call.getBoolean("skipAICheck", settings.isSkipAICheck()));
        List<String> petTypes = new ArrayList<>();
        try {
            petTypes = call.getArray("petTypes").toList();
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("获取petTypes参数出错：" + e.getMessage());
        }
        settings.setPetTypes(petTypes);
        return settings;
    }

    // Public but not a @PluginMethod, so JS cannot call it directly; in this file it is reached
    // from checkImageInAlbums and its permission callback.
    public void openPhotos(final PluginCall call) {
        // Must run before the picker starts, since processPickedImage reads this field and not the
        // call.
        settings = getSettings(call);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The string must equal processPickedImage, the @ActivityCallback that Capacitor invokes
        // by name with the picker's result.
        startActivityForResult(call, intent, "processPickedImage");
    }

    // Returns null for an empty URI, null settings, an undecodable image or any detector
    // exception. The search loop treats null as no match; a picked image is then rejected.
    public DetectImageResult checkImage(Uri imageUri, SearchPetInAlbumOption settings){
        if (imageUri == null || imageUri.toString().equals("")) {
            Log.i("SearchPetInAlbumPlugin","imagePath is null or empty,skip check .");
            return null;
        }

        if (settings == null) {
            Log.i("SearchPetInAlbumPlugin","settings is null,skip check .");
            return null;
        }

        DetectImageResult detectImageResult = new DetectImageResult();
        // A null or empty pet type list leaves DetectImageResult's own default types in place.
        if (settings.getPetTypes() != null && settings.getPetTypes().size() > 0) {
            detectImageResult.setCheckObjectsType(settings.getPetTypes());
        }

        // The message uses <br/> separators. For types cat and dog with miniAccuracy 0.5 it
        // becomes 本次检测对象为:cat,dog,要求最低精度为:0.5<br/>.
        detectImageResult.appendMsg("本次检测对象为:");
        for (String petType : detectImageResult.getCheckObjectsTypes()) {
            detectImageResult.appendMsg(petType + ",");
        }
        detectImageResult.appendMsg("要求最低精度为:" + settings.getMiniAccuracy() + "<br/>");

        InputStream imagePathInputStream = null;
        try {
             imagePathInputStream = getContext().getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(imagePathInputStream);
            // The stream is closed right after decoding; if the image cannot be decoded, bitmap is
            // null and is handled below.
            imagePathInputStream.close();

            if(bitmap ==null){
                Log.i("SearchPetInAlbumPlugin","Unable to process bitmap,skip check .");
                return null;
            }

            // A new detector is built for every image, so a search over N images constructs N
            // detectors.
            ObjectDetectorService objectDetectorService =  new ObjectDetectorService(this.getContext());

            List<Detector.Recognition> comparisonResults = objectDetectorService.recognizeImage(bitmap);

            for (Detector.Recognition comparisonResult : comparisonResults) {
                String objectType = comparisonResult.getTitle();
                // Every recognition is handed to the result with no threshold applied here; the
                // search loop later compares the maximum confidence with miniAccuracy.
                Double objectAccuracy = comparisonResult.getConfidence().doubleValue();
                detectImageResult.addRecognitionResult(objectType, objectAccuracy);
            }

            detectImageResult.appendCheckResultMsg();
            return detectImageResult;

        } catch (Exception e) {
            Log.i("SearchPetInAlbumPlugin","Object detect failed:"+e.getMessage()+",skip check .");
            e.printStackTrace();

            return null;
        }

    }

    @ActivityCallback
    public void processPickedImage(PluginCall call, ActivityResult result) {

        Intent data = result.getData();
        // A cancelled picker returns no data, which rejects the call.
        if (data == null) {
            call.reject("No image picked");
            return;
        }

        Uri uri = data.getData();

        // Uses the settings field stored by openPhotos; a null uri makes checkImage return null,
        // which rejects below.
        DetectImageResult detectImageResult = checkImage(uri, settings);
        // An image that cannot be decoded or checked rejects the call.
        if (detectImageResult == null) {
            call.reject("Unable to check the picked image");
            return;
        }
        JSObject ret = new JSObject();

        ret.put("message", detectImageResult.getResultMsg());
        call.resolve(ret);
    }
}
