/*
 * GridView that keeps the raw columnWidth text from its layout attributes, defaulting to "100dp"
 * when absent, so getDefaultColumnWidth can recompute the base width in pixels. MainActivity
 * multiplies that base by the handler's scale factor to set the real column width.
 */
package com.symbol.software.filexpa;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.widget.GridView;

public class ScalableGridView extends GridView
{
	public static final String TAG = "ScalableGridView";
	public static final float STAGED_VALUE = 0.5f;
	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.0f;
	private int mOrigColCount = 1;
	private MetricToolBox mMetricToolBox;
	private String mColumnParam;

    public ScalableGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMetricToolBox = new MetricToolBox(context.getResources());
        mColumnParam = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "columnWidth");
        Log.d(TAG, String.format("Intitinal grid %s", mColumnParam));
        if(mColumnParam == null) mColumnParam = "100dp";
    }
    
    public float getDefaultColumnWidth()
    {
    	// For "100dp" the amount is 100 and the unit "dp", giving 100 times the display density,
    	// truncated to an int before widening back to float.
    	float pixles = mMetricToolBox.getPixelsFromUnit(
    					MetricToolBox.getUnitAmountFromValue(mColumnParam),
    					MetricToolBox.getUnitFromValue(mColumnParam));
    	Log.d(TAG, String.format("Amount : %f", pixles));
    	return pixles;
    }

}
