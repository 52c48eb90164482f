/*
 * Robolectric tests that drive the voice popup from MainActivity: choosing a speaker, previewing
 * its intro, confirming or going back, and downloading and installing a missing voice. Setup
 * writes configs for two installed voices and clears two preference flags. It also fakes storage
 * stats and media timing, and sends HTTPS through a local VoiceServer by proxy properties and that
 * server's socket factory. Each test opens the popup through openPopup, then finds, renders or
 * taps rows by speaker name. Download tests put zip archives in the served directory first and
 * poll with waitUntil for a toast or dialog, and teardown resets the proxy and socket factory.
 */
package com.rallelix.selvytts.mini.ttsengine.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelix.selvytts.mini.ttsengine.AppTestBase;
import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.MainActivity;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.SetVoicePopupActivity;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.TTSEngineHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import voiceserver.VoiceServer;

/** Choose, preview, download and install a voice, from the main screen. */
public class SetVoicePopupTest extends AppTestBase {
    /**
     * Directory the VoiceServer serves archives from; serveVoice and the broken-archive test write
     * here, and setup empties it before each test so no archive from an earlier test remains.
     */
    private final File served = new File("target/voice-server").getAbsoluteFile();
    private VoiceServer server;
    private MainActivity main;
    /**
     * Intent MainActivity started for a result, kept so receiveResult can match it when the
     * popup's result is handed back.
     */
    private Intent voiceRequest;

    @Before
    public void startAfterTheFirstInstall() throws Exception {
        // Sarah and Claire get configs, so the popup lists them as installed, with no download
        // icon.
        writeVoiceConfig("en_us", "config.sarah", "EN-US", "Sarah");
        writeVoiceConfig("en_gb", "config.claire", "en-GB", "Claire");
        // commit() writes synchronously, so these values are stored before MainActivity is built
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsFirstInstall", false)
                .putBoolean("isFirstUses", false).commit();
        // Granted before MainActivity is built, so any storage permission check made at start
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's storage and media player, as a device reports and plays them.
        ShadowStatFs.registerStats(SDCARD, 1000000, 1000000, 1000000);
        // MediaInfo takes duration then preparation delay: a 1000 ms clip that prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The voice server's name points at the stand-in on this machine.
        deleteTree(served);
        served.mkdirs();
        // Port 0 is passed and the bound port is read back with getPort for the proxy settings.
        server = new VoiceServer(served, 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // HTTPS connections opened after this use the server's socket factory for their TLS
        // handshakes.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        // Built last, after preferences, permissions, storage and network routing are in place.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // Restoring the JVM-wide default keeps later tests from using the stopped server's socket
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Clicks the language row, takes the intent MainActivity started, and builds the popup from a
     * copy so the popup cannot change the stored request.
     */
    private SetVoicePopupActivity openPopup() {
        main.findViewById(R.id.lang_container).performClick();
        voiceRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SetVoicePopupActivity.class, new Intent(voiceRequest)).setup().get();
    }

    private static ListView list(Activity popup) {
        return (ListView) popup.findViewById(R.id.speaker_list);
    }

    /**
     * Linear search comparing the name with each adapter item; a missing name throws
     * AssertionError so the test fails naming the speaker rather than using -1.
     */
    private static int positionOf(ListView list, String speaker) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (speaker.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(speaker + " is not listed");
    }

    /**
     * A null convertView makes the adapter build a fresh row on every call, so the row shows
     * current state; the check after installing relies on this.
     */
    private static View row(ListView list, String speaker) {
        return list.getAdapter().getView(positionOf(list, speaker), null, list);
    }

    /**
     * Passes the position as both position and id, then idles the main looper so work posted by
     * the click runs before the caller asserts.
     */
    private static void tap(ListView list, String speaker) {
        int pos = positionOf(list, speaker);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the latest dialog to AlertDialog, so callers must be sure it is one.
     */
    private static String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Builds an archive such as, for "Richard": richard/, richard/config.richard with
     * tab-separated LANGUAGE and NAME lines, and richard/db.richard.dat of 4096 zero bytes.
     */
    private void serveVoice(String fileName, String language, String speaker) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, fileName)))) {
            String top = speaker.toLowerCase() + "/";
            zip.putNextEntry(new ZipEntry(top));
            zip.putNextEntry(new ZipEntry(top + "config." + speaker.toLowerCase()));
            zip.write(("LANGUAGE\t" + language + "\nNAME\t" + speaker + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(top + "db." + speaker.toLowerCase() + ".dat"));
            zip.write(new byte[4096]);
            zip.closeEntry();
        }
    }

    @Test
    public void theListShowsTheSpeakersWithFlagGenderLanguageAndInstalledState() {
        ListView list = list(openPopup());

        // Seventeen speakers are listed; Sarah has no install icon because her config was written,
        // while Minjun has the Korean flag, the male icon and a visible install icon.
        assertEquals(17, list.getAdapter().getCount());
        View sarah = row(list, "Sarah");
        assertEquals("Sarah", ((TextView) sarah.findViewById(R.id.voice_name)).getText().toString());
        assertEquals(app.getString(R.string.lang_en_us), ((TextView) sarah.findViewById(R.id.voice_locale)).getText().toString());
        assertEquals(R.drawable.enu, shadowOf(((ImageView) sarah.findViewById(R.id.ic_flag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.profile_icon_women,
                shadowOf(((ImageView) sarah.findViewById(R.id.ic_gender)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, sarah.findViewById(R.id.voice_install_icon_container).getVisibility());
        View minjun = row(list, "Minjun");
        assertEquals(R.drawable.kor, shadowOf(((ImageView) minjun.findViewById(R.id.ic_flag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.profile_icon_men,
                shadowOf(((ImageView) minjun.findViewById(R.id.ic_gender)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, minjun.findViewById(R.id.voice_install_icon_container).getVisibility());
    }

    /**
     * Richard is not installed, so tapping him starts no intro; Claire is, so hers plays. OK stops
     * it and finishes, and feeding the result to MainActivity shows Claire and British English
     * there.
     */
    @Test
    public void tappingAnInstalledSpeakerPlaysItsIntroAndOkSetsTheVoice() {
        SetVoicePopupActivity popup = openPopup();
        tap(list(popup), "Richard");
        assertFalse(TTSEngineHelper.isSimpleIntroPlaying());

        tap(list(popup), "Claire");
        assertTrue(TTSEngineHelper.isSimpleIntroPlaying());

        popup.findViewById(R.id.ok_btn).performClick();
        assertFalse(TTSEngineHelper.isSimpleIntroPlaying());
        assertTrue(popup.isFinishing());
        shadowOf(main).receiveResult(voiceRequest, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals(app.getString(R.string.lang_en_gb), ((TextView) main.findViewById(R.id.lang_name)).getText().toString());
        assertEquals("Claire", ((TextView) main.findViewById(R.id.spk_name)).getText().toString());
    }

    @Test
    public void introPlayersAreReleasedWhenReplacedOrWhenTheirClipEnds() {
        // A 500 ms preparation delay keeps Claire's player preparing when Sarah is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        SetVoicePopupActivity popup = openPopup();
        tap(list(popup), "Claire");
        // The current intro player is read from the private static field by reflection.
        MediaPlayer preparing = ReflectionHelpers.getStaticField(TTSEngineHelper.class, "mPlayer");

        tap(list(popup), "Sarah");
        MediaPlayer sarah = ReflectionHelpers.getStaticField(TTSEngineHelper.class, "mPlayer");
        // The replaced player has been released even though it never finished preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());

        // Two seconds exceed Sarah's 500 ms preparation plus 1000 ms clip, so her clip ends and
        // the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sarah).getState());
    }

    @Test
    public void backRestoresThePreviousVoice() {
        SetVoicePopupActivity popup = openPopup();
        tap(list(popup), "Claire");
        // Tapping changes the engine's language at once, before OK, which is why back must undo
        // it.
        assertEquals("en_gb", TTSEngineHelper.getTTSLanguage());

        // Back finishes the popup and puts the engine back on the voice active before it opened.
        popup.findViewById(R.id.back_btn).performClick();

        assertTrue(popup.isFinishing());
        assertEquals("enu", TTSEngineHelper.getTTSLanguage());
        assertEquals("Sarah", TTSEngineHelper.getCurSpeaker());
    }

    @Test
    public void okWithNothingSelectedAsksForAVoice() {
        SetVoicePopupActivity popup = openPopup();

        // With no row tapped, OK shows a toast and leaves the popup open.
        popup.findViewById(R.id.ok_btn).performClick();

        assertEquals(app.getString(R.string.popup_msg_select_voice), latestToast());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void theDownloadIconDownloadsAndInstallsAMissingVoice() throws Exception {
        serveVoice("db_en_us_richard_mini_20170421.zip", "EN-US", "Richard");
        SetVoicePopupActivity popup = openPopup();

        row(list(popup), "Richard").findViewById(R.id.voice_install_icon_container).performClick();
        // The confirm dialog names the speaker and a size string.
        assertEquals(app.getString(R.string.dialog_msg_request_download, "Richard", "9.12"), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the voice is installed", () -> "Install Voice is finished.".equals(latestToast()));

        // Files land under the language folder, not the archive's richard/ folder, the temporary
        // folder is removed, the icon hides and the eng-usa preference records Richard.
        assertTrue(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/config.richard").exists());
        assertTrue(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/db.richard.dat").exists());
        assertFalse(new File(Constant.VOICE_INSTALLATION_PATH, "tmp_en_us_richard").exists());
        assertEquals(View.GONE, row(list(popup), "Richard").findViewById(R.id.voice_install_icon_container).getVisibility());
        assertEquals("Richard", PreferenceManager.getDefaultSharedPreferences(app).getString("eng-usa", ""));
    }

    @Test
    public void aBrokenArchiveIsReportedAsFailedAndInstallsNothing() throws Exception {
        File archive = new File(served, "db_en_us_richard_mini_20170421.zip");
        byte[] voiceData = new byte[8192];
        // Seed 7 gives the same random bytes each run, and random data barely compresses, so the
        // entry stays large.
        new Random(7).nextBytes(voiceData);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("richard/"));
            zip.putNextEntry(new ZipEntry("richard/db.richard.dat"));
            zip.write(voiceData);
        }
        // Halving the file drops its end, including the central directory written when the stream
        // closed.
        try (RandomAccessFile cut = new RandomAccessFile(archive, "rw")) {
            cut.setLength(archive.length() / 2);
        }
        SetVoicePopupActivity popup = openPopup();

        row(list(popup), "Richard").findViewById(R.id.voice_install_icon_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the install fails", () -> "Install Voice is failed.".equals(latestToast()));

        // After the failure no voice data is installed and the eng-usa preference stays empty.
        assertFalse(new File(Constant.VOICE_INSTALLATION_PATH, "en_us/db.richard.dat").exists());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("eng-usa", ""));
    }

    @Test
    public void okOnAMissingVoiceWithoutNetworkShowsTheDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SetVoicePopupActivity popup = openPopup();
        tap(list(popup), "Minjun");

        // Minjun is not installed, so OK checks the network and shows the unstable-connection
        // dialog instead of finishing.
        popup.findViewById(R.id.ok_btn).performClick();

        assertEquals(app.getString(R.string.dialog_msg_connect_unstable), latestDialogMessage());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void withoutEnoughFreeSpaceNothingIsInstalled() throws Exception {
        serveVoice("db_ko_kr_minjun_mini_20170421.zip", "Korean", "Minjun");
        // Arguments are block count, free blocks and available blocks: 1 of 100 blocks left.
        ShadowStatFs.registerStats(SDCARD, 100, 1, 1);
        SetVoicePopupActivity popup = openPopup();
        tap(list(popup), "Minjun");

        popup.findViewById(R.id.ok_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String noSpace = app.getString(R.string.dialog_msg_not_enougn_space_err);
        // Checking the type first keeps latestDialogMessage from failing while a non-alert dialog
        // is the latest one.
        waitUntil("the no-space dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && noSpace.equals(latestDialogMessage()));
        // Gives background work a short time, then runs what it posted to the main looper, so the
        // checks below see the settled state.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(Constant.VOICE_INSTALLATION_PATH, "ko_kr/config.minjun").exists());
        assertFalse("Install Voice is finished.".equals(latestToast()));
    }
}
