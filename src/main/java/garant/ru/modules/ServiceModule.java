/*
 * Runs the service tab's three pages. Each page replaces the whole layout, so its buttons are
 * wired again every time it is shown. The settings page reads its values from SettingsManager. A
 * choice page saves the picked value and returns through goBackToSettings, which pops the view
 * history and rebuilds the settings page. A preferences listener refreshes the settings page when
 * the values change without going through this page.
 */
package garant.ru.modules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.SettingsManager;

import lib.garant.ru.R;

/**
 * Service tab. Three pages: the service page (MENU_SERVICE) with the version and the way into the
 * settings; the settings page (MENU_SERVICE_SETTINGS); and the choice page of one setting
 * (MENU_SERVICE_SETTINGS_ANY). Each page is reported to the activity with changeView, so that Back
 * calls goBackToService / goBackToSettings.
 */
public class ServiceModule extends ModuleView {

	/**
	 * Selects which setting a choice page edits and which setter its pick calls.
	 */
	private enum SETTING {
		FONT, SEARCH_CONTENTS, RECENT_SIZE, SEARCH_LIST_SIZE
	}

	/**
	 * The choices shown for each size setting. Each array holds at most three values, to fit the
	 * radio buttons in OPTION_IDS.
	 */
	private static final int[] RECENT_SIZES = { 5, 10, 25 };
	private static final int[] SEARCH_LIST_SIZES = { 10, 25, 50 };
	/**
	 * Radio button i shows choice i. Any choice past the third would have no button.
	 */
	private static final int[] OPTION_IDS = { R.id.rb_settings_any_0, R.id.rb_settings_any_1, R.id.rb_settings_any_2 };

	/**
	 * The reset dialog of the activity writes the preferences directly; this refreshes the
	 * settings page when it is on screen. Held in a field, because preferences keep listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the settings page layout has the font button, so the refresh runs only while
			// that page is on screen.
			if (activity.findViewById(R.id.btn_settings_font) != null) {
				fillSettingsPage();
			}
		}
	};

	public ServiceModule(GarantActivity instance) {
		activity = instance;
		// Registered on the same file that SettingsManager writes to, so every committed change
		// reaches prefsListener.
		activity.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_service;
	}

	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.service__active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.service_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_service;
	}

	/** Shows the service page. */
	@Override
	public void onShow() {
		activity.setContentView(R.layout.service);
		activateTabBarButton();
		setMainMenuButton();
		setBookMarkButton();
		setSearchButton();

		TextView version = (TextView) activity.findViewById(R.id.tv_service_version);
		// The version text is built from the service_version string and the activity's software
		// version.
		version.setText(activity.getString(R.string.service_version, activity.getSoftwareVersion()));
		Button settings = (Button) activity.findViewById(R.id.btn_service_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layout is built before changeView records MENU_SERVICE_SETTINGS as the
				// current view.
				showSettingsPage();
				activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE_SETTINGS, false);
			}
		});
		super.onShow();
	}

	/** Back from the settings page. */
	public void goBackToService() {
		// drops MENU_SERVICE, pushed when the settings page was opened
		GarantActivity.curHistory.getPrevious();
		activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE, true);
	}

	/** Back from the choice page of one setting. */
	public void goBackToSettings() {
		// drops MENU_SERVICE_SETTINGS, pushed when the choice page was opened
		GarantActivity.curHistory.getPrevious();
		// The choice page replaced the layout, so the settings page has to be rebuilt before it is
		// reported again.
		showSettingsPage();
		activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE_SETTINGS, true);
	}

	public static void enableRotation(Activity activity) {
		// SENSOR lets the screen follow the device's rotation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/** Locks the orientation the screen has now. */
	public static void disableRotation(Activity activity) {
		// Any orientation other than landscape, including undefined, locks to portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void showSettingsPage() {
		activity.setContentView(R.layout.service_settings);
		activity.findViewById(R.id.btn_settings_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackToService();
			}
		});
		setChoiceButton(R.id.btn_settings_font, SETTING.FONT);
		setChoiceButton(R.id.btn_settings_search_contents, SETTING.SEARCH_CONTENTS);
		setChoiceButton(R.id.btn_settings_recent_size, SETTING.RECENT_SIZE);
		setChoiceButton(R.id.btn_settings_search_list_size, SETTING.SEARCH_LIST_SIZE);
		activity.findViewById(R.id.btn_settings_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity's reset dialog writes the preferences itself. prefsListener then
				// refreshes this page.
				activity.showDialog(GarantActivity.DIALOG_TYPE.RESET_SETTINGS, null);
			}
		});
		// The values are filled in after the buttons are wired, and the page can be refilled later
		// by prefsListener.
		fillSettingsPage();
	}

	private void setChoiceButton(int id, final SETTING setting) {
		activity.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoicePage(setting);
				// The choice page is built first, then MENU_SERVICE_SETTINGS_ANY is recorded, so
				// Back reaches goBackToSettings.
				activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY, false);
			}
		});
	}

	/** Puts the current values on the settings page. */
	private void fillSettingsPage() {
		SettingsManager prefs = SettingsManager.getInstance();
		setValueText(R.id.btn_settings_font, R.string.settings_font, fontLabel(prefs.getFontSize()));
		setValueText(R.id.btn_settings_search_contents, R.string.settings_search_contents,
				searchLabel(prefs.getSearchOptions()));
		setValueText(R.id.btn_settings_recent_size, R.string.settings_recent_size,
				String.valueOf(prefs.getRecentSize()));
		setValueText(R.id.btn_settings_search_list_size, R.string.settings_search_list_size,
				String.valueOf(prefs.getSearchListSize()));

		CheckBox autoRotation = (CheckBox) activity.findViewById(R.id.cb_settings_auto_rotation);
		// The listener is removed before setChecked. Otherwise, loading the stored value into a
		// fresh checkbox would fire it, write the preference again and change the rotation.
		autoRotation.setOnCheckedChangeListener(null);
		autoRotation.setChecked(prefs.getAutoOrientation());
		autoRotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsManager.getInstance().setAutoOrientation(isChecked);
				if (isChecked) {
					// The change applies at once, without waiting for a restart.
					enableRotation(activity);
				} else {
					disableRotation(activity);
				}
			}
		});
	}

	private void setValueText(int viewId, int nameId, String value) {
		((TextView) activity.findViewById(viewId)).setText(activity.getString(R.string.settings_value,
				activity.getString(nameId), value));
	}

	/** Shows the choices of one setting; picking one saves it and returns to the settings page. */
	private void showChoicePage(final SETTING setting) {
		activity.setContentView(R.layout.service_settings_any);
		activity.findViewById(R.id.btn_settings_any_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackToSettings();
			}
		});

		final SettingsManager prefs = SettingsManager.getInstance();
		String[] labels;
		int checked;
		int titleId;
		// For each setting, this builds labels indexed by radio position and the index of the
		// current value.
		switch (setting) {
			case FONT:
				titleId = R.string.settings_font;
				labels = new String[SettingsManager.FONT_SIZE.values().length];
				for (SettingsManager.FONT_SIZE f : SettingsManager.FONT_SIZE.values()) {
					// Labels are placed by ordinal, so a pick at position index maps back through
					// values()[index].
					labels[f.ordinal()] = fontLabel(f);
				}
				checked = prefs.getFontSize().ordinal();
				break;
			case SEARCH_CONTENTS:
				titleId = R.string.settings_search_contents;
				labels = new String[SettingsManager.SEARCH_IN_CONTENTS.values().length];
				for (SettingsManager.SEARCH_IN_CONTENTS s : SettingsManager.SEARCH_IN_CONTENTS.values()) {
					labels[s.ordinal()] = searchLabel(s);
				}
				checked = prefs.getSearchOptions().ordinal();
				break;
			case RECENT_SIZE:
				titleId = R.string.settings_recent_size;
				labels = sizeLabels(RECENT_SIZES);
				// indexOf gives -1 for a stored size that is not among the choices, for example 7.
				// No button is then preselected.
				checked = indexOf(RECENT_SIZES, prefs.getRecentSize());
				break;
			default:
				titleId = R.string.settings_search_list_size;
				labels = sizeLabels(SEARCH_LIST_SIZES);
				checked = indexOf(SEARCH_LIST_SIZES, prefs.getSearchListSize());
				break;
		}
		((TextView) activity.findViewById(R.id.tv_settings_any_title)).setText(titleId);

		RadioGroup group = (RadioGroup) activity.findViewById(R.id.rg_settings_any);
		// Buttons beyond the label count are hidden. SEARCH_CONTENTS has two labels, so the third
		// button is hidden.
		for (int i = 0; i < OPTION_IDS.length; i++) {
			RadioButton rb = (RadioButton) activity.findViewById(OPTION_IDS[i]);
			if (i < labels.length) {
				rb.setText(labels[i]);
				rb.setVisibility(View.VISIBLE);
			} else {
				rb.setVisibility(View.GONE);
			}
		}
		if (checked >= 0) {
			group.check(OPTION_IDS[checked]);
		}
		// The listener is set after group.check, so preselecting the current value does not save
		// it and leave the page.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = -1;
				// Turns the checked button id back into its position in OPTION_IDS.
				for (int i = 0; i < OPTION_IDS.length; i++) {
					if (OPTION_IDS[i] == checkedId) {
						index = i;
					}
				}
				// An id outside OPTION_IDS, such as -1 when the selection is cleared, saves
				// nothing.
				if (index < 0) {
					return;
				}
				switch (setting) {
					case FONT:
						// This relies on labels having been placed by ordinal, so the position
						// equals the ordinal.
						prefs.setFont(SettingsManager.FONT_SIZE.values()[index]);
						break;
					case SEARCH_CONTENTS:
						prefs.setSearchOptions(SettingsManager.SEARCH_IN_CONTENTS.values()[index]);
						break;
					case RECENT_SIZE:
						prefs.setRecentSize(RECENT_SIZES[index]);
						break;
					default:
						prefs.setSearchListSize(SEARCH_LIST_SIZES[index]);
						break;
				}
				// After saving, the page returns at once, and the settings page is rebuilt showing
				// the new value.
				goBackToSettings();
			}
		});
	}

	private String fontLabel(SettingsManager.FONT_SIZE font) {
		switch (font) {
			case SMALL:
				return activity.getString(R.string.settings_font_small);
			case BIG:
				return activity.getString(R.string.settings_font_big);
			// NORMAL, and any other value, gets the normal label.
			default:
				return activity.getString(R.string.settings_font_normal);
		}
	}

	private String searchLabel(SettingsManager.SEARCH_IN_CONTENTS option) {
		if (option == SettingsManager.SEARCH_IN_CONTENTS.WORD_START) {
			return activity.getString(R.string.settings_search_word_start);
		}
		// Every value other than WORD_START gets the any-place label.
		return activity.getString(R.string.settings_search_any_place);
	}

	/**
	 * Turns each size into its text, for example {5, 10, 25} becomes "5", "10", "25".
	 */
	private static String[] sizeLabels(int[] sizes) {
		String[] labels = new String[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			labels[i] = String.valueOf(sizes[i]);
		}
		return labels;
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		// -1 means the value is not among the choices; showChoicePage then preselects nothing.
		return -1;
	}
}
