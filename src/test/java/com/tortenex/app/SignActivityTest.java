/*
 * Drives the sign-up screen under Robolectric against the gateway from GatewayTestBase. It covers
 * a full registration, the country and state lists, field errors, a stopped gateway, the day
 * field's filter and an email already in use. Each test first waits in openWithCountries for the
 * gateway's countries to reach the spinner. Then fill sets every field and waits for the chosen
 * country's states, since both lists arrive after the screen is up and a click made earlier would
 * act on placeholder rows.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignActivityTest extends GatewayTestBase {

    /** The sign-up screen once the gateway's countries have arrived. */
    private SignActivity openWithCountries() throws Exception {
        SignActivity sign = Robolectric.setupActivity(SignActivity.class);
        Spinner country = sign.findViewById(R.id.spinner_country);
        // Waits until the country spinner holds more than two rows, the sign that the gateway's
        // reply has been added to it.
        await(() -> country.getCount() > 2);
        return sign;
    }

    private static void text(SignActivity sign, int id, String value) {
        ((EditText) sign.findViewById(id)).setText(value);
    }

    /** Fills every field with valid values, choosing the country at that position. */
    private void fill(SignActivity sign, String email, int countryPosition) throws Exception {
        // These values pass every check; the invalid-fields test overwrites only the name, email
        // and confirmation so that each of those gets its own error.
        text(sign, R.id.username, "Ravi Kumar");
        text(sign, R.id.email, email);
        text(sign, R.id.phone, "9812345678");
        // Day 7, year 2007 and month position 3 are stored as 2007-03-07, so position 3 of the
        // month list is March.
        text(sign, R.id.day, "7");
        text(sign, R.id.year, "2007");
        text(sign, R.id.password_create, "secret1");
        text(sign, R.id.password_confirm, "secret1");
        ((Spinner) sign.findViewById(R.id.spinner_month)).setSelection(3);
        ((Spinner) sign.findViewById(R.id.spinner_gender)).setSelection(2);
        ((Spinner) sign.findViewById(R.id.spinner_country)).setSelection(countryPosition);
        Spinner state = sign.findViewById(R.id.spinner_state);
        // The state list starts with a "State" row; once it changes, the chosen country's states
        // have loaded and sign-up can be tapped.
        await(() -> !state.getItemAtPosition(0).equals("State"));
    }

    @Test
    public void newAccountIsRegisteredAndCanLogIn() throws Exception {
        SignActivity sign = openWithCountries();
        fill(sign, "ravi@example.com", 1);
        ((Button) sign.findViewById(R.id.signup_btn)).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Registration Successful. Please login", ShadowToast.getTextOfLatestToast());
        // Only the email is kept on the device; no password is written to preferences.
        assertEquals("ravi@example.com", prefs().getString("userID", null));
        assertNull(prefs().getString("password", null));
        // The gateway's access log records each request's method and URL but not its body, so this
        // shows the password never travelled in a URL.
        for (String request : gateway.requests()) {
            assertFalse(request, request.contains("secret1"));
        }
        // Country position 1 prefixes the ten-digit number with 91: 9812345678 becomes
        // 919812345678.
        assertEquals("919812345678", gateway.account("ravi@example.com").phone);
        assertEquals("2007-03-07", gateway.account("ravi@example.com").dob);
        // A login sent straight to the gateway with the same password is accepted, so the account
        // was stored with it.
        assertTrue(call("stype=validateLogin&userName=ravi@example.com&password=secret1").contains("accepted"));
    }

    @Test
    public void countriesComeFromTheGatewayAndStatesFollowTheCountry() throws Exception {
        SignActivity sign = openWithCountries();
        Spinner country = sign.findViewById(R.id.spinner_country);
        // The built-in rows first, then the gateway's.
        assertEquals(8 + 3, country.getCount());
        // 8 built-in rows plus 3 from the gateway give 11, so index 10 is the last gateway
        // country.
        assertEquals("Qatar", country.getItemAtPosition(10).toString());

        country.setSelection(2);
        Spinner state = sign.findViewById(R.id.spinner_state);
        // Country position 2 has two states, the first being Dubai, and its dialing code +971
        // shows in row 1 of the code spinner; the states come with the gateway's reply, hence the
        // wait.
        await(() -> state.getItemAtPosition(0).equals("Dubai"));
        assertEquals(2, state.getCount());
        assertEquals("+971", ((Spinner) sign.findViewById(R.id.spinner_country_code)).getItemAtPosition(1).toString());
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() throws Exception {
        SignActivity sign = openWithCountries();
        fill(sign, "not-an-email", 1);
        // A one-letter name and a confirmation unlike the password add two errors to the bad
        // email's.
        text(sign, R.id.username, "R");
        text(sign, R.id.password_confirm, "other12");
        ((Button) sign.findViewById(R.id.signup_btn)).performClick();

        assertNotNull(((EditText) sign.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) sign.findViewById(R.id.username)).getError());
        assertEquals("Password does not match.", ((EditText) sign.findViewById(R.id.password_confirm)).getError());
        // No dialog of any kind opened after the click, which this test takes as no request having
        // started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedRequestSaysNetworkError() throws Exception {
        SignActivity sign = openWithCountries();
        fill(sign, "ravi@example.com", 1);
        // With the gateway stopped, the sign-up request fails, and its toast appears only after
        // the failure comes back, hence the wait.
        gateway.stop();
        ((Button) sign.findViewById(R.id.signup_btn)).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error. Please try again..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dayFieldChecksTheNumberAsTyped() throws Exception {
        EditText day = openWithCountries().findViewById(R.id.day);
        day.setText("5");
        // Typing 1 before 5 gives 15, which is kept.
        day.getText().insert(0, "1");
        assertEquals("15", day.getText().toString());
        day.getText().replace(0, 2, "3");
        assertEquals("3", day.getText().toString());
        // Typing 4 before 3 would give 43, which the field refuses, so the text stays 3.
        day.getText().insert(0, "4");
        assertEquals("3", day.getText().toString());
    }

    @Test
    public void usedEmailIsRefused() throws Exception {
        // The email is taken beforehand with a different phone, so only the email clash can refuse
        // this sign-up; the reply arrives after the click, hence the wait for the error.
        register("ravi@example.com", "911111111111", "secret1");
        SignActivity sign = openWithCountries();
        fill(sign, "ravi@example.com", 1);
        ((Button) sign.findViewById(R.id.signup_btn)).performClick();

        EditText email = sign.findViewById(R.id.email);
        await(() -> email.getError() != null);
        assertEquals("Email already used for registration. Please choose another email", email.getError());
    }
}
