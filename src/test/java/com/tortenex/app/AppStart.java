package com.tortenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): starts the gateway stand-in, launches
 * the manifest's launcher activity as the host would, then each activity the app asks to start in
 * turn, printing each screen's class and title. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends GatewayTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tortenex.app");
        // The walk ends when no further activity is started within nextStarted's wait.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start and resume, so each screen starts whatever requests it
            // makes on opening.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println(screen.getSimpleName() + ": " + activity.getTitle());
            try {
                intent = nextStarted();
            } catch (AssertionError nothingMore) {
                intent = null;
            }
        }
    }
}
