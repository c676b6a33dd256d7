/*
 * Drives the whole app once under Robolectric and records what its first full screen shows.
 * Control passes from the splash activity to MainActivity through the Intent the splash starts.
 * That Intent is captured by polling and replayed, so MainActivity receives its extras. Text
 * output walks the visible view tree depth first, and the screenshot is drawn from the same decor
 * view after a settling wait.
 */
package com.jalnetro.jalnetro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.OrderingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start here, where Robolectric is its host: starts the stand-in ordering server,
 * launches the splash screen, follows it into MainActivity's home screen, prints the texts that
 * screen shows and saves its screenshot to target/home-screen.png. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        OrderingServer server = TestServer.start();
        System.out.println("Stand-in ordering server at " + server.baseUrl());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda store the Intent, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        TestServer.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
        if (next[0] == null) {
            throw new IllegalStateException("the splash screen did not open MainActivity");
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        View root = main.get().getWindow().getDecorView();
        // The condition is never true, so this always waits out the full 3000 limit, letting
        // pending loads finish before anything is read.
        TestServer.idleUntil(() -> false, 3000);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so a hidden container skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews, so they print too. An empty TextView prints
        // nothing and is not descended into.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
