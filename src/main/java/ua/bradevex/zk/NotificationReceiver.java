/*
 * Forwards the two notification button broadcasts to the running activity's click handlers,
 * passing null where a clicked view would go.
 */
package ua.bradevex.zk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the notification's play and next buttons into the player's PlayClick and NextClick.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive while no activity is registered; without this check the calls
        // below would throw NullPointerException.
        if (AppConfig.activity == null) {
            return;
        }
        // Calling equals on the literal means a null action does not throw; any other action is
        // ignored.
        if ("tj.fsociety.zk.ACTION_PLAY".equals(intent.getAction())) {
            AppConfig.activity.PlayClick(null);
        } else if ("tj.fsociety.zk.ACTION_NEXT".equals(intent.getAction())) {
            AppConfig.activity.NextClick(null);
        }
    }
}
