/*
 * Extends PInfo by keeping the PackageInfo an entry was built from, stored through setP.
 */
package dev.creative.facelock.app;

import android.content.pm.PackageInfo;

import com.ve.facelock.to.PInfo;

/**
 * PInfo with the PackageInfo it was read from.
 */
public class ApkInfo extends PInfo {
	private PackageInfo p;

	public void setP(PackageInfo p) {
		this.p = p;
	}
}
