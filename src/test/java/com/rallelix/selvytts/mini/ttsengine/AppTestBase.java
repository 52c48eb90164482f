package com.rallelix.selvytts.mini.ttsengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: one storage folder for every test (Constant fixes its paths when first loaded),
 * emptied before each test, and the app installed now, as an install sets its time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    public static final long DAY = 24L * 60 * 60 * 1000;

    protected Application app;

    @Before
    public void setUpHost() {
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        app = RuntimeEnvironment.getApplication();
        installedDaysAgo(0);
    }

    protected void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
    }

    /** Writes a voice config under the voice folder, e.g. ("en_us", "config.sarah", "EN-US", "Sarah"). */
    protected static File writeVoiceConfig(String localeDir, String fileName, String language, String name) {
        StringBuilder sb = new StringBuilder();
        if (language != null) sb.append("LANGUAGE\t").append(language).append('\n');
        if (name != null) sb.append("NAME\t").append(name).append('\n');
        return writeFile(new File(Constant.VOICE_INSTALLATION_PATH + "/" + localeDir, fileName), sb.toString());
    }

    protected static File writeFile(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the manifest declares for an intent, as Android resolves it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> resolveActivity(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) throw new AssertionError("nothing handles " + intent);
        Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(type, intent);
    }

    /** The text of the last toast, shown with the app's toast layout. */
    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Runs the main thread's tasks until the condition holds, while background work goes on. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
