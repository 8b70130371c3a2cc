/*
 * Shows the app's settings screen by loading a preference hierarchy from a resource when the
 * activity is created.
 */
package com.evtenia.SchemataCAD;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.umeng.umcrash.R;

public class PrefsActivity extends PreferenceActivity {
	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, so the warning is suppressed
	 * for this method only.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.color.abc_color_highlight_material);
	}
}
