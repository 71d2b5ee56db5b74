/*
 * Plain mutable record of one listed app: public fields with defaults, so a fresh PInfo has empty
 * strings and version 0 rather than nulls, plus the accessors the app list and tests call.
 */
package com.ve.facelock.to;

import android.graphics.drawable.Drawable;

/**
 * An installed application as the app lists and protects it.
 */
public class PInfo {
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
	public boolean isChecked;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
