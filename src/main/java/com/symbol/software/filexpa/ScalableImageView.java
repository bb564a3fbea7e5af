/*
 * An ImageView that reads its layout_width and layout_height strings from the XML attributes and
 * converts each through MetricToolBox when it is constructed. If an attribute is absent, it uses
 * "100dp" instead. During measuring, it multiplies the sizes the parent passed in by a scale
 * factor that callers can set.
 */
package com.symbol.software.filexpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
	private float mScaleFactor = 1.0f;
	private float mOriginalImageXSize;
	private float mOriginalImageYSize;
	private String mXSizeParam;
	private String mYSizeParam;
	private MetricToolBox mMetricToolBox;
	private static final  float STAGED_VALUE = 0.5f;
	private static final String TAG = "ScaleableImageView";
	
	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMetricToolBox = new MetricToolBox(context.getResources());	
		
		mXSizeParam = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
		mYSizeParam = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
		
		if(mXSizeParam == null) {
			mXSizeParam = "100dp";
		}
		if(mYSizeParam == null) {
			mYSizeParam = "100dp";
		}

		mOriginalImageXSize = mMetricToolBox.getPixelsFromUnit(MetricToolBox.getUnitAmountFromValue(mXSizeParam), MetricToolBox.getUnitFromValue(mXSizeParam));
		mOriginalImageYSize = mMetricToolBox.getPixelsFromUnit(MetricToolBox.getUnitAmountFromValue(mYSizeParam), MetricToolBox.getUnitFromValue(mYSizeParam));
	}
	
	/**
	 * This only stores the factor and does not request a layout, so the view keeps its size until
	 * the next measure pass.
	 */
	public void setScaleFactor(float scale_factor){
		mScaleFactor = scale_factor;
	}
	
	public float getScaleFactor(){
		return mScaleFactor;
	}
	
	public String getWidthParam(){
		return mXSizeParam;
	}
	
	public String getHeightParam(){
		return mYSizeParam;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// This uses the sizes from the parent's specs, not super's measured result. For example, a
		// width spec of 201 with a factor of 0.75 gives 150.75, which the cast truncates to 150.
		// An UNSPECIFIED spec may carry a size of 0, which stays 0.
		int trueWidth = MeasureSpec.getSize(widthMeasureSpec);
		int trueHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension((int)(mScaleFactor*trueWidth), (int)(mScaleFactor*trueHeight));
	}
}
