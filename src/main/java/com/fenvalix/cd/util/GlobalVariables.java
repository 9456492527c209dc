/*
 * Holds shared constants: the external storage root path, folder names, sound indices and a
 * preference key.
 */
package com.fenvalix.cd.util;

import android.os.Environment;

public final class GlobalVariables {
	/**
	 * Resolved once, when the class is first initialized.
	 */
	public static final String _SDPATH_ = Environment.getExternalStorageDirectory().getAbsolutePath();
	public final static String _ROOTPATH_ = "AcmeRecorder";
	public final static String _ORDINARY_ = "ordinary";
	public static final String _PICTURE_ = "picture";
	
	public static final int SOUND_INDEX_NUM1 = 1;
	public static final int SOUND_INDEX_NUM2 = 2;
	
	/**
	 * Key for use with CDUtil, so it reads true until set otherwise.
	 */
	public static final String PREF_SOUND_ENABLE = "pref_sound_enable";
}
