/*
 * Reacts to screen-state broadcasts. Only screen-on does work: it marks a password request in
 * Session and brings up FaceLock as a screen lock. Screen-off and user-present are only logged.
 */
package dev.creative.facelock.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {


    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.v("$$$$$$", "In Method:  ACTION_SCREEN_OFF");

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.v("$$$$$$", "In Method:  ACTION_SCREEN_ON");
            // Session is written before startActivity, so FaceLock sees these values when it
            // starts. NEW_TASK is needed because a receiver's context is not an activity.
            Session.IsRequestPassword = true;
            Intent myIntent = new Intent(context, FaceLock.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Session.ACTION_TYPE = Constant.ACTION_TYPE_SCREENLOCK;
            context.startActivity(myIntent);

        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.v("$$$$$$", "In Method:  ACTION_USER_PRESENT");

        }
    }
}
