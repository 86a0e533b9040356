package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsServerFailureWhenNoGatewayAnswers() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView err = activity.findViewById(R.id.err_text);
        for (int i = 0; i < 200 && err.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals(activity.getString(R.string.message_failure_home), err.getText().toString());
    }
}
