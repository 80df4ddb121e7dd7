/*
 * Builds the settings screen in code as two titled categories, each holding one checkbox that
 * stores its state under its key in the default shared preferences. When the screen closes, finish
 * reads the help checkbox back from those preferences and turns it into the activity result, so
 * the result follows whatever the user left checked.
 */
package net.eltevik.client;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Application settings. The result is RESULT_OK when the help is to be shown again, which
 * MainActivity reads for request code 10.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_settings);

		// There is no preference XML, so the screen is built here.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		addCheckBox(screen, R.string.category_system, "pref_hideSysPanel",
				R.string.pref_hideSyspanel, R.string.pref_hideSyspanel_summary);
		addCheckBox(screen, R.string.category_info, "pref_showFirstimeHelp",
				R.string.pref_showHelp, R.string.pref_showHelp_summary);
	}

	private void addCheckBox(PreferenceScreen screen, int categoryTitle, String key, int title,
			int summary) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(categoryTitle);
		// The category joins the screen before the checkbox joins the category, so the category
		// already belongs to the screen's preference manager when the checkbox is attached to it.
		screen.addPreference(category);

		CheckBoxPreference checkBox = new CheckBoxPreference(this);
		checkBox.setKey(key);
		checkBox.setTitle(title);
		checkBox.setSummary(summary);
		category.addPreference(checkBox);
	}

	@Override
	public void finish() {
		boolean showHelp = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("pref_showFirstimeHelp", false);
		// A key that was never written reads as false, so a user who never touched the help box
		// yields RESULT_CANCELED.
		setResult(showHelp ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}
}
