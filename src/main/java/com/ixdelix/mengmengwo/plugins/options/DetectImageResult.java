/*
 * Collects object-recognition labels with their confidences and sorts each label into one of two
 * tables: types listed in checkObjectsTypes (cat and dog by default) and all others. Each table
 * keeps the highest confidence seen for each label, while the best tracked label overall becomes
 * the result title and confidence. Callers feed results through addRecognitionResult and then call
 * appendCheckResultMsg, which writes a report into resultMsg using <br/> line breaks.
 */
package com.ixdelix.mengmengwo.plugins.options;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DetectImageResult {
    private Hashtable<String,Double> checkObjects = new Hashtable<>();
    private Hashtable<String,Double> noCheckObjects = new Hashtable<>();
    /**
     * The empty string marks that no tracked label has been recorded yet; addRecognitionResult
     * relies on it to accept the first tracked label whatever its confidence.
     */
    private String resultObjectTitle = "";
    private Double resultMaxConfidence = 0.0;
    private List<String> checkObjectsTypes = null;
    private String resultMsg = "";

    public DetectImageResult()
    {
        checkObjectsTypes = new ArrayList<String>();
        checkObjectsTypes.add("cat");
        checkObjectsTypes.add("dog");
    }

    public Hashtable<String, Double> getCheckObjects() {
        return checkObjects;
    }

    public void setCheckObjects(Hashtable<String, Double> checkObjects) {
        this.checkObjects = checkObjects;
    }

    public Hashtable<String, Double> getNoCheckObjects() {
        return noCheckObjects;
    }

    public void setNoCheckObjects(Hashtable<String, Double> noCheckObjects) {
        this.noCheckObjects = noCheckObjects;
    }

    public String getResultObjectTitle() {
        return resultObjectTitle;
    }

    public void setResultObjectTitle(String resultObjectTitle) {
        this.resultObjectTitle = resultObjectTitle;
    }

    public Double getResultMaxConfidence() {
        return resultMaxConfidence;
    }

    public void setResultMaxConfidence(Double resultMaxConfidence) {
        this.resultMaxConfidence = resultMaxConfidence;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public List<String> getCheckObjectsTypes() {
        return checkObjectsTypes;
    }

    public void setCheckObjectsType(List<String> checkObjectsType) {
        this.checkObjectsTypes = checkObjectsType;
    }

    public void appendMsg(String msg)
    {
        this.resultMsg = this.resultMsg + msg;
    }

    /**
     * This only appends, so calling it twice repeats the whole report in resultMsg.
     */
    public void appendCheckResultMsg()
    {
        appendMsg("本次检测判定为物体:" + this.resultObjectTitle + ",最高准确度" + this.resultMaxConfidence + "。<br/>");
        appendMsg("<br/>需要检测的物体的准确度如下：<br/>");
        // Hashtable key order is not insertion order, so the objects may be listed in any order;
        // each entry ends with a separator, including the last one.
        Set<String> checkObjectSet = this.checkObjects.keySet();
        Iterator<String> it = checkObjectSet.iterator();
        while(it.hasNext())
        {
            String key = it.next();
            appendMsg("物体：" + key + ",准确度：" + this.checkObjects.get(key) + "，");
        }
        appendMsg("<br/>不需要检测的物体的准确度如下：<br/>");
        Set<String> noCheckObjectSet = this.noCheckObjects.keySet();
        Iterator<String> noCheckit = noCheckObjectSet.iterator();
        while(noCheckit.hasNext())
        {
            String key = noCheckit.next();
            appendMsg("物体：" + key + ",准确度：" + this.noCheckObjects.get(key) + "，");
        }
    }

    public void setRecognitionResult(String title,Double confidence)
    {
        setResultObjectTitle(title);
        setResultMaxConfidence(confidence);
    }

    //添加智能机器识别的结果
    public void addRecognitionResult(String title,Double confidence)
    {
        // Labels outside checkObjectsTypes never change the result title, even with a higher
        // confidence. Example: adding dog 0.6, cat 0.8, cat 0.5 and sofa 0.9 in turn leaves the
        // result as cat 0.8, checkObjects as dog 0.6 and cat 0.8, and noCheckObjects as sofa 0.9.
        // A null title or confidence ends in NullPointerException, since Hashtable rejects null
        // keys and values and the comparisons unbox.
        if(this.checkObjectsTypes.contains(title)) {
            //默认先设置一次结果
            if(this.resultObjectTitle.equals("")) {
                setRecognitionResult(title,confidence);
            } else {
                // The comparison is strict, so a later result with an equal confidence keeps the
                // earlier title.
                if (this.resultMaxConfidence < confidence) {
                    setRecognitionResult(title,confidence);
                }
            }
            if(!this.checkObjects.containsKey(title)) {
                this.checkObjects.put(title,confidence);
            } else {
                //获取最大值
                Double maxConfidence = this.checkObjects.get(title);
                if(confidence > maxConfidence)
                {
                    this.checkObjects.put(title,confidence);
                }
            }
        } else {
            // Labels that are not tracked are kept only for the report.
            if(!this.noCheckObjects.containsKey(title)) {
                this.noCheckObjects.put(title,confidence);
            } else {
                //获取最大值
                Double maxConfidence = this.noCheckObjects.get(title);
                if(confidence > maxConfidence)
                {
                    this.noCheckObjects.put(title,confidence);
                }
            }
        }
    }
}
