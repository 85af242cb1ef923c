package com.Cyrilor.MorseCode;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the keyboard's Settings button opens. It keeps res/xml/preferences in
 * the default SharedPreferences, which morse.setSettings reads at each onStartInputView.
 */
public class settingsDialog extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
