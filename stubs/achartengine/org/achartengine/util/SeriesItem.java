/*
 * Stand-in for the AChartEngine chart library (org.achartengine): a legend item of a dataset.
 */
package org.achartengine.util;

public class SeriesItem {

    private int mType;
    private String mText;
    private int mColor;
    private float mTextSize;

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
