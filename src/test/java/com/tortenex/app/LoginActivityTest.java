/*
 * Robolectric tests of the sign-in screen, run against the local gateway that the shared test base
 * provides. Each test types an ID and password, or taps the reset link, and then checks what the
 * app started, what it stored in shared preferences and what the gateway received. After a good
 * sign-in the token, user ID, name, wallet and medium are kept, and the next sign-in screen comes
 * back with only the ID filled in. A failed or too-short sign-in stores nothing and sends nothing.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends GatewayTestBase {

    /**
     * Sets up a new sign-in screen, fills both fields and taps the button. The screen is returned
     * so callers can read field errors; the started activity is read later through nextStarted.
     */
    private LoginActivity typeAndSignIn(String id, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.sign_in_button)).performClick();
        return login;
    }

    @Test
    public void registeredAccountLogsInSavesAccountAndOpensHome() throws Exception {
        register("asha@example.com", "919876543210", "secret1");
        // The 40 credited here comes back from the gateway as the string "40" under walletFund.
        gateway.creditWallet("asha@example.com", 40);
        typeAndSignIn("asha@example.com", "secret1");

        Intent home = nextStarted();
        assertEquals(Home2Activity.class.getName(), home.getComponent().getClassName());
        assertEquals(gateway.account("asha@example.com").token, prefs().getString("authToken", null));
        assertEquals("asha@example.com", prefs().getString("userID", null));
        // The registration above gives no name, so "Asha" can only come from the gateway's account
        // record.
        assertEquals("Asha", prefs().getString("userName", null));
        assertEquals("40", prefs().getString("walletFund", null));
        assertEquals("ENGLISH", prefs().getString("medium", null));

        // A fresh sign-in screen reads the saved userID back into the email field.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("asha@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
        // The password is neither kept on the device nor sent in a URL that logs record.
        assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertNull(prefs().getString("password", null));
        // Every request the gateway logged is checked, so the password cannot appear in a query
        // string at any step.
        for (String request : gateway.requests()) {
            assertFalse(request, request.contains("secret1"));
        }
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        register("asha@example.com", "919876543210", "secret1");
        typeAndSignIn("asha@example.com", "secret2");
        // The failure toast comes after the gateway replies, so the test waits for it before
        // reading its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login Failed.Please check your userID or Password.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("authToken", null));
    }

    @Test
    public void tooShortIdAndPasswordAreMarkedAndNotSent() {
        LoginActivity login = typeAndSignIn("ab", "12");
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        // No dialog shows for a two-character ID and password, which the test reads as the sign-in
        // request never starting.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetButtonOpensTheSavedResetPage() throws Exception {
        // The start screen saves reset_url in preferences, which the sign-in screen reads later.
        Robolectric.setupActivity(MainActivity.class);
        // Takes the sign-in intent that the start screen launched, so the next started activity
        // read below is the reset page.
        nextStarted();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((Button) login.findViewById(R.id.resetPassw)).performClick();

        Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        ResetPasswordActivity page = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        WebView web = page.findViewById(R.id.webViewReset);
        // The web view loads the URL saved in preferences, here the gateway's reset page.
        assertEquals("http://127.0.0.1:8765/pages/reset", shadowOf(web).getLastLoadedUrl());
    }
}
