/*
 * Holds the outcome of an image search: a list of untyped maps, one per found image, and a
 * separate count of found images.
 */
package com.ixdelix.mengmengwo.plugins.models;

import java.util.ArrayList;
import java.util.Map;

public class SearchImageResult {
    private ArrayList<Map> findedImages = new ArrayList<Map>();
    /**
     * The count is stored on its own and is not derived from the list size, so callers have to
     * keep the two in step.
     */
    private int findImageCounts = 0;

    public SearchImageResult()
    {

    }

    public ArrayList<Map> getFindedImages() {
        return findedImages;
    }

    public void setFindedImages(ArrayList<Map> findedImages) {
        this.findedImages = findedImages;
    }

    public int getFindImageCounts() {
        return findImageCounts;
    }

    public void setFindImageCounts(int findImageCounts) {
        this.findImageCounts = findImageCounts;
    }

}
