package org.telegram.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The summary of all accounts' message notifications was swiped away: every activated account
 * remembers the time as its "dismissDate", so nothing older is shown or restored again.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"tg.notification.group.dismiss".equals(intent.getAction())) return;
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (!UserConfig.getInstance(account).isClientActivated()) continue;
            MessagesController.getNotificationsSettings(account).edit().putInt("dismissDate", now).apply();
        }
        MessageNotificationGroup.sync();
    }
}
