/*
 * Drives the demo's MainActivity with Robolectric, covering start-up dialogs, trial expiry, the
 * first-use guide, clean-up of old voice folders, and the first-install unpacking of the default
 * voice from an expansion file. It also covers playing and stopping through the shadowed
 * TextToSpeech, speed and pitch, the text byte limit, saving and loading text, About, the homepage
 * and analytics consent. The state lives in the default SharedPreferences and in storage under
 * SDCARD. Most steps post work to the main looper, so tests idle it, or wait for background jobs,
 * before asserting.
 */
package com.rallelix.selvytts.mini.ttsengine.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallelix.selvytts.mini.ttsengine.AppTestBase;
import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.AboutActivity;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.LoadTextPopupActivity;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.MainActivity;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.TTSEngineHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The main screen's jobs, with MainActivity started as the launcher starts it. */
public class MainActivityTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and destroy the activity and then start a new one.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() runs create, start, post-create, resume and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The launch after the first: permissions and consent answered, guide dismissed. */
    private MainActivity startAgain(boolean agreed) {
        // Committed before start, so onCreate already reads the first-install, first-use and
        // consent flags.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsFirstInstall", false)
                .putBoolean("isFirstUses", false).putBoolean("mIsAgree", agreed).commit();
        return start();
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Runs whatever the button's handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ShadowTextToSpeech tts() {
        // The last TextToSpeech made in the test, which is the one the activity uses.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static Bundle ttsParams() {
        // The parameter Bundle that TextToSpeech keeps in a private field and passes to the
        // engine. The speed and pitch show up here as rate and pitch.
        return ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    }

    // 10. Start

    @Test
    public void aFreshInstallShowsTheDefaultVoiceThePermissionAndTheConsentDialogs() {
        // A fresh install shows English (US) with Sarah and her description.
        MainActivity main = start();

        assertEquals(app.getString(R.string.lang_en_us), text(main, R.id.lang_name));
        assertEquals("Sarah", text(main, R.id.spk_name));
        assertEquals(app.getString(R.string.spk_desc_sarah), text(main, R.id.spk_info));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Exactly two dialogs are shown on a fresh install: the permission dialog first, then the
        // consent dialog.
        assertEquals(2, dialogs.size());
        assertEquals(app.getString(R.string.dialog_msg_permission), shadowOf((AlertDialog) dialogs.get(0)).getMessage());
        assertEquals(app.getString(R.string.dialog_msg_analyze_user_info), shadowOf((AlertDialog) dialogs.get(1)).getMessage());

        // Accepting consent stores mIsAgree, which the analytics tests rely on.
        click(dialogs.get(1), AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mIsAgree", false));
    }

    @Test
    public void afterTheTrialTheDialogsButtonFinishesTheApp() {
        // An install 31 days old is past the trial.
        installedDaysAgo(31);
        MainActivity main = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.dialog_msg_info_trial_expired), shadowOf(dialog).getMessage());
        // The app stays open until the dialog's button is pressed.
        assertFalse(main.isFinishing());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstUseGuideHidesForGoodWhenTapped() {
        MainActivity main = start();
        View guide = main.findViewById(R.id.alpha_blending_guide_container);
        assertEquals(View.VISIBLE, guide.getVisibility());

        // Tapping hides the guide. The activity is then destroyed, and a new one started with the
        // same preferences keeps the guide hidden.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        controller.pause().stop().destroy();

        assertEquals(View.GONE, start().findViewById(R.id.alpha_blending_guide_container).getVisibility());
    }

    @Test
    public void theOldVoiceFolderAndOutdatedVoiceDBsAreRemovedAtStart() throws Exception {
        // One file in the old voice folder and one DB whose folder name marks it outdated.
        File oldVoice = writeFile(new File(Constant.OLD_VOICE_INSTALLATION_PATH, "ko_kr/db.yujin/voice.dat"), "x");
        File outdated = writeFile(new File(Constant.VOICE_INSTALLATION_PATH, "fr_ca/db.estelle.150630.150701/v.dat"), "x");

        // startAgain skips the first-install path, so only the clean-up runs.
        startAgain(false);

        // The clean-up runs off the main thread, so the test waits for the old folder to be gone,
        // then checks both files.
        waitUntil("the old voice folder is gone", () -> !new File(Constant.OLD_VOICE_INSTALLATION_PATH).exists());
        assertFalse(oldVoice.exists());
        assertFalse(outdated.exists());
    }

    // 11. First install

    private static void writeExpansionFile(String pkg) throws Exception {
        // The expansion file lives in EXPANDED_PATH plus the package's own folder, named
        // main.<number>.<package>.obb.
        File obb = new File(Constant.EXPANDED_PATH + pkg, "main.2334060." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        // A zip with a config and a DB under voice/. The install puts both into the en_us folder,
        // as checked further on.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("voice/config.sarah"));
            zip.write("LANGUAGE\tEN-US\nNAME\tSarah\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("voice/db.sarah.dat"));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
        }
    }

    /**
     * An intent filter for the action, in the default category, used to register another TTS
     * service.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Clicks the permission dialog, which requests two permissions, with write storage second.
     * Granting them in the shadow app makes later permission checks pass. Robolectric doesn't
     * deliver the answer, so onRequestPermissionsResult is called directly with the recorded
     * request code.
     */
    private MainActivity answerPermissions(boolean grant) {
        MainActivity main = start();
        click(ShadowDialog.getShownDialogs().get(0), AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {result, result});
        return main;
    }

    @Test
    public void grantedPermissionsInstallTheDefaultVoiceThenAskToMakeTheEngineTheDefault() throws Exception {
        // Another engine is registered as a TTS service and named in tts_default_synth, so this
        // app isn't the system default.
        writeExpansionFile(app.getPackageName());
        // Another installed engine is the system's default.
        ComponentName other = new ComponentName("com.example.othertts", "com.example.othertts.Engine");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other,
                filter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", other.getPackageName());

        MainActivity main = answerPermissions(true);
        // The install runs in the background, and its ending toast is the signal to go on.
        waitUntil("the voice is installed", () -> "Install Voice is finished.".equals(latestToast()));

        assertTrue(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/config.sarah").exists());
        assertTrue(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/db.sarah.dat").exists());
        // After the install, the voice lookup finds Sarah, eng-usa stores her, and mIsFirstInstall
        // is cleared so the install doesn't run again.
        assertTrue(TTSEngineHelper.getVoiceInfoByName("Sarah").isSpkExists());
        assertEquals("Sarah", PreferenceManager.getDefaultSharedPreferences(app).getString("eng-usa", ""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mIsFirstInstall", true));

        // Because another engine is the default, a guide dialog follows, and its positive button
        // opens the system TTS settings for a result.
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_msg_guide_system_setting), shadowOf(guide).getMessage());
        click(guide, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Constant.TTS_SETTING, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void whenThisEngineIsTheDefaultNoDialogFollowsTheInstall() throws Exception {
        writeExpansionFile(app.getPackageName());
        // This package is set as the default engine, so no guide dialog should follow.
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", app.getPackageName());

        answerPermissions(true);
        waitUntil("the voice is installed", () -> "Install Voice is finished.".equals(latestToast()));

        // Exactly three dialogs: permission, consent and install progress.
        assertEquals(3, ShadowDialog.getShownDialogs().size()); // permission, consent, install progress
    }

    @Test
    public void permissionsGrantedBeforehandGoStraightToTheInstall() throws Exception {
        writeExpansionFile(app.getPackageName());
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", app.getPackageName());
        // Both storage permissions are granted up front, so the permission dialog's button goes
        // straight to the install.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();

        click(ShadowDialog.getShownDialogs().get(0), AlertDialog.BUTTON_POSITIVE);
        waitUntil("the voice is installed", () -> "Install Voice is finished.".equals(latestToast()));

        // No permission request was recorded at all.
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
        assertTrue(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/db.sarah.dat").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mIsFirstInstall", true));
    }

    @Test
    public void deniedPermissionsCloseTheApp() {
        // Denying closes the app and leaves mIsFirstInstall true, so the install is still pending
        // for the next launch.
        MainActivity main = answerPermissions(false);

        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mIsFirstInstall", false));
    }

    // 12. Play

    @Test
    public void playSendsTheTextWithTheVoiceSpeedAndPitchAndLocksTheControlsWhileSpeaking() {
        MainActivity main = startAgain(false);
        EditText editor = (EditText) main.findViewById(R.id.input_text);
        ImageButton play = (ImageButton) main.findViewById(R.id.play_btn);
        // Progress 75 on the speed bar maps to rate 150. Progress 100 on the pitch bar maps to
        // pitch 120.
        editor.setText("Hello world");
        ((SeekBar) main.findViewById(R.id.speed_bar)).setProgress(75);
        ((SeekBar) main.findViewById(R.id.pitch_bar)).setProgress(100);
        // Runs the posted work, so the bar changes are applied before Play.
        shadowOf(Looper.getMainLooper()).idle();

        play.performClick();

        assertEquals("Hello world", tts().getLastSpokenText());
        // The voice is named locale-speaker, and the speaker's name is also the locale's variant.
        assertEquals("en-US-Sarah", tts().getCurrentVoice().getName());
        assertEquals("Sarah", tts().getCurrentVoice().getLocale().getVariant());
        assertEquals(150, ttsParams().getInt("rate"));
        assertEquals(120, ttsParams().getInt("pitch"));
        // The engine starts, then is done: the controls lock, Stop stays usable, then all unlock.
        boolean locked = false;
        // Runs one task at a time, so the locked state between onStart and onDone can be seen. A
        // single idle() would run straight past it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            locked |= !play.isEnabled() && !editor.isEnabled() && main.findViewById(R.id.stop_btn).isEnabled();
        }
        // The controls must have been locked at some point, and all of them enabled again once the
        // queue is empty.
        assertTrue(locked);
        assertTrue(play.isEnabled());
        assertTrue(editor.isEnabled());
    }

    @Test
    public void anEngineErrorUnlocksTheControls() {
        MainActivity main = startAgain(false);
        ((EditText) main.findViewById(R.id.input_text)).setText("Hello world");
        main.findViewById(R.id.play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener the activity registered. Calling it directly stands in for the engine's
        // progress reports.
        UtteranceProgressListener engine = tts().getUtteranceProgressListener();

        // The id must equal the one the activity speaks with.
        engine.onStart("SelvyTTS_Mini_Utterance");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.play_btn).isEnabled());
        engine.onError("SelvyTTS_Mini_Utterance");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.findViewById(R.id.play_btn).isEnabled());
        assertTrue(main.findViewById(R.id.input_text).isEnabled());
    }

    @Test
    public void stopStopsTheSpeech() {
        MainActivity main = startAgain(false);
        ((EditText) main.findViewById(R.id.input_text)).setText("Hello world");
        main.findViewById(R.id.play_btn).performClick();
        // This is still true because the speaking shadow's reset is queued on the main looper and
        // hasn't run.
        assertTrue(TTSEngineHelper.isTTSSpeaking());

        main.findViewById(R.id.stop_btn).performClick();

        assertTrue(tts().isStopped());
        assertFalse(TTSEngineHelper.isTTSSpeaking());
    }

    @Test
    public void playSpeaksFromTheCursorOrTheSelection() {
        MainActivity main = startAgain(false);
        EditText editor = (EditText) main.findViewById(R.id.input_text);
        View play = main.findViewById(R.id.play_btn);
        // Fourteen characters: "Hello" and "world" joined by a space, followed by two spaces and a
        // newline.
        editor.setText("Hello world  \n");

        // With a bare cursor at 6, the text from the cursor to the end is spoken with its trailing
        // whitespace trimmed, giving "world".
        editor.setSelection(6);
        play.performClick();
        assertEquals("world", tts().getLastSpokenText());
        // Lets the previous utterance finish, so the controls are unlocked before the next Play.
        shadowOf(Looper.getMainLooper()).idle();

        editor.setSelection(0);
        play.performClick();
        assertEquals("Hello world", tts().getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();

        // A backward selection, from 11 to 0, is spoken as the range 0 to 11.
        editor.setSelection(11, 0);
        play.performClick();
        assertEquals("Hello world", tts().getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();

        // A selection is spoken as it is: the trailing spaces and newline stay, unlike the cursor
        // case.
        editor.setSelection(6, 14);
        play.performClick();
        assertEquals("world  \n", tts().getLastSpokenText());
    }

    @Test
    public void emptyTextIsNeitherSpokenNorSaved() {
        MainActivity main = startAgain(false);

        // With an empty editor, both buttons do nothing: nothing is spoken and the save folder
        // isn't even created.
        main.findViewById(R.id.play_btn).performClick();
        main.findViewById(R.id.save_btn).performClick();

        assertTrue(tts().getSpokenTextList().isEmpty());
        assertFalse(new File(Constant.FILE_SAVE_PATH).exists());
    }

    // 13. Sample, Clear, byte limit

    @Test
    public void sampleAndClearFillAndEmptyTheEditor() {
        MainActivity main = startAgain(false);
        EditText editor = (EditText) main.findViewById(R.id.input_text);

        main.findViewById(R.id.sample_btn).performClick();
        // Sample fills in the current speaker's introduction text.
        assertEquals(app.getString(R.string.intro_main_sarah), editor.getText().toString());
        main.findViewById(R.id.clear_btn).performClick();
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void anEditReachingTheByteLimitIsRefusedWithTheDialog() {
        MainActivity main = startAgain(false);
        EditText editor = (EditText) main.findViewById(R.id.input_text);
        StringBuilder text = new StringBuilder();
        // 3998 one-byte characters are accepted. The append that would make 3999 is refused, the
        // text stays as it was, and the limit dialog appears.
        for (int i = 0; i < 3998; i++) text.append('a');
        editor.setText(text);

        editor.append("b");

        assertEquals(text.toString(), editor.getText().toString());
        assertEquals(app.getString(R.string.dialog_msg_caution_text_limit),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    // 14. Speed and pitch

    @Test
    public void theBarsMapToSpeedAndPitchAndResetReturnsBothToOne() {
        MainActivity main = startAgain(false);
        SeekBar speed = (SeekBar) main.findViewById(R.id.speed_bar);
        SeekBar pitch = (SeekBar) main.findViewById(R.id.pitch_bar);
        ((EditText) main.findViewById(R.id.input_text)).setText("Hi");

        // Progress 0 gives rate 50 and pitch 80. Speed 50 gives 100 and speed 100 gives 200, so
        // each half of the bar doubles the rate. Pitch runs straight from 80 to 120, with 50
        // giving 100.
        speed.setProgress(0);
        pitch.setProgress(0);
        main.findViewById(R.id.play_btn).performClick();
        assertEquals(50, ttsParams().getInt("rate"));
        assertEquals(80, ttsParams().getInt("pitch"));
        shadowOf(Looper.getMainLooper()).idle();

        speed.setProgress(100);
        main.findViewById(R.id.play_btn).performClick();
        assertEquals(200, ttsParams().getInt("rate"));
        shadowOf(Looper.getMainLooper()).idle();

        // Reset puts both bars at the middle, 50, which gives rate and pitch 100.
        main.findViewById(R.id.reset_btn).performClick();
        assertEquals(50, speed.getProgress());
        assertEquals(50, pitch.getProgress());
        main.findViewById(R.id.play_btn).performClick();
        assertEquals(100, ttsParams().getInt("rate"));
        assertEquals(100, ttsParams().getInt("pitch"));
    }

    // 15. Save

    @Test
    public void saveWritesTheTextAsUtf8UnderTheSaveFolder() throws Exception {
        // Korean with ASCII checks that multi-byte characters go into the file as UTF-8.
        MainActivity main = startAgain(false);
        ((EditText) main.findViewById(R.id.input_text)).setText("안녕하세요 Hello");

        main.findViewById(R.id.save_btn).performClick();

        File[] saved = new File(Constant.FILE_SAVE_PATH).listFiles();
        assertEquals(1, saved.length);
        // The file name ends with the language code and the speaker. Its beginning isn't checked.
        assertTrue(saved[0].getName().endsWith("-enu-Sarah.txt"));
        assertEquals("안녕하세요 Hello", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        // The toast gives the path relative to external storage.
        assertEquals("Saved in SelvyTTS/" + saved[0].getName(), latestToast());
    }

    // 16. Load

    private Intent loadRequest;

    /**
     * Load starts the popup for a result. Robolectric only records that start, so the popup is
     * built here from a copy of the intent. loadRequest is kept for handing back the result.
     */
    private LoadTextPopupActivity openLoadPopup(MainActivity main) {
        main.findViewById(R.id.load_btn).performClick();
        loadRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoadTextPopupActivity.class, new Intent(loadRequest)).create().get();
    }

    @Test
    public void loadListsTheTextFilesAndPutsThePickedOneIntoTheEditor() throws Exception {
        // Only non-empty .txt files at the storage root and in the save folder are listed. The
        // empty file, the .md file and the subfolder's file are left out. The saved file has 100
        // lines of 61 characters, that is 6100, more than the editor takes.
        writeFile(new File(SDCARD, "root.txt"), "Text at the root\n");
        writeFile(new File(SDCARD, "empty.txt"), "");
        writeFile(new File(SDCARD, "notes.md"), "not text");
        writeFile(new File(SDCARD, "other/deep.txt"), "elsewhere");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 100; i++) longText.append("012345678901234567890123456789012345678901234567890123456789").append('\n');
        writeFile(new File(Constant.FILE_SAVE_PATH, "saved.txt"), longText.toString());
        MainActivity main = startAgain(false);

        LoadTextPopupActivity popup = openLoadPopup(main);
        ListView list = (ListView) popup.findViewById(R.id.loadFile_list);
        // The list's adapter is set only after the background scan ends.
        waitUntil("the list is ready", () -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        int saved = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.file_name).equals("saved.txt")) saved = i;
            else assertEquals("root.txt", text(row, R.id.file_name));
        }
        // Picking the over-long file finishes the popup and shows the text-limit message as a
        // toast.
        list.performItemClick(null, saved, saved);
        assertTrue(popup.isFinishing());
        assertEquals(app.getString(R.string.dialog_msg_caution_text_limit), latestToast());

        shadowOf(main).receiveResult(loadRequest, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        String loaded = ((EditText) main.findViewById(R.id.input_text)).getText().toString();
        // Only whole lines fit: 65 lines of 61 characters make 3965. A 66th line would bring the
        // total to 4026, past 4000.
        assertEquals(65 * 61, loaded.length()); // no line past 4000 characters
        assertTrue(longText.toString().startsWith(loaded));
    }

    @Test
    public void theSearchingDialogShowsDuringTheScanAndBackCancels() throws Exception {
        MainActivity main = startAgain(false);

        LoadTextPopupActivity popup = openLoadPopup(main);
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // Back on the searching dialog cancels the scan and finishes the popup.
        searching.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(popup.isFinishing());
        shadowOf(main).receiveResult(loadRequest, Activity.RESULT_CANCELED, null);

        // A second open after the cancel still finishes its scan, dismisses its dialog and stays
        // open.
        LoadTextPopupActivity again = openLoadPopup(main);
        Dialog next = ShadowDialog.getLatestDialog();
        ListView list = (ListView) again.findViewById(R.id.loadFile_list);
        waitUntil("the list is ready", () -> list.getAdapter() != null);
        assertFalse(next.isShowing());
        assertFalse(again.isFinishing());
    }

    // 18. About

    @Test
    public void aboutShowsTheVersionSendsFeedbackAndOpensTheHomepage() {
        MainActivity main = startAgain(false);
        // The logo opens About for a result.
        main.findViewById(R.id.logo).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();

        assertEquals("Version 2.3.3", text(about, R.id.text_info_version));

        // The feedback button sends an email intent whose body includes the OS release, the device
        // model and the app version.
        about.findViewById(R.id.send_btn_container).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {app.getString(R.string.msg_send_email_to)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.msg_send_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("OS: Android " + Build.VERSION.RELEASE));
        assertTrue(body, body.contains("Device: " + Build.MODEL));
        assertTrue(body, body.contains("App version: 2.3.3"));

        // The homepage button opens the About screen's homepage link in a view intent.
        about.findViewById(R.id.homepage_btn).performClick();
        Intent homepage = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, homepage.getAction());
        assertEquals("http://homepage.example/en/m", homepage.getDataString());

        about.findViewById(R.id.back_btn_container).performClick();
        assertTrue(about.isFinishing());
    }

    // 19. Homepage

    @Test
    public void theHomepageButtonOpensTheHomepage() {
        MainActivity main = startAgain(false);

        // The main screen's homepage button opens a different address from the one on About.
        main.findViewById(R.id.homepage_btn).performClick();

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://speech.example/en/m", open.getDataString());
    }

    // 20. Analytics

    /** The hits the app's tracker was handed, as Google Analytics logs them. */
    private static boolean trackerGot(String... parts) {
        // With verbose logging, the Google Analytics library logs each hit it is asked to deliver,
        // with the hit's parameters in the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (!item.msg.startsWith("Hit delivery requested")) continue;
            boolean all = true;
            // All the given parts must appear in the same log line.
            for (String part : parts) all &= item.msg.contains(part);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void withConsentTheTrackerGetsTheScreenShownAndTheEvents() throws Exception {
        // Without this, Robolectric wouldn't keep the library's verbose lines.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        MainActivity main = startAgain(true);
        main.findViewById(R.id.sample_btn).performClick();

        // cd is the screen name and t the hit type. ec, ea and el are the event's category, action
        // and label, and the label joins the language code and the speaker.
        waitUntil("the tracker gets the screen view and the event", () ->
                trackerGot("cd=MainActivity", "t=screenview")
                        && trackerGot("ea=Sample", "ec=Edit text", "el=enu / Sarah", "t=event"));
    }

    @Test
    public void withoutConsentTheTrackerGetsNothing() throws Exception {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        MainActivity main = startAgain(false);
        main.findViewById(R.id.sample_btn).performClick();
        // An absence can't be waited for, so the test gives background delivery a fixed half
        // second and then runs the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Every hit carries a t= type, so finding none means nothing was delivered.
        assertFalse(trackerGot("t="));
    }
}
