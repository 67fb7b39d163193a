/*
 * Drives ColorMeterActivity under Robolectric through the jobs that read or write assets and
 * files: saving, exporting, importing and switching configurations, restoring presets, installing
 * palettes, opening help pages, and viewing, mailing and clearing the debug log. Configurations
 * live in the "AlriNorColorMeter" preferences as an ordered id list under "Configs", ids joined by
 * underscores, with each setting under "Config_<id>_<name>"; the tests seed and read these keys
 * directly. Each UI step clicks and then drains the main looper, so dialogs and saved values are
 * in place before the next lookup or assertion.
 */
package com.alrinor.colormeter;

import static com.alrinor.colormeter.StartTest.configMenu;
import static com.alrinor.colormeter.StartTest.dialog;
import static org.junit.Assert.assertEquals;
import static com.alrinor.colormeter.StartTest.configMenu;
import static com.alrinor.colormeter.StartTest.dialog;
import static org.junit.Assert.assertFalse;
import static com.alrinor.colormeter.StartTest.configMenu;
import static com.alrinor.colormeter.StartTest.dialog;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* The jobs that open assets or files: configurations, presets, palettes, help, the debug log */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.class)
public class FileJobsTest {

	/**
	 * Runs every task queued on the main looper, so work a click posts has finished.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the configuration menu, presses Manage, and returns the dialog found by its tag.
	 */
	private static View manage(ColorMeterActivity act) {
		click(configMenu(act), R.id.conf_manage_bu);
		return dialog(act, "AppConf_dialog");
	}

	/**
	 * The selection is not followed by idle; the returned spinner lets the caller read the
	 * selected item.
	 */
	private static MySpinner select(View conf, int pos) {
		MySpinner sel = (MySpinner) conf.findViewById(R.id.configl_sp);
		sel.setSelection(pos);
		return sel;
	}

	/* New or Label, then the label typed and Done on the keyboard */
	private static void label(View conf, int button, String label) {
		click(conf, button);
		EditText ed = (EditText) conf.findViewById(R.id.label_ed);
		ed.setText(label);
		// Done on the editor ends the edit; no other button is pressed.
		ed.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/* Single or continuous, in the measurement action dialog (long press on Measure) */
	private static void repeatMode(ColorMeterActivity act, int button) {
		act.findViewById(R.id.measure_bu).performLongClick();
		View d = dialog(act, "MeasAction_dialog");
		click(d, button);
		click(d, R.id.done_bu);
	}

	private static String helpUrl(ColorMeterActivity act) {
		// The help dialog is a WebView; its last loaded URL names the page shown.
		return shadowOf((WebView) dialog(act, "Help_dialog")).getLastLoadedUrl();
	}

	private static AppConfig conf(ColorMeterActivity act) {
		// The application's live configuration, which restoring and importing change.
		return ((CMA) act.getApplication()).mConfig;
	}

	/* Export a configuration, change the settings, import the file: they come back. Work on config 2
	 * leaves config 20 alone. */
	@Test
	public void exportChangeImport() throws Exception {
		ColorMeterActivity act = StartTest.start();
		SharedPreferences prefs = act.getSharedPreferences("AlriNorColorMeter", 0);
		// Two configurations in order 2 then 20: 2 is "Day" with repeat mode 1 (continuous), 20 is
		// "Night" with high-resolution spectra on.
		prefs.edit().putString("Configs", "2_20").putString("Config_2_label", "Day")
		    .putInt("Config_2_MeasRepeatMode", 1).putString("Config_20_label", "Night")
		    .putBoolean("Config_20_HiResSpecEnabled", true).commit();
		// Export writes to the public Downloads folder, which must exist first.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();

		View conf = manage(act);
		// Spinner positions run one past the Configs list, so position 1 is config 2, "Day";
		// restoring it sets continuous.
		select(conf, 1);
		click(conf, R.id.rest_bu);
		assertEquals(AppConfig.RepeatMode.CONTINUOUS, conf(act).getRepeatMode());
		// The export is named after the label, Day.cmc.xml.
		click(conf, R.id.exp_bu);
		click(dialog(act, "ConfFile_dialog"), R.id.done_bu);
		try (InputStream in = new FileInputStream(new File(downloads, "Day.cmc.xml"))) {
			// The file holds only config 2's own keys with the "Config_2" prefix dropped, e.g.
			// Config_2_label → _label, plus a version key.
			assertEquals(new HashSet<String>(Arrays.asList("_label", "_MeasRepeatMode", "_Version")),
			    XmlUtils.readMapXml(in).keySet());
		}

		select(conf, 0);
		// Position 0 restores single mode, so the import's effect shows later.
		click(conf, R.id.rest_bu);
		assertEquals(AppConfig.RepeatMode.SINGLE, conf(act).getRepeatMode());
		select(conf, 1);
		click(conf, R.id.del_bu);
		assertEquals("Night", prefs.getString("Config_20_label", null));

		click(conf, R.id.imp_bu);
		View file = dialog(act, "ConfFile_dialog");
		ListView files = (ListView) file.findViewById(R.id.files_lv);
		// Day.cmc.xml is the only file in Downloads, so it is item 0.
		files.performItemClick(null, 0, 0);
		click(file, R.id.done_bu);
		assertEquals(AppConfig.RepeatMode.CONTINUOUS, conf(act).getRepeatMode());
		// The import lands after config 20, at position 2 and with id 2 again, making the list
		// "20_2"; config 20's settings survive.
		assertEquals("Day", select(conf, 2).getSelectedItem().toString());
		assertEquals("20_2", prefs.getString("Configs", null));
		assertEquals("Night", prefs.getString("Config_20_label", null));
		assertTrue(prefs.getBoolean("Config_20_HiResSpecEnabled", false));
	}

	/* New, relabel and reorder in the dialog; the popup loads a configuration on a tap and saves
	 * the checked one on a long press */
	@Test
	public void manageAndQuickSwitch() {
		ColorMeterActivity act = StartTest.start();
		SharedPreferences prefs = act.getSharedPreferences("AlriNorColorMeter", 0);
		View conf = manage(act);
		// A new configuration snapshots the current settings: "Single" is saved in single mode,
		// then continuous is set before "Cont".
		label(conf, R.id.new_bu, "Single");
		repeatMode(act, R.id.continuous_bu);
		label(conf, R.id.new_bu, "Cont");
		label(conf, R.id.label_bu, "Continuous");
		click(conf, R.id.up_bu);
		// Fresh ids 2 and 3 are given in creation order; Up moves 3 ahead of 2.
		assertEquals("3_2", prefs.getString("Configs", null));
		assertEquals("Continuous", prefs.getString("Config_3_label", null));
		// The relabel changes only the label; config 3 keeps the continuous mode it was saved
		// with.
		assertEquals(1, prefs.getInt("Config_3_MeasRepeatMode", 0));
		click(conf, R.id.done_bu);

		// The popup's children from index 1 follow the Configs order, so after the move child 1 is
		// "Continuous" and child 2 is "Single".
		ViewGroup menu = (ViewGroup) configMenu(act).findViewById(R.id.LinearLayout1);
		assertEquals("Single", ((TextView) menu.getChildAt(2)).getText().toString());
		menu.getChildAt(2).performClick();
		assertEquals(AppConfig.RepeatMode.SINGLE, conf(act).getRepeatMode());

		menu = (ViewGroup) configMenu(act).findViewById(R.id.LinearLayout1);
		menu.getChildAt(1).performClick();
		assertEquals(AppConfig.RepeatMode.CONTINUOUS, conf(act).getRepeatMode());
		repeatMode(act, R.id.single_bu);
		menu = (ViewGroup) configMenu(act).findViewById(R.id.LinearLayout1);
		// The long press is handled and saves the live settings, single after the last switch,
		// into config 3, the one last loaded.
		assertTrue(menu.getChildAt(1).performLongClick());
		assertEquals(0, prefs.getInt("Config_3_MeasRepeatMode", 1));
	}

	/* The palettes install once storage may be written; a long press on Presets restores the presets,
	 * a renamed one in place, and a preset loads like any configuration */
	@Test
	public void palettesInstallAndPresetsRestore() {
		// Permission is granted before start, so the palette is installed during startup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ColorMeterActivity act = StartTest.start();
		assertTrue(new File(Environment.getExternalStorageDirectory(),
		    "Android/data/com.alrinor/ncpalettes/basic_colors.txt").exists());

		View conf = manage(act);
		// A long press on Presets restores the presets; position 1 is then "Display Check".
		conf.findViewById(R.id.restpsts_bu).performLongClick();
		MySpinner sel = select(conf, 1);
		assertEquals("Display Check", sel.getSelectedItem().toString());
		label(conf, R.id.label_bu, "Mine");
		conf.findViewById(R.id.restpsts_bu).performLongClick();
		// After relabelling to "Mine", a second restore still leaves two entries: the preset is
		// restored in place, not added.
		assertEquals(2, sel.getCount());
		click(conf, R.id.rest_bu);
		// Loading the preset sets continuous mode.
		assertEquals(AppConfig.RepeatMode.CONTINUOUS, conf(act).getRepeatMode());
	}

	/* Help opens the page its caller names; every page links only to shipped pages, and the index
	 * reaches them all */
	@Test
	public void helpOpensNamedPage() throws Exception {
		ColorMeterActivity act = StartTest.start();
		shadowOf(act).clickMenuItem(R.id.meas_request_help);
		assertEquals("file:///android_asset/help/quickstart.html", helpUrl(act));
		View conf = manage(act);
		click(conf, R.id.help_bu);
		assertEquals("file:///android_asset/help/configuration_dialog.html", helpUrl(act));
		click(conf, R.id.imp_bu);
		click(dialog(act, "ConfFile_dialog"), R.id.help_bu);
		assertEquals("file:///android_asset/help/config_import_dialog.html", helpUrl(act));

		AssetManager am = act.getAssets();
		// Breadth-first walk from index.html over every href; am.open throws for a target that
		// isn't shipped, and seen collects each page once.
		HashSet<String> seen = new HashSet<String>(Arrays.asList("index.html"));
		ArrayDeque<String> todo = new ArrayDeque<String>(seen);
		Pattern href = Pattern.compile("href=\"([^\"]+)\"");
		while (!todo.isEmpty()) {
			try (Scanner in = new Scanner(am.open("help/" + todo.pop()), "UTF-8")) {
				// The \A delimiter reads the whole page as one token.
				Matcher m = href.matcher(in.useDelimiter("\\A").next());
				while (m.find())
					if (seen.add(m.group(1)))
						todo.add(m.group(1));
			}
		}
		// The pages reached must equal the asset listing of help/, so none is left unreachable.
		assertEquals(new HashSet<String>(Arrays.asList(am.list("help"))), seen);
	}

	/* The debug log: viewed as a page, mailed as a content URI that the provider opens, cleared;
	 * at level 3 the demo instrument's connection logs CIL lines, which the next View holds and a
	 * Clear drops */
	@Test
	public void debugLogViewMailClear() throws Exception {
		ColorMeterActivity act = StartTest.start();
		// A long press on the options button opens the debug dialog.
		configMenu(act).findViewById(R.id.conf_options_bu).performLongClick();
		View deb = dialog(act, "AppDeb_dialog");
		File log = new File(act.getExternalFilesDir(""), "log.txt");

		click(deb, R.id.view_bu);
		// View shows the log file itself in the help WebView.
		assertEquals("file://" + log.getPath(), helpUrl(act));

		click(deb, R.id.mail_bu);
		// The started activity carries the mail intent in its EXTRA_INTENT.
		Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.alrinor.colormeter.fileprovider/files/log.txt", uri.toString());
		try (Scanner sent = new Scanner(act.getContentResolver().openInputStream(uri), "UTF-8");
		     Scanner kept = new Scanner(log, "UTF-8")) {
			// The content read through the file provider must equal the file on disk.
			assertEquals(kept.useDelimiter("\\A").next(), sent.useDelimiter("\\A").next());
		}

		click(deb, R.id.clear_bu);
		// Clear deletes the file, and the size line reads 0.
		assertFalse(log.exists());
		assertEquals("Log Size 0 k Bytes", ((TextView) deb.findViewById(R.id.logsize_tx)).getText().toString());

		((MySpinner) deb.findViewById(R.id.instlevel_sp)).setSelection(3);
		StartTest.options(act).findViewById(R.id.demoinst_ch).performClick();
		StartTest.idle();
		StartTest.measure(act);
		click(deb, R.id.view_bu);
		assertTrue(Files.readString(log.toPath()).contains("/CIL: "));
		click(deb, R.id.clear_bu);
		click(deb, R.id.view_bu);
		assertFalse(Files.readString(log.toPath()).contains("/CIL: "));
	}
}
