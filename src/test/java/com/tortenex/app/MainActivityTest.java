/*
 * Robolectric tests of the start screen, which checks the gateway before passing on to sign-in. In
 * the tests, when the app is up to date the screen saves the gateway's reset, exam-score and
 * notification URLs, schedules a repeating alarm and opens sign-in. The version pairs set on the
 * gateway decide whether an optional or a required update dialog shows. Without a network, or with
 * the gateway stopped, the screen shows a warning or an error text.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GatewayTestBase {

    @Test
    public void upToDateAppSavesConfigurationSchedulesAlarmAndOpensLogin() throws Exception {
        Robolectric.setupActivity(MainActivity.class);

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The saved URLs all point at the local gateway that the test base runs.
        assertEquals("http://127.0.0.1:8765/pages/reset", prefs().getString("reset_url", null));
        assertEquals("http://127.0.0.1:8765/pages/exam", prefs().getString("score_url", null));
        assertEquals("http://127.0.0.1:8765/", prefs().getString("notification-gateway", null));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The interval is 5 hours: 5 × 60 × 60 × 1000 = 18,000,000 ms.
        assertEquals(5 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateDialogsFollowTheReleasedAndMinimumVersions() throws Exception {
        // This version pair brings up an optional update dialog; the first pair's negative button
        // still goes on to sign-in.
        gateway.setVersions(11, 1);
        Robolectric.setupActivity(MainActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(optional).getTitle().toString());
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With the second pair the same app is no longer allowed, so the dialog turns into a
        // required update.
        gateway.setVersions(12, 11);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The optional dialog is still the latest one until the new screen shows its own, so the
        // test waits for a different dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != optional);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(forced).getTitle().toString());
        assertTrue(shadowOf(forced).getMessage().toString().startsWith("This version is no longer supported"));
        forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining a required update closes the start screen rather than opening sign-in.
        await(activity::isFinishing);
    }

    @Test
    public void withoutNetworkShowsConnectivityWarning() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the warning is shown during setup, so there is no need to wait
        // for it.
        shadowOf(cm).setDefaultNetworkActive(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView warn = activity.findViewById(R.id.warn_text);
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals("Please Check Your Connectivity!", warn.getText().toString());
    }

    @Test
    public void showsServerFailureWhenNoGatewayAnswers() throws Exception {
        // Once the gateway is stopped, the version check fails and the error text only appears
        // after that failure, so the test waits for it.
        gateway.stop();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView err = activity.findViewById(R.id.err_text);
        await(() -> err.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_failure_home), err.getText().toString());
    }
}
