/*
 * A TextView that records the number from its XML textSize attribute, using "12sp" when the
 * attribute is absent. Setting a scale factor sets the text size to that number times the factor.
 */
package com.symbol.software.filexpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScalableTextView extends TextView {
	private float mScaleFactor = 1.0f;
	private float mOriginalTextSize;
	private String mParamString;
	private MetricToolBox mMetricToolBox;
	private static final  float STAGED_VALUE = 0.5f;
	private static final String TAG = "ScaleableTextView";
	
	public ScalableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMetricToolBox = new MetricToolBox(context.getResources());	
		
		mParamString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
		
		if(mParamString == null) {
			mParamString = "12sp";
		}

		// This keeps only what getUnitAmountFromValue returns, with no pixel conversion.
		mOriginalTextSize = MetricToolBox.getUnitAmountFromValue(mParamString);
	}
	
	public void setScaleFactor(float scale_factor){
		mScaleFactor = scale_factor;
		// The single-argument setTextSize reads its value as sp, so a recorded 12 with a factor of
		// 1.5 gives 18sp.
		setTextSize(mOriginalTextSize*mScaleFactor);
		this.invalidate();
	}
	
	public float getScaleFactor(){
		return mScaleFactor;
	}
	
	public String getTextSizeParam(){
		return mParamString;
	}
}
