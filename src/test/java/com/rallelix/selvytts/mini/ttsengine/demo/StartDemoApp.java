/*
 * Builds MainActivity through Robolectric's full lifecycle and renders its window decor view to a
 * PNG. It then does the same for the most recent dialog if it is still showing. For each rendered
 * view it prints the text of every visible TextView by walking the view tree depth-first.
 */
package com.rallelix.selvytts.mini.ttsengine.demo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelix.selvytts.mini.ttsengine.AppTestBase;
import com.rallelix.selvytts.mini.ttsengine.demo.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the demo app as the launcher does, as a fresh install, draws the main screen and the
 * dialog in front of it to target/start/*.png and prints the texts on screen. Not a test: run it
 * with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDemoApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs the activity from create through resume and makes it visible, so the window
        // is laid out and any dialog opened in those callbacks already exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File out = new File("target/start");
        out.mkdirs();

        View screen = main.getWindow().getDecorView();
        draw(screen, new File(out, "main.png"));
        System.out.println("Main screen:");
        printTexts(screen);

        // This holds only the latest dialog, or null if none was created; a dismissed one fails
        // isShowing and is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View front = dialog.getWindow().getDecorView();
            draw(front, new File(out, "dialog.png"));
            System.out.println("Dialog in front:");
            printTexts(front);
        }
        System.out.println("Pictures: " + out.getAbsolutePath());
    }

    private static void draw(View view, File file) throws Exception {
        // createBitmap rejects zero sizes, so a view never laid out (0x0) yields a blank 1x1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk here, so its whole subtree is skipped even if
        // its children are visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
