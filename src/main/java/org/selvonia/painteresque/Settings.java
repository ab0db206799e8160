package org.selvonia.painteresque;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import app.imaging.ArrayFileUtils;
import app.imaging.UsageTracker;

import org.selvonia.libs.BetterListPreference;
import org.selvonia.libs.SeekBarPreference;

/**
 * Preference screen that also loads, saves and deletes named presets and can show a live preview
 * of the last image. In simple mode the export, delete and precision fields stay null.
 */
public class Settings extends PreferenceActivity implements
                                           Preference.OnPreferenceChangeListener,
                                           ProgressListener, DeviceSdkConstants {
	
	/** The app's shared preferences. */
	private SharedPreferences prefs = null;
	/** When in simple mode, this is the only one of the "importer/exporter" preferences we see. */
	private ListPreference       importPref = null;
	/** Clicking on this triggers the dialog box asking for a custom preset name.  Only seen in advanced mode. */
	private Preference exportPref = null;
	/** A list of saved presets which can be deleted.  Only seen in advanced mode. */
	private ListPreference deletePref = null;
	/** Chooses the precision that slider values snap to. */
	private BetterListPreference precisionPref = null;
	/** A list of available presets on the local device */
	private String[] presetNames = null;
	
	/** Tells us whether to present the simple or advanced set of settings. */
	private boolean advancedMode = false;
	
	/** The image processor building the preview thumbnail, if any. */
	private ImageProcessor processor = null;
	private ImageView previewImage = null;
	private Handler handler = null;
	private boolean previewPending = false;
	private int previewSize = 150, previewPixelSize = 150;
	
	/** Counts how often each preset is chosen, for sorting the import list.
	 *  Null unless autosort is on. */
	private UsageTracker autoSorter = null;
	/** Name of the current preset, or "Custom". */
	private String currentPreset = "";

	/* Numbers each instance for its log tag. */
	private static int instanceCount = 1;
	/**
	 * Taken at construction, so the first instance logs as 1, the next as 2, and so on.
	 */
	private int logId = instanceCount++;
	
	
	/** Finds all the preset files in the settings directory
	 * 
	 * @return a list of all the filenames (without the .txt suffix)
	 */
	private String[] listPresets() {
		File dir = this.presetDirectory();
		if (dir == null) {
			return new String[0];
		}
		String[] files = dir.list();
		if (files == null || files.length < 1) {
			return new String[0];
		}
		// Sized for every file, then trimmed. For example "a.txt", "b.png", "c.txt" gives ["a",
		// "c"].
		String[] results = new String[files.length];
		int ii = 0;
		for (String filename : files) {
			// A bare ".txt" is skipped, so no preset name is empty.
			if (filename.length() > 4 && filename.endsWith(".txt")) {
				/* Copy it with the .txt suffix removed */
				results[ii ++] = filename.substring(0, filename.length() - 4);
			}
		}
		// The array holds only the ii names that were kept.
		return Arrays.copyOf(results, ii);
	}
	/** Deletes one of our saved preset files from external storage. */
	private String deletePreset(String activated) {
		File file = this.presetFile(activated);
		if (file == null) {
			return "ERROR: Can't find external storage.";
		}
		// delete() also returns false when the file doesn't exist.
		if (file.delete()) {
			return String.format("%s deleted.", activated);
		}
		return "ERROR: Couldn't delete file.";
	}
	/** This marks the file format. */
	private String presetHeader() {
		// Written as the first line of every preset. Loading rejects any file whose first line
		// differs after trimming, so changing this makes existing presets unreadable.
		return "Painteresque: 2\n";
	}
	
	/**
	 * Builds one "name: value" line. Returns null when the preference isn't on this screen or its
	 * type isn't handled.
	 */
	private String formatPreference(String name) {
		/* CheckBoxPreference, ListPreference, SeekBarPreference */
		Preference prefRaw = this.findPreference(name);
		if (prefRaw == null) {
			return null;
		}
		if (prefRaw instanceof CheckBoxPreference) {
			return String.format("%s: %b\n", name,
					((CheckBoxPreference)prefRaw).isChecked());
		} else if (prefRaw instanceof ListPreference) {
			return String.format("%s: %s\n", name,
					((ListPreference)prefRaw).getValue());
		} else if (prefRaw instanceof SeekBarPreference) {
			return String.format("%s: %d\n", name,
					((SeekBarPreference)prefRaw).getCurrentValue());
		}
		this.logMessage("Unhandled preference type.  Can't export.");
		return null;
	}
	
	private String savePreset(String[] names, String saveAsPreset) {
		File targetFile = this.presetFile(saveAsPreset);
		if (targetFile == null) {
			return "ERROR: No external storage available.";
		}
		BufferedWriter wtr = null;
		try {
			wtr = new BufferedWriter(new FileWriter(targetFile));
			wtr.write(this.presetHeader());
			for (String name : names) {
				String nextLine = this.formatPreference(name);
				if (nextLine == null) {
					// Close before deleting so the partial file can be removed. The second close
					// in finally has no effect on a closed writer.
					wtr.close();
					targetFile.delete();
					return "ERROR: Trouble fetching settings.";
				}
				wtr.write(nextLine);
			}
			wtr.flush();
			wtr.close();
		} catch (IOException exc) {
			return "ERROR: Unable to write file.";
		} finally {
			if (wtr != null) {
				try {
					wtr.close();
				} catch (IOException exc) { ; }
			}
		}
		return "Created Preset \"" + saveAsPreset + "\"";
	}
	
	private boolean isBadHeader(String line) {
		if (line == null) {
			return true;
		}
		/* Anything other than this, we just can't parse now or ever. */
		return ! line.trim().equals(this.presetHeader().trim());
	}
	
	/**
	 * The header must come first. Every later line is applied on its own, and lines that don't
	 * parse are ignored. The reader is closed on every path.
	 */
	private String loadFromReader(BufferedReader rdr, String presetName) {
		try {
			String line = rdr.readLine();
			if (this.isBadHeader(line)) {
				/* Maybe there's nothing in there. */
				/* Maybe it's a preset format we don't know. */
				rdr.close();
				return "ERROR while reading settings";
			}
			while ((line = rdr.readLine()) != null) {
				this.applyPreferenceLine(line);
			}
			rdr.close();
			return presetName + " loaded";
		} catch (IOException exc) {
			return "ERROR while reading settings";
		} finally {
			try {
				if (rdr != null) {
					rdr.close();
				}
			} catch (IOException exc) {
				return "ERROR while reading settings";
			}
		}
	}
	
	/** Loads or reloads the settings from a "preset" file in external storage. */
	private String loadPreset(String activated) {
		File source = this.presetFile(activated);
		if (source == null) {
			return "ERROR: Can't find external storage.";
		}
		try {
			// A missing file throws FileNotFoundException, which is caught as an IOException.
			BufferedReader rdr = new BufferedReader(new FileReader(source));
			return this.loadFromReader(rdr, activated);
		} catch (IOException exc) {
			return "ERROR while reading settings";
		} 
	}
	/**
	 * Built-in presets use the same line format as saved files.
	 */
	private String loadPresetFromResource(int rsrcId, String activated) {
		try {
			InputStream stream = this.getResources().openRawResource(rsrcId);
			BufferedReader rdr = new BufferedReader(
										new InputStreamReader(stream));
			return this.loadFromReader(rdr, activated);
		} catch (Resources.NotFoundException exc) {
			return "ERROR while reading settings";
		}
	}
	/** Updates the application's state (not the GUI state) according to a line
	 * from the preset file. */
	private void applyPreferenceLine(String line) {
		// The limit of 2 keeps colons inside the value. "a : b: c" gives name "a" and value "b:
		// c". Lines with no colon, including blank lines, are dropped.
		String[] parts = line.trim().split("\\s*:\\s*", 2);
		if (parts.length != 2) {
			return;
		}
		String name = parts[0].trim();
		String val = parts[1].trim();
		String msgFail = null;
		
		/* Look up the expected type of this preference. */
		int prefType = Settings2.typeFor(name);
		/* Types below 1 mean the preference is unknown. */
		if (prefType >= 1) {
		
			Preference prefRaw = this.findPreference(name);
			// On-screen preferences are set through their widget so the display matches. On a type
			// mismatch the widget's type wins, and the mismatch is only logged.
			if (prefRaw != null) {
				if (prefRaw instanceof CheckBoxPreference) {
					if (prefType != 1) {
						this.logMessage(String.format("ERROR: pref %s has type %d but should have type %d",
								name, prefType, 1));
					}
					((CheckBoxPreference)prefRaw).setChecked(val.equals("true"));
				} else if (prefRaw instanceof ListPreference) {
					if (prefType != 3) {
						this.logMessage(String.format("ERROR: pref %s has type %d but should have type %d",
								name, prefType, 3));
					}
					((ListPreference)prefRaw).setValue(val);
				} else if (prefRaw instanceof SeekBarPreference) {
					if (prefType != 2) {
						this.logMessage(String.format("ERROR: pref %s has type %d but should have type %d",
								name, prefType, 2));
					}
					// A value that isn't a number leaves the slider unchanged.
					try {
						((SeekBarPreference)prefRaw).setCurrentValue(Integer.parseInt(val));
					} catch (NumberFormatException exc) { ; }
				} else {
					this.logMessage("Unhandled preference type.  Can't import.");
				}
				return;
			}
			/* It's not on this screen, but we can edit it in SharedPreferences. */
			SharedPreferences.Editor editor = this.prefs.edit();
			if (prefType == 1) {
				editor.putBoolean(name, val.equals("true"));
				editor.apply();
				return;
			} else if (prefType == 2) {
				try {
					editor.putInt(name, Integer.parseInt(val));
				} catch (NumberFormatException exc) { return; }
				editor.apply();
				return;
			} else if (prefType == 3) {
				editor.putString(name, val);
				editor.apply();
				return;
			}
			msgFail = String.format("ERROR: pref %s has bogus type: %d",
					name, prefType);
		} else {
			msgFail = "ERROR: can't find type for pref " + (name == null ? "<NULL>" : name);
		}
		this.logMessage(msgFail);
	}
	
	/** Refreshes the import and delete lists from the saved and built-in presets. */
	private void updatePresetList() {
		this.presetNames = this.listPresets();
		// The same array serves as entries and values, so the shown name is the value passed to
		// onPreferenceChange.
		String[] both = ArrayFileUtils.union(this.presetNames,
			Settings2.filterNames);
		if (this.autoSorter != null) {
			both = this.autoSorter.sortByUsage(both);
		}
		this.importPref.setEntries(both);
		this.importPref.setEntryValues(both);
		// Only saved files are offered for deletion, never built-ins.
		if (this.advancedMode) {
			this.deletePref.setEntries(this.presetNames);
			this.deletePref.setEntryValues(this.presetNames);
		}
	}
	
	/**
	 * The name becomes the file name directly. Export strips path separators before calling this.
	 */
	private File presetFile(String activated) {
		File dir = this.presetDirectory();
		if (dir == null) {
			return null;
		}
		return new File(dir, activated + ".txt");
	}
	private File presetDirectory() {
		// Returns null when external storage is unavailable. Every caller checks for that.
		return this.getExternalFilesDir("settings");
	}
	
	/**
	 * activated must not be null. With a null dispatcher, only the field and summary change and
	 * nothing is persisted.
	 */
	private void setCurrentPreset(String activated, Preference dispatcher) {
		if (activated.equals(this.currentPreset)) {
			/* No change. */
			return;
		}
		this.currentPreset = activated;
		this.importPref.setSummary(String.format("currently: %s",
				activated));
		if (dispatcher != null) {
			SharedPreferences.Editor prefsEditor = dispatcher.getEditor();
			prefsEditor.putString("currentPreset", activated);
			prefsEditor.apply();
		}
	}
	
	private void refreshPreview() {
			// Cleared first, so a change made after this point can post a new refresh.
			this.previewPending = false;
			/* Cancel any processing in progress. */
			if (this.processor != null) {
				this.processor.cancel();
			}
			if (this.previewImage == null) {
				/* No preview image, no problem. */
				return;
			}
			if (Painteresque.lastImage == null) {
				/* nothing to preview */
				return;
			}
			this.processor = new ImageProcessor(
						new Settings2(this),  Painteresque.lastImage,
											this, this, false, previewPixelSize).start();
	}
	
	/* This allows us to update the user interface as the image gets
	 * redrawn.  It's only used in preview mode. */
	@Override
	public void onUpdate() {
		if (this.processor == null) {
			this.logMessage("updateState: imProc==null -- nothing to do.");
			return;
		}
		// Negative progress means canceled or failed, below 1 means still running, and 1 or more
		// means done. Both finished cases clear the processor.
		if (this.processor.progress < 0) {
			this.logMessage("updateState: imProc has died or been canceled.  What should we do?");
		} else if (this.processor.progress < 1) {
			return;
		} else {
			if (this.processor.result != null) {
				this.previewImage.setImageBitmap(this.processor.result);
			} else {
				this.logMessage("WARNING!!! imProc progress=100% but no bitmap present.");
			}
		}
		this.processor = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (this.prefs.getBoolean("advanced", false)) {
			this.addPreferencesFromResource(R.xml.settings);
			this.advancedMode = true;
		} else {
			this.addPreferencesFromResource(R.xml.settingss);
			this.advancedMode = false;
		}
		
		/* If they want us to show them a live preview. */
		if (this.prefs.getBoolean("preview", true)) {
			if (Painteresque.lastImage != null) {
				/* And if we have an image to use for preview. */
				
				/* Let the user tweak the preview icon size. */
				this.previewSize = this.prefs.getInt("previewIconSize", 150);
				DisplayMetrics metrics = this.getResources().getDisplayMetrics();
				// Converts dp to pixels, rounded. 150 dp at density 2.0 gives 300 px. The cap on
				// an 800x480 screen is 600 px.
				this.previewPixelSize = (int)(this.previewSize * metrics.density + 0.5f);
				/* No more than three quarters of the longer screen side. */
				int maxPxSz = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
				maxPxSz = 3 * maxPxSz / 4;
				if (this.previewPixelSize > maxPxSz) {
					this.previewPixelSize = maxPxSz;
				}
				
				System.gc();
				this.setContentView(R.layout.prefs);
				this.previewImage = this.findViewById(R.id.preview_image);
				// At 150 the layout's own size is kept.
				if (this.previewSize != 150) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.previewImage.getLayoutParams();
					lp.height = lp.width = this.previewPixelSize;
					this.previewImage.setLayoutParams(lp);
				}
				this.previewImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping the preview closes settings and tells the main screen where it
						// came from.
						Painteresque.fromSettings = true;
						Settings.this.finish();
					}
				});
				
				this.refreshPreview();
			}
		}
		
		/* Always listen for import */
		this.importPref = (ListPreference) this.findPreference("import");
		this.importPref.setOnPreferenceChangeListener(this);
		/* And listen for other stuff if we're the advanced settings. */
		if (this.advancedMode) {
			this.exportPref = this.findPreference("export");
			this.exportPref.setOnPreferenceChangeListener(this);
			
			this.deletePref = (ListPreference) this.findPreference("delete");
			this.deletePref.setOnPreferenceChangeListener(this);
			
			this.precisionPref = (BetterListPreference) this.findPreference("precision");
			this.precisionPref.setOnPreferenceChangeListener(this);
			// Precision values must parse as integers. Snapping applies from startup.
			SeekBarPreference.snapFactor = Integer.parseInt(this.precisionPref.getValue());
			
			// Every schema key must be on the advanced screen, or findPreference returns null
			// here.
			for (String name : Settings2.prefKeys) {
				this.findPreference(name).setOnPreferenceChangeListener(this);
			}
		}
		
		/* Disabled before API level 11. */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// This preference must exist in both layouts.
			Preference netIms = this.findPreference("allowNetworkedIms");
			netIms.setEnabled(false);
		}
		
		/* This checkbox enables a sorting-based-on-usage in our dropdowns. */
		if (this.prefs.getBoolean("autosort", false)) {
			this.autoSorter = new UsageTracker(this, "trackprefs", 0, 50);
		} else {
			this.autoSorter = null;
		}
		/* Fill the preset lists. */
		this.updatePresetList();
		/* Restore the saved preset name. */
		this.setCurrentPreset(this.prefs.getString("currentPreset", "Painteresque 2"), null);
		/* Opens the website in a browser. */
		Preference wwwLink = this.findPreference("website");
		wwwLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				Settings.this.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse(
						"http://app-homepage.example/android/")));
				return true;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the usage counts so sorting carries over to the next visit.
		if (this.processor != null) {
			this.processor.cancel();
			this.processor = null;
		}
		if (this.autoSorter != null) {
			String err = this.autoSorter.save();
			if (err != null) {
				this.logMessage("  ERR: " + err);
			}
			this.autoSorter = null;
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference prefRaw,
									  Object objVal) {
		String msgFail = null;
		if (this.advancedMode && prefRaw == this.exportPref) {
			/* Let them use a tidied version of their input filename. */
			String saveAsPreset = ((String)objVal).trim().replaceAll(File.separator, " ")
												 .replaceAll(File.pathSeparator, " ")
												 .replaceAll("[\t\f\r\n]+", " ")
												 .replaceAll("  ", " ");
			if (saveAsPreset.equals("")) {
				msgFail = "Invalid name.  Not saved.";
			} else {
				msgFail = this.savePreset(Settings2.prefKeys, saveAsPreset);
				this.updatePresetList();
				this.setCurrentPreset(saveAsPreset, prefRaw);
			}
		} else if (prefRaw == this.importPref) {
			/* We've got a choice in values, from the preference screen. */
			String filename = (String)objVal;
			// A saved file shadows a built-in preset of the same name. Otherwise filterResources
			// is indexed in parallel with filterNames.
			if (ArrayFileUtils.containsString(this.presetNames, filename)) {
				msgFail = this.loadPreset(filename);
			} else {
				msgFail = this.loadPresetFromResource(Settings2.filterResources[
						ArrayFileUtils.indexOfString(Settings2.filterNames, filename)], filename);
			}
			this.setCurrentPreset(filename, prefRaw);
			this.refreshPreview();
			if (this.autoSorter != null) {
				this.autoSorter.recordUse(filename);
			}
		} else if (this.advancedMode && prefRaw == this.deletePref) {
			msgFail = this.deletePreset((String)objVal);
			this.updatePresetList();
		} else if (this.advancedMode && prefRaw == this.precisionPref) {
			// Returning true lets the new precision be stored.
			SeekBarPreference.snapFactor = Integer.parseInt((String)objVal);
			return true;
		} else {
			// Any other change makes the preset "Custom". previewPending merges a burst of changes
			// into one posted refresh.
			msgFail = null;
			this.setCurrentPreset("Custom", prefRaw);
			if (this.previewImage != null) {
				if (!this.previewPending) {
					/* Unless a refresh is already pending, post a new one. */
					this.previewPending = true;
					if (this.handler == null) {
						this.handler = new Handler();
					}
					this.handler.post(new Runnable() {
						public void run() {
							Settings.this.refreshPreview();
						}
					});
				}
			}
			return true;
		}
		if (msgFail != null) {
			Toast toast = Toast.makeText(this, msgFail,
													Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// False stops the import, export and delete values from being stored. The current preset
		// is persisted separately.
		return false;
	}
	
	/* Formats a byte count in megabytes. */
	private String formatMegabytes(long bytes) {
		// 1048576 is 2^20, so 5242880 bytes gives "5.00 MB".
		return String.format("%.2f MB", bytes / 1048576f);
	}
	private void logMessage(String customMessage) {
		this.logWithException(customMessage, null);
	}
	private void logWithException(String customMessage, Throwable exc) {
		StringBuilder msg = new StringBuilder();
		// Prefix: native heap in use; Java heap total/max.
		msg.append("[").append(this.formatMegabytes(Debug.getNativeHeapAllocatedSize())).append("; ").append(this.formatMegabytes(Runtime.getRuntime().totalMemory())).append("/").append(this.formatMegabytes(Runtime.getRuntime().maxMemory())).append("]").append(" ");
		msg.append(customMessage);
		// For example "Pntrsq.S(2)".
		String tag = String.format("Pntrsq.S(%d)", this.logId);
		Log.d(tag, msg.toString(), exc);
	}
	
}
