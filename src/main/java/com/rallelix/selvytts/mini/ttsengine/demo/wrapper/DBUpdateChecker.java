/*
 * Removes voice database folders under the voice installation root, driven by a fixed table of
 * per-locale speaker entries. checkUpdateDB walks the table and passes each entry whose locale
 * folder exists to updateDBInfo, which picks a removal rule from the entry's state. Each rule
 * finds the locale's config folder and the first db component naming the speaker. It then compares
 * two dot-separated number fields of that name with the entry, and on a hit deletes the speaker's
 * config file and then the component tree.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rallelix.selvytts.mini.ttsengine.Constant;

import java.io.File;

public class DBUpdateChecker {

	private static final String TAG = "DBUpdateChecker";

	/**
	 * Built once at class load; every locale path below is this path string plus "/" and a locale
	 * code.
	 */
	private static final File VOICE_ROOT = new File(
			Constant.VOICE_INSTALLATION_PATH);

	/**
	 * The table is visited in this order, and all three entries use CHANGE, so only the older-than
	 * rule runs.
	 */
	private static final DBUpdateInfo[] voiceUpdateList = {
			new DBUpdateInfo("en_gb", "claire", 0, "150727", "150706",
					UPDATE_STATE.CHANGE),
			new DBUpdateInfo("pt_br", "monica", 0, "150710", "150715",
					UPDATE_STATE.CHANGE),
			new DBUpdateInfo("fr_ca", "estelle", 0, "150630", "150710",
					UPDATE_STATE.CHANGE), };

	/**
	 * Record of one table entry with no setters: the locale folder name, the speaker text to find
	 * in a db component name, the speaker index matched against config file names, and the two
	 * numeric strings compared with the installed name.
	 */
	private static class DBUpdateInfo {

		private String locale;
		private String speaker;
		private int speakerIdx;
		private String sentDate;
		private String wordDate;
		private UPDATE_STATE state;

		public DBUpdateInfo(String locale, String speaker, int speakerIdx,
							String sentenceUpdate, String wordDate, UPDATE_STATE state) {
			this.locale = locale;
			this.speaker = speaker;
			this.speakerIdx = speakerIdx;
			this.sentDate = sentenceUpdate;
			this.wordDate = wordDate;
			this.state = state;
		}

		public String getLocale() {
			return locale;
		}

		public String getSpeaker() {
			return speaker;
		}

		public int getSpeakerIdx() {
			return speakerIdx;
		}

		public String getSentDate() {
			return sentDate;
		}

		public String getWordDate() {
			return wordDate;
		}

		public UPDATE_STATE getState() {
			return state;
		}

		@Override
		public boolean equals(Object o) {
			boolean equals = false;
			if (o != null && getClass() == o.getClass()) {
				DBUpdateInfo compareObj = (DBUpdateInfo) o;
				if (this.locale.equals(compareObj.getLocale())
						&& this.speaker.equals(compareObj.getSpeaker())
						&& this.speakerIdx == compareObj.speakerIdx
						&& this.sentDate.equals(compareObj.getSentDate())
						&& this.wordDate.equals(compareObj.getWordDate())) {
					equals = true;
				}
			}
			return equals;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

	}

	private enum UPDATE_STATE {
		UPDATE, CHANGE, DELETE;

	}

	/**
	 * The package lookup only logs the version code in debug builds; a missing package is printed
	 * and the check carries on.
	 */
	public static void checkUpdateDB(Context context) {
		try {
			String pkgName = context.getPackageName();
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					pkgName, 0);
			if (Constant.DEBUG)
				Log.i(TAG, "Current version= " + pkgInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// With no voice root there is nothing to remove, so the table is never read.
		if (!VOICE_ROOT.exists()) {
			Log.i(TAG, "Update voice DB isn't necessary.");
			return;
		}
		for (DBUpdateInfo info : voiceUpdateList) {
			String srcLocale = info.getLocale();
			String srcLocalePath = String.format("%s/%s", VOICE_ROOT,
					srcLocale);
			File srcLocaleDir = new File(srcLocalePath);
			if (srcLocaleDir.exists()) {
				updateDBInfo(info);
			}
		}
	}

	private static void updateDBInfo(DBUpdateInfo info) {
		UPDATE_STATE updateState = info.getState();
		// UPDATE falls to default and changes nothing on disk.
		switch (updateState) {
			case CHANGE:
				deletePrevDBInfo(info);
				break;
			case DELETE:
				deleteDBInfo(info);
				break;
			default:
				break;
		}
	}

	private static void deletePrevDBInfo(DBUpdateInfo info) {
		String srcLocale = info.getLocale();
		String srcLocalePath = String.format("%s/%s", VOICE_ROOT, srcLocale);
		File srcLocaleDir = new File(srcLocalePath);

		// If several names start with "config", the last one returned by listFiles wins; it stays
		// null when none exist, which deleteConfigFile tolerates.
		File targetConfigDir = null;
		for (File component : srcLocaleDir.listFiles()) {
			if (component.getName().startsWith("config")) {
				targetConfigDir = component;
			}
		}
		for (File component : srcLocaleDir.listFiles()) {
			String componentName = component.getName();
			String srcSpeaker = info.getSpeaker();
			// Only the first db component containing the speaker text is examined, because the
			// method returns after it whatever the outcome.
			if (componentName.startsWith("db")
					&& componentName.contains(srcSpeaker)) {
				// the third and fourth dot-separated parts hold the sentence and word dates
				String[] versionParams = componentName.split("\\.");
				if (Constant.DEBUG)
					Log.e(TAG, "UpdateDB, componentName= " + componentName);
				if (Constant.DEBUG)
					Log.e(TAG, "UpdateDB, versionParams size= "
							+ versionParams.length);
				// The name must split into at least four dot parts with integers at index 2 and 3,
				// otherwise indexing or parseInt throws.
				String prevSentDateStr = versionParams[2];
				int prevSentDate = Integer.parseInt(prevSentDateStr);
				int updateSentDate = Integer.parseInt(info.getSentDate());
				String prevWordDateStr = versionParams[3];
				int prevWordDate = Integer.parseInt(prevWordDateStr);
				int updateWordDate = Integer.parseInt(info.getWordDate());
				// Either field being smaller triggers removal: installed parts 150700 and 150706
				// against claire's 150727 and 150706 are deleted because the first is lower, while
				// 150727 and 150710 are kept.
				if (prevSentDate < updateSentDate
						|| prevWordDate < updateWordDate) {
					deleteConfigFile(targetConfigDir, info.getSpeakerIdx());
					deleteFileComponent(component);
				}
				return;
			}
		}
	}

	private static void deleteDBInfo(DBUpdateInfo info) {
		String srcLocale = info.getLocale();
		String srcLocalePath = String.format("%s/%s", VOICE_ROOT, srcLocale);
		File srcLocaleDir = new File(srcLocalePath);

		File targetConfigDir = null;
		for (File component : srcLocaleDir.listFiles()) {
			if (component.getName().startsWith("config")) {
				targetConfigDir = component;
			}
		}
		for (File component : srcLocaleDir.listFiles()) {
			String componentName = component.getName();
			String srcSpeaker = info.getSpeaker();
			if (componentName.startsWith("db")
					&& componentName.contains(srcSpeaker)) {
				String[] versionParams = componentName.split("\\.");
				String prevSentDateStr = versionParams[2];
				int prevSentDate = Integer.parseInt(prevSentDateStr);
				int updateSentDate = Integer.parseInt(info.getSentDate());
				String prevWordDateStr = versionParams[3];
				int prevWordDate = Integer.parseInt(prevWordDateStr);
				int updateWordDate = Integer.parseInt(info.getWordDate());
				// Unlike the CHANGE rule, removal needs both fields to equal the entry exactly; an
				// installed value of 150715 against an entry holding 150710 is kept.
				if (prevSentDate == updateSentDate
						&& prevWordDate == updateWordDate) {
					deleteConfigFile(targetConfigDir, info.getSpeakerIdx());
					deleteFileComponent(component);
				}
				return;
			}
		}
	}

	/**
	 * Deletes at most one file: the first child of the config folder whose name ends with the
	 * speaker index in decimal, so index 0 matches any name ending in "0".
	 */
	private static void deleteConfigFile(File target, int spkIdx) {
		if (target != null) {
			File[] configFiles = target.listFiles();
			for (File configFile : configFiles) {
				if (configFile.getName().endsWith(spkIdx + "")) {
					if (configFile.delete()) {
						if (Constant.DEBUG)
							Log.i(TAG, "Deleting dir for update is success: "
									+ configFile.getName());
					}
					break;
				}
			}
		}
	}

	/**
	 * Removes bottom-up, children first, because File.delete fails on a non-empty directory;
	 * failures pass silently and success is only logged in debug builds.
	 */
	private static void deleteFileComponent(File target) {
		if (target.isDirectory()) {
			File[] children = target.listFiles();
			int childrenSize = children.length;
			if (childrenSize > 0) {
				for (File child : children) {
					deleteFileComponent(child);
				}
			}
			if (target.delete()) {
				if (Constant.DEBUG)
					Log.i(TAG, "Deleting dir for update is success: "
							+ target.getName());
			}
		} else {
			if (target.delete()) {
				if (Constant.DEBUG)
					Log.i(TAG, "Deleting file for update is success: "
							+ target.getName());
			}
		}
	}

}
