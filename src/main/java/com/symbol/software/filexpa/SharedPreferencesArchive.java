/*
 * Wraps one private SharedPreferences file, named by the appname argument. Each typed add method
 * makes one write and commits it at once, and each getter falls back to a fixed default when the
 * key is missing. A single editor is created in the constructor and reused for every write.
 */
package com.symbol.software.filexpa;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesArchive {
	private Context mContext = null;
	private SharedPreferences mPref = null;
	private SharedPreferences.Editor mPrefEditor = null;
	public final String TAG;
	/**
	 * These defaults are returned for absent keys. Because getInt yields 1, not 0, a stored 1
	 * cannot be told apart from a missing key.
	 */
	public static final String DEFAULT_STRING = "NULL";
	public static final int DEFAULT_INT = 1;
	public static final long DEFAULT_LONG = 0;
	public static final boolean DEFAULT_BOOLEAN = false;

	SharedPreferencesArchive(Context context, String appname){
		TAG = appname;
		mContext = context;
		mPref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		mPrefEditor = mPref.edit();
	}
	
	public void addString(String key, String data){
		mPrefEditor.putString(key, data);
		// commit() writes synchronously before returning, so each add call blocks its caller.
		mPrefEditor.commit();
	}
	
	public void addInt(String key, int data){
		mPrefEditor.putInt(key, data);
		mPrefEditor.commit();
	}
	
	public void addFloat(String key, float data){
		mPrefEditor.putFloat(key, data);
		mPrefEditor.commit();
	}
	
	public void addLong(String key, long data){
		mPrefEditor.putLong(key, data);
		mPrefEditor.commit();
	}
	
	public void addBoolean(String key, boolean data){
		mPrefEditor.putBoolean(key, data);
		mPrefEditor.commit();
	}
	
	public String getString(String key){
		return mPref.getString(key, DEFAULT_STRING);
	}
	
	public int getInt(String key){
		return mPref.getInt(key, DEFAULT_INT);
	}
	
	public long getLong(String key){
		return mPref.getLong(key, DEFAULT_LONG);
	}
	
	public boolean getBoolean(String key){
		return mPref.getBoolean(key, DEFAULT_BOOLEAN);
	}
}
