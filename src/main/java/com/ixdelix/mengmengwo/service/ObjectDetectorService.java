/*
 * Loads the model and labels once in the constructor and reuses one Interpreter for every call.
 * recognizeImage shrinks the bitmap to the model's 300 by 300 input, runs it, and turns the
 * detected class indexes and scores into Recognitions.
 */
package com.ixdelix.mengmengwo.service;

import android.content.Context;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object detection with a quantised SSD model in TensorFlow Lite. The model and its COCO label
 * list ship in the app's assets; the first label is the background class, so a detected class c
 * is the label at c + 1.
 */
public class ObjectDetectorService implements Detector {

    private static final String MODEL_FILE = "detect.tflite";
    private static final String LABELS_FILE = "labelmap.txt";
    private static final int INPUT_SIZE = 300;
    private static final int MAX_RESULTS = 10;

    private final Interpreter interpreter;
    private final List<String> labels = new ArrayList<>();

    public ObjectDetectorService(Context context) throws IOException {
        try (InputStream model = context.getAssets().open(MODEL_FILE)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = model.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The Interpreter takes the model as a direct ByteBuffer in native order, so the whole
            // asset is copied into one.
            ByteBuffer modelBuffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
            modelBuffer.put(bytes.toByteArray()).rewind();
            interpreter = new Interpreter(modelBuffer);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(LABELS_FILE)))) {
            // The line order must match the model's class numbering.
            for (String line; (line = reader.readLine()) != null; ) {
                labels.add(line);
            }
        }
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
        Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
                .getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        // The quantised input uses one unsigned byte per channel: 300 × 300 × 3 = 270,000 bytes,
        // in R, G, B order.
        ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Shifting by 16 and 8 brings red and green to the low byte, which the cast keeps;
            // alpha is dropped.
            input.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        }
        input.rewind();

        float[][][] locations = new float[1][MAX_RESULTS][4];
        float[][] classes = new float[1][MAX_RESULTS];
        float[][] scores = new float[1][MAX_RESULTS];
        float[] count = new float[1];
        // The keys are the model's output indexes, and each array must match that output's shape
        // for the interpreter to fill it.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, locations);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);

        List<Recognition> recognitions = new ArrayList<>();
        // count holds the number of detections as a float. It is capped at MAX_RESULTS so the loop
        // never reads past the arrays.
        for (int i = 0; i < Math.min(MAX_RESULTS, (int) count[0]); i++) {
            // Classes also come as floats: class 16.0 becomes index 17 in labels, which skips the
            // background entry.
            recognitions.add(new Recognition(labels.get((int) classes[0][i] + 1), scores[0][i]));
        }
        return recognitions;
    }
}
