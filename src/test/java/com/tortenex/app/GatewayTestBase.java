package com.tortenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import gateway.Gateway;

/** Starts the gateway stand-in for each test and lets the app's requests finish. */
public abstract class GatewayTestBase {
    protected Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new Gateway();
        gateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks use real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** The next activity the app asked to start, waiting for it. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.tortenex.app", Context.MODE_PRIVATE);
    }
}
