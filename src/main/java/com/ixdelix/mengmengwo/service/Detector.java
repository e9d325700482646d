/*
 * Defines image recognition as a bitmap in and labelled confidences out; Recognition is an
 * immutable pair of title and confidence.
 */
package com.ixdelix.mengmengwo.service;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Recognises the objects in an image.
 */
public interface Detector {

    /**
     * ObjectDetectorService returns at most ten entries, and an empty list when nothing is
     * detected.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One recognised object: its label and the model's confidence in it, from 0 to 1.
     */
    class Recognition {
        private final String title;
        private final Float confidence;

        public Recognition(String title, Float confidence) {
            this.title = title;
            this.confidence = confidence;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }
    }
}
