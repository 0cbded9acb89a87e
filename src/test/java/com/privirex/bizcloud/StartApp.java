package com.privirex.bizcloud;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): not a test. Signs in as -Dstart.user/-Dstart.password/-Dstart.company
 * (default: a stand-in user), opens -Dstart.screen by its drawer title if given, prints the screen's
 * visible text and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.prepare();
        Activity screen = AppDriver.signIn(System.getProperty("start.user", "alice"),
                System.getProperty("start.password", "alice123"), System.getProperty("start.company", "DEMO"));
        if (screen == null) {
            System.out.println("Sign-in did not reach the home screen.");
            return;
        }
        AppDriver.settle();
        String title = System.getProperty("start.screen", "");
        if (!title.isEmpty()) {
            screen = AppDriver.openFromDrawer(screen, title);
            AppDriver.settle();
        }
        File png = new File("target/screen.png");
        AppDriver.screenshot(screen, png);
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppDriver.visibleText(screen));
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
