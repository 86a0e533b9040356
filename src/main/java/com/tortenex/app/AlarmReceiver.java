/*
 * When a broadcast arrives, this receiver starts NotifictionService. Any exception thrown while
 * starting it is caught and dropped, so the receiver returns quietly.
 */
package com.tortenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            context.startService(new Intent(context, NotifictionService.class));

        } catch (Exception e) {
        }
    }
}
