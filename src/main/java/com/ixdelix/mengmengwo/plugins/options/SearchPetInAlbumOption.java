/*
 * Carries the settings for a search for pets in the photo album: how many images to scan, whether
 * to skip the recognition check, which pet types count and the minimum accuracy to reach.
 */
package com.ixdelix.mengmengwo.plugins.options;

import java.util.List;

public class SearchPetInAlbumOption {
    private int searchCount = 100;
    private boolean skipAICheck = false; //忽略扫描
    private List<String> petTypes; //判定猫,狗的种类
    /**
     * Stays at 0.0 until set, and petTypes stays null until setPetTypes is called.
     */
    private double miniAccuracy; //达到的准确性


    public SearchPetInAlbumOption()
    {

    }
    public int getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }

    public boolean isSkipAICheck() {
        return skipAICheck;
    }

    public void setSkipAICheck(boolean skipAICheck) {
        this.skipAICheck = skipAICheck;
    }

    public List<String> getPetTypes() {
        return petTypes;
    }

    public void setPetTypes(List<String> petTypes) {
        this.petTypes = petTypes;
    }

    public double getMiniAccuracy() {
        return miniAccuracy;
    }

    public void setMiniAccuracy(double miniAccuracy) {
        this.miniAccuracy = miniAccuracy;
    }
}
