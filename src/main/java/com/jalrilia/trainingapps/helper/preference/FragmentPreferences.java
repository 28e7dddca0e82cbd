/*
 * Hosts a settings screen whose fragment edits the app's default SharedPreferences and pushes them
 * to the server through SetSettingsTask, and offers static helpers that read, format or merge
 * those same keys. The fragment keeps the height and weight pickers in step with the "unit" key
 * and sets a flag on each change while it is resumed. On pause, if the flag is set and a user is
 * logged in, it packs a fixed set of keys into JSON and sends it. applySettings does the reverse
 * merge from incoming JSON. The defaults ("1991.01.01", "male", 180, 70, "0.5", "metric") are
 * repeated in each reader and must stay in step across them.
 */
package com.jalrilia.trainingapps.helper.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jalrilia.api.helper.util.preference.HeightPreference;
import com.jalrilia.api.helper.util.preference.WeightPreference;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppResources2;
import unnamed.AppUtils;
import unnamed.SetSettingsTask;
import unnamed.Units;
import unnamed.UserManager;

public class FragmentPreferences extends Activity {

	private static final String TAG = FragmentPreferences.class.getSimpleName();
	/**
	 * Singleton read by the fragment's onCreate to count the supported languages.
	 */
	private static AppConfig appConfig = AppConfig.getInstance();

	/**
	 * Set only in onCreateOptionsMenu and not read anywhere else in this class.
	 */
	private MenuItem signOutMenuItem;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// The content view must be set before the fragment transaction, because the flFragment
		// container that the fragment replaces is part of this layout.
		setContentView(AppResources2.LayoutIds.activity_preferences);
		getFragmentManager()
				.beginTransaction()
				.replace(AppResources2.ViewIds.flFragment, new PreferencesFragment()).commit();

		// The layout may lack the save button, hence the null check. The button only finishes the
		// activity: the preference widgets persist each edit themselves, and the upload runs in
		// the fragment's onPause as the activity closes.
		Button save = (Button) findViewById(AppResources2.ViewIds.btSavePreferences);
		if (save != null) {
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == AppResources2.ViewIds.signOutPreferences) {
			// Sign-out is reported as RESULT_CANCELED with the boolean extra
			// "PreferencesSignOutValue" set to true, so the caller must read the extra and cannot
			// go by the result code alone.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("PreferencesSignOutValue", true);
			setResult(RESULT_CANCELED,returnIntent);
			finish();
		}
		else if (item.getItemId() == AppResources2.ViewIds.savePreferences) {
			finish();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(AppResources2.MenuIds.preferences, menu);

		// The item is only ever made visible here, and only for a logged-in user; nothing in this
		// class hides it again.
		signOutMenuItem = menu.findItem(AppResources2.ViewIds.signOutPreferences);

		UserManager session = UserManager.getInstance();
		if (signOutMenuItem != null && session.isLoggedIn()) {
			signOutMenuItem.setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	public static final class PreferencesFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Reset to false on each onResume and set by any change callback. onPause reads it, so at
		 * most one upload is sent per resume/pause cycle.
		 */
		private boolean settingsChanged;
		/**
		 * Created in onCreate and shut down and cleared in onDestroy.
		 */
		private TextToSpeech textToSpeech;

		@SuppressWarnings("deprecation")
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(AppResources2.XmlIds.preferences);

			SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

			HeightPreference hp = (HeightPreference) findPreference("height");
			WeightPreference wp = (WeightPreference) findPreference("weight");
			// Sets the initial units from the stored "unit" value; onSharedPreferenceChanged
			// repeats this logic whenever "unit" changes later.
			if (sharedPreferences.getString("unit", "metric").equals("metric")) {
				hp.lengthUnit = Units.LengthUnit.METRIC;
				wp.weightUnit = Units.WeightUnit.METRIC;
			} else {
				hp.lengthUnit = Units.LengthUnit.ENGLISH;
				wp.weightUnit = Units.WeightUnit.ENGLISH;
			}

			// With only one supported language, the equipment-type filter switch is taken out of
			// the global category.
			if (appConfig.supportedLanguages.length == 1) {
				PreferenceCategory pc = (PreferenceCategory) findPreference("category_global");
				SwitchPreference switchPreference = (SwitchPreference) findPreference("filter_activity_equipment_type");
				pc.removePreference(switchPreference);
			}

			// TextToSpeech initialises asynchronously. If the result is not SUCCESS, the
			// audible-indication category keeps the state it has in the XML; otherwise it is
			// enabled or removed depending on whether the locale is available.
			textToSpeech = new TextToSpeech(getActivity(),
					new TextToSpeech.OnInitListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {
								// The locale tag comes from a string resource, so each translation
								// of the app checks its own language.
								Locale loc = new Locale(getActivity().getString(AppResources2.StringIds.locale));
								PreferenceCategory pc = (PreferenceCategory) findPreference("category_audible_indication");
								if (textToSpeech.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE) {
									pc.setEnabled(true);
								} else {
									getPreferenceScreen().removePreference(pc);
								}
							}
						}
					});

			try {
				PackageInfo pInfo = null;
				// The app's version name becomes the summary of "app_version". If the package
				// lookup fails, the stack trace is printed and the summary is left unchanged.
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				EditTextPreference etp = (EditTextPreference) findPreference("app_version");
				etp.setSummary(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if(textToSpeech != null) {
				textToSpeech.shutdown();
				textToSpeech = null;
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onResume() {
			super.onResume();
			settingsChanged = false;
			// Registered here and unregistered in onPause, so changes are tracked only while the
			// fragment is in the foreground.
			getPreferenceManager().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public final void onPause() {
			SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			if (settingsChanged) {
				UserManager session = UserManager.getInstance();
				if (session.isLoggedIn()) {
					// Sends the whole current set of synced keys, not only the ones that changed.
					JSONObject jsonObject = buildSettingsJson(sharedPreferences);
					SetSettingsTask setSettingsTask = new SetSettingsTask(
							jsonObject.toString());
					setSettingsTask.execute();
				}
			}
			super.onPause();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Any key sets the flag, including keys that buildSettingsJson does not send.
			settingsChanged = true;
			if (key.equals("unit")) {
				HeightPreference hp = (HeightPreference) findPreference("height");
				WeightPreference wp = (WeightPreference) findPreference("weight");
				if (sharedPreferences.getString(key, "metric").equals("metric")) {
					hp.lengthUnit = Units.LengthUnit.METRIC;
					wp.weightUnit = Units.WeightUnit.METRIC;
				} else {
					hp.lengthUnit = Units.LengthUnit.ENGLISH;
					wp.weightUnit = Units.WeightUnit.ENGLISH;
				}
			}
			else if (key.equals("trainingMode")) {
			}
			else if (key.equals("autoPlayValue")) {
				EditTextPreference etp = (EditTextPreference)findPreference("autoPlayValue");
				// The summary shows the text that was just stored.
				etp.setSummary(etp.getText());
			}
			else if (key.equals("player_hardware_acceleration")) {
				SwitchPreference sp = (SwitchPreference)findPreference("player_hardware_acceleration");
				// Turning hardware acceleration off moves video quality from "hd" down to "sd" and
				// shows a toast. setValue persists the value, which calls this method again with
				// key "preferred_video_quality"; that key matches no branch and only sets the
				// flag.
				if (!sp.isChecked()) {
					ListPreference ListPreference = (ListPreference) findPreference("preferred_video_quality");
					if (ListPreference.getValue().equals("hd")) {
						ListPreference.setValue("sd");
						Toast.makeText(getActivity(), getString(AppResources2.StringIds.player_hardware_acceleration_disabled_toast), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


/**
 * Wraps each setting as an object {"value": v, "global": 1} under its server key. For example,
 * birthday "1991.01.01" becomes {"value":"1991-01-01","global":1} under "birthDate". If a
 * JSONException occurs, the entries added before it are still returned.
 */
private static JSONObject buildSettingsJson(SharedPreferences sharedPreferences) {
	JSONObject jsonObject = new JSONObject();

	try {
		String birthday = sharedPreferences.getString("birthday", "1991.01.01");
		JSONObject jsonValue = new JSONObject();
		jsonValue.put("value", birthday.replace('.', '-'));
		jsonValue.put("global", 1);
		jsonObject.put("birthDate", jsonValue);

		jsonValue = new JSONObject();
		String gender = sharedPreferences.getString("gender", "male");
		// Only "female" maps to "F"; any other stored gender, including a missing one, sends "M".
		String sex = "M";
		if (gender.equals("female")) {
			sex = "F";
		}
		jsonValue.put("value", sex);
		jsonValue.put("global", 1);
		jsonObject.put("sex", jsonValue);

		jsonValue = new JSONObject();
		int height = sharedPreferences.getInt("height", 180);
		jsonValue.put("value", height);
		jsonValue.put("global", 1);
		jsonObject.put("height", jsonValue);

		jsonValue = new JSONObject();
		String unit = sharedPreferences.getString("unit", "metric");
		jsonValue.put("value", unit);
		jsonValue.put("global", 1);
		jsonObject.put("unit", jsonValue);

		jsonValue = new JSONObject();
		int weight = sharedPreferences.getInt("weight", 70);
		jsonValue.put("value", weight);
		jsonValue.put("global", 1);
		jsonObject.put("weight", jsonValue);

		jsonValue = new JSONObject();
		String frontalArea = sharedPreferences.getString("frontal_area", "0.5");
		jsonValue.put("value", frontalArea);
		jsonValue.put("global", 1);
		jsonObject.put("frontalArea", jsonValue);

		jsonValue = new JSONObject();
		boolean hiddenTrainingData = sharedPreferences.getBoolean("hiddenTrainingData", false);
		// Booleans are sent as 1 or 0, not as JSON true or false.
		jsonValue.put("value", hiddenTrainingData == true ? 1 : 0);
		jsonValue.put("global", 1);
		jsonObject.put("hiddenTrainingData", jsonValue);

		jsonValue = new JSONObject();
		boolean videoSource = sharedPreferences.getBoolean("video_source", false);
		jsonValue.put("value", videoSource == true ? 1 : 0);
		jsonValue.put("global", 1);
		jsonObject.put("videoSource", jsonValue);

		jsonValue = new JSONObject();
		boolean muteVideoSounds = sharedPreferences.getBoolean("mute_video_sounds", true);
		jsonValue.put("value", muteVideoSounds == true ? 1 : 0);
		jsonValue.put("global", 1);
		jsonObject.put("muteVideoSounds", jsonValue);

		jsonValue = new JSONObject();
		boolean useOSM = sharedPreferences.getBoolean("use_osm", false);
		jsonValue.put("value", useOSM == true ? 1 : 0);
		jsonValue.put("global", 1);
		jsonObject.put("useOSM", jsonValue);

		jsonValue = new JSONObject();
		boolean disableKinoAnimation = sharedPreferences.getBoolean("disable_animations_kinos", false);
		jsonValue.put("value", disableKinoAnimation == true ? 1 : 0);
		jsonValue.put("global", 1);
		jsonObject.put("disableAnimationsKinos", jsonValue);

	} catch (JSONException e) {
		e.printStackTrace();
	}

	return jsonObject;
}

// Copies differing values from the JSON into the preferences; stops at the first parse error.
public static boolean applySettings(SharedPreferences sharedPreferences,JSONObject jsonObject) {
	boolean changed = false;
	// When an exception stops the parsing, the edits queued before it are still committed if any
	// of them changed a value.
	SharedPreferences.Editor editor = sharedPreferences.edit();
	try {
		if (jsonObject.has("birthDate")) {
			// Turns the dashes back into dots so the value can be compared with the stored format;
			// for example "2000-05-20" becomes "2000.05.20".
			final String date = jsonObject.getString("birthDate").replace('-', '.');
			if (!date.equals(sharedPreferences.getString("birthday", "1991.01.01"))) {
				editor.putString("birthday", date);
				changed = true;
			}
		}

		if (jsonObject.has("sex")) {
			String gender = "male";
			// Only "F" maps to "female"; every other value gives "male".
			if (jsonObject.getString("sex").equals("F")) {
				gender = "female";
			}
			if (!gender.equals(sharedPreferences.getString("gender", "male"))) {
				editor.putString("gender", gender);
				changed = true;
			}
		}

		if (jsonObject.has("height")) {
			int height = jsonObject.getInt("height");
			if (height != sharedPreferences.getInt("height", 180)) {
				editor.putInt("height", height);
				changed = true;
			}
		}

		if (jsonObject.has("unit")) {
			String unit = jsonObject.getString("unit");
			if (!unit.equals(sharedPreferences.getString("unit", "metric"))) {
				editor.putString("unit", unit);
				changed = true;
			}
		}

		if (jsonObject.has("weight")) {
			int weight = jsonObject.getInt("weight");
			if (weight != sharedPreferences.getInt("weight", 70)) {
				editor.putInt("weight", weight);
				changed = true;
			}
		}

		if (jsonObject.has("frontalArea")) {
			String frontalArea = jsonObject.getString("frontalArea");
			if (!frontalArea.equals(sharedPreferences.getString("frontal_area", "0.5"))) {
				editor.putString("frontal_area", frontalArea);
				changed = true;
			}
		}

		if (jsonObject.has("hiddenTrainingData")) {
			// True only when the number is exactly 1; for example 0 or 2 give false.
			boolean value = jsonObject.getInt("hiddenTrainingData") == 1;
			if (value != sharedPreferences.getBoolean("hiddenTrainingData", false)) {
				editor.putBoolean("hiddenTrainingData", value);
				changed = true;
			}
		}

		if (jsonObject.has("videoSource")) {
			boolean value = jsonObject.getBoolean("videoSource");
			if (value != sharedPreferences.getBoolean("video_source", false)) {
				editor.putBoolean("video_source", value);
				changed = true;
			}
		}

		if (jsonObject.has("muteVideoSounds")) {
			boolean value = jsonObject.getBoolean("muteVideoSounds");
			if (value != sharedPreferences.getBoolean("mute_video_sounds", true)) {
				editor.putBoolean("mute_video_sounds", value);
				changed = true;
			}
		}

		if (jsonObject.has("useOSM")) {
			boolean value = jsonObject.getBoolean("useOSM");
			if (value != sharedPreferences.getBoolean("use_osm", false)) {
				editor.putBoolean("use_osm", value);
				changed = true;
			}
		}

		if (jsonObject.has("disableAnimationsKinos")) {
			boolean value = jsonObject.getBoolean("disableAnimationsKinos");
			if (value != sharedPreferences.getBoolean("disable_animations_kinos", false)) {
				editor.putBoolean("disable_animations_kinos", value);
				changed = true;
			}
		}


	} catch (JSONException e) {
		e.printStackTrace();
	}

	if (changed) {
		// commit writes synchronously and is skipped when no value differed, so the return value
		// tells the caller whether anything was written.
		editor.commit();
	}
	return changed;
}

public static int getUserAge(SharedPreferences sharedPreferences) {
	String birthdayString = sharedPreferences.getString("birthday", "1991.01.01");
	// Assumes the fixed layout yyyy.MM.dd: "1991.01.01" gives year 1991, month 1, day 1. A shorter
	// or non-numeric string throws.
	int year = Integer.parseInt(birthdayString.substring(0, 4));
	int month = Integer.parseInt(birthdayString.substring(5, 7));
	int day = Integer.parseInt(birthdayString.substring(8, 10));
	return AppUtils.getAge(year, month, day);
}

public static boolean isMale(SharedPreferences sharedPreferences) {
	// Any value other than "female" counts as male, including a missing key.
	return !sharedPreferences.getString("gender", "male").equals("female");
}

public static int getHeight(SharedPreferences sharedPreferences) {
	return sharedPreferences.getInt("height", 180);
}

public static int getWeight(SharedPreferences sharedPreferences) {
	return sharedPreferences.getInt("weight", 70);
}

public static float getFrontalArea(SharedPreferences sharedPreferences) {
	// Stored as a string; the default "0.5" parses to 0.5f. Text that is not a number throws
	// NumberFormatException.
	return Float.parseFloat(sharedPreferences.getString("frontal_area", "0.5"));
}

public static String getUserCountry(SharedPreferences sharedPreferences) {
	// Returns null when the key was never stored.
	return sharedPreferences.contains("userCountry") ? sharedPreferences.getString("userCountry", null): null;
}

public static Units.MeasureSystem getUnitSystem(SharedPreferences sharedPreferences) {
	String unitString = sharedPreferences.getString("unit", "metric");
	// Matches the stored string against each constant's label and returns null when none matches.
	for (final Units.MeasureSystem measureSystem : Units.MeasureSystem.values()) {
		if (unitString.equals(measureSystem.label)) {
			return measureSystem;
		}
	}
	return null;
}

public static String formatWeight(Context context, int weight) {
	SharedPreferences jskSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	// Weight is taken as kilograms. Under "english" it is multiplied by 2.204623 and truncated: 70
	// gives 154.32361, shown as "154 lbs". Locale.US fixes the number format.
	String weightFormat = String.format(Locale.US, "%1$s %2$s", String.valueOf(weight), "kg");
	if (jskSharedPreferences.getString("unit", "metric").equals("english")) {
		weightFormat = String.format(
				Locale.US,
				"%1$s %2$s",
				String.valueOf((int) (weight * 2.204623)), "lbs");
	}
	return weightFormat;
}

public static LatLng getLastLocation(Context context) {
	SharedPreferences jskSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	// Both keys must be present, or null is returned. They are stored as strings and parsed, and
	// text that is not a number throws.
	return jskSharedPreferences.contains("latitude") && jskSharedPreferences.contains("longitude")?
			new LatLng(Double.parseDouble(jskSharedPreferences.getString("latitude", "0")),
					Double.parseDouble(jskSharedPreferences.getString("longitude", "0"))): null;
}

public static void setUserCountry(SharedPreferences sharedPreferences, String value) {
	// Written synchronously with commit, unlike an apply call.
	SharedPreferences.Editor editor = sharedPreferences.edit();
	editor.putString("userCountry", value);
	editor.commit();
}


}
