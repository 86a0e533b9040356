package com.tortenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import gateway.Gateway;

/** Starts the gateway stand-in for each test and lets the app's requests finish. */
public abstract class GatewayTestBase {
    /**
     * A new instance per test, stopped after each one, so tests don't share accounts.
     */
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
        // 400 tries with a 25 ms sleep between them gives about 10 s before giving up.
        for (int i = 0; i < 400; i++) {
            // Runs posted main-thread work, such as onPostExecute, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits until the app's pending requests have been answered, then lets it handle the replies. */
    public static void repliesHandled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this runs only after the app's
        // tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Gives the app's queued requests up to 20 s before failing.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("requests still running");
        }
        // Delivers the finished tasks' onPostExecute on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the button, then leaves the screen before its requests are answered. */
    public static void leaveBeforeReplies(ActivityController<?> screen, View button) throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // Requests run one after another, so this holds the tapped one back until the screen is gone.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        button.performClick();
        // The screen is destroyed while the tapped request is still held.
        screen.pause().stop().destroy();
        // Released only now, so any reply arrives after the screen is gone.
        left.countDown();
        repliesHandled();
    }

    /** The next activity the app asked to start, waiting for it. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so successive calls return successive
        // starts.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.tortenex.app", Context.MODE_PRIVATE);
    }

    /** A request sent straight to the stand-in, as another client of the gateway would. */
    public static String call(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8765/gateway?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers an account, with the password in the request body as the app sends it. */
    public static void register(String email, String phone, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8765/gateway?stype=register_account&email="
                + email + "&fullname=Asha&gender=Female&dob=2008-01-02&phone=" + phone + "&country=India&state=Delhi")
                .openConnection();
        // Makes this a POST: the password goes in the body and the other fields go in the query.
        post.setDoOutput(true);
        post.getOutputStream().write(("password=" + password).getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request and waits for the reply.
        post.getInputStream().readAllBytes();
        post.disconnect();
    }

    /** Starts the app, logs the account in through the login screen and waits for the home screen. */
    public static void logIn(String email, String password) throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // Consumes the start that MainActivity asks for, so the next start read is the one the
        // login makes.
        nextStarted();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.sign_in_button)).performClick();
        // Waits for the login to ask for the home screen.
        nextStarted();
    }

    /** A new account, logged in. */
    public void signedIn() throws Exception {
        register("asha@example.com", "919876543210", "secret1");
        logIn("asha@example.com", "secret1");
    }

    /** The home screen's tab at that position, once it is shown. */
    public static <T extends Fragment> T tab(Home2Activity home, int position, Class<T> type) {
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(position, false);
        // Lets the pager attach the fragment for that page before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first fragment of that type, which matters because the pager also keeps
        // neighbouring pages.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Chooses a row in the list dialog the button opens, once the gateway's rows have arrived. */
    public static void choose(View tab, int buttonId, int row) throws Exception {
        tab.findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The rows come from the gateway, so wait until the wanted row exists.
        await(() -> list.getAdapter().getCount() > row);
        // Fires the dialog's item listener as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog.dismiss();
    }

    /** Selects a spinner row once the gateway's rows have arrived. */
    public static void pick(View tab, int spinnerId, int row) throws Exception {
        Spinner spinner = tab.findViewById(spinnerId);
        await(() -> spinner.getCount() > row);
        // Selects without animation, then idle lets the selection listener run.
        spinner.setSelection(row, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
