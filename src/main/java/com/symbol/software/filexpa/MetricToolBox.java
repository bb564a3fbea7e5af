/*
 * Converts dimension strings such as "100dp" into pixels. The two static helpers split the string
 * at the first character that is neither a digit nor a dot, into an amount and a unit, and
 * getPixelsFromUnit maps that unit to pixels using the display metrics of the Resources given to
 * the constructor.
 */
package com.symbol.software.filexpa;

import android.content.res.Resources;
import android.util.TypedValue;

public class MetricToolBox
{
	private Resources mResources = null;

	public MetricToolBox(Resources resources)
	{
		mResources = resources;
	}

	/**
	 * Returns the text from the first character that is not a digit or dot, so "12.5sp" gives
	 * "sp". An empty or all-numeric string gives "", and "100 dp" keeps its leading space.
	 */
	public static String getUnitFromValue(String value)
	{
		String retVal = "";
		char[] chars = value.toCharArray();
		int index = 0;
		while(index < chars.length)
		{
			if(!Character.isDigit(chars[index]) && chars[index]!='.') break;
			index++;
		}
		
		try
		{
			if(index != chars.length) retVal = value.substring(index);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Parses the leading digits and dots, for example "100dp" gives 100. No prefix, as in "dp",
	 * yields 0, and so does a prefix that is not a number, as in "1.2.3x", which is caught.
	 */
	public static float getUnitAmountFromValue(String value)
	{
		float retVal = 0f;
		char[] chars = value.toCharArray();
		int index = 0;
		while(index < chars.length)
		{
			if(!Character.isDigit(chars[index]) && chars[index]!='.') break;
			index++;
		}
		
		try
		{
			if(index != 0) retVal = Float.parseFloat(value.substring(0, index));
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	// unknown units fall back to 10 pixels
	public int getPixelsFromUnit(float unitAmount, String unit)
	{
		float pxSize = 10f;

		if(unit.equalsIgnoreCase("sp"))
		{
			// sp also scales with the user's font size setting, unlike dp.
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP , unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("dp") || unit.equalsIgnoreCase("dip"))
		{
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("pt"))
		{
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT , unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("px"))
		{
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX , unitAmount, mResources.getDisplayMetrics());
		}
		
		// The cast truncates, so 10.5dp at density 1.5 gives 15.75 and returns 15.
		return (int)pxSize;
	}

}
