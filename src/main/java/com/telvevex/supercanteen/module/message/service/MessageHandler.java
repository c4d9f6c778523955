/*
 * Base class and registry for push-message handlers, each keyed by a type token. Each subclass
 * instance adds itself to a static token-to-handler map when constructed, so a handler can be
 * found only after it has been instantiated once. The receiver looks a handler up by the message's
 * "TYPE" value and calls handleMessage. showNotifcation is a shared helper that posts a one-line
 * auto-cancelling notification under a new id each time.
 */
package com.telvevex.supercanteen.module.message.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessageHandler
{
    /**
     * Built with initial capacity 4 and shared by all subclasses. A second handler with the same
     * token replaces the first.
     */
    private static final HashMap<String, MessageHandler> MESSAGE_HANDLER_MAPPING = new HashMap<String, MessageHandler>(4);
    private static final AtomicInteger NOTIFY_COUNTER = new AtomicInteger(0);

    protected MessageHandler()
    {
        // This virtual call runs before any subclass instance fields are set, so the token has to
        // come from a constant, as every subclass here returns a static final string.
        MESSAGE_HANDLER_MAPPING.put(processMessageTypeToken(), this);
    }

    private static int getNotifyId()
    {
        // Ids go 0, 1, 2 and so on, so each notification is posted separately rather than
        // replacing the last. The counter is static and restarts at 0 in a new process.
        return NOTIFY_COUNTER.getAndIncrement();
    }

    protected void showNotifcation(Context context, String title, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setOngoing(false);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);

        // The custom layout is a single text line holding the title, so only the title is visible.
        RemoteViews contentView = new RemoteViews(context.getApplicationContext()
                .getPackageName(), android.R.layout.simple_list_item_1);
        contentView.setTextViewText(android.R.id.text1, title);

        mBuilder.setContent(contentView);
        Notification mNotification = mBuilder.getNotification();
        mNotification.contentView = contentView;
        // Assigning replaces any flags the builder set, leaving only auto-cancel, so tapping the
        // notification dismisses it.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(getNotifyId(), mNotification);
    }

    public static MessageHandler getMessageHandler(String messageTypeToken)
    {
        // Returns null when no handler with this token has been constructed.
        return MESSAGE_HANDLER_MAPPING.get(messageTypeToken);
    }

    public abstract void handleMessage(Context context, String title, String messageContent);

    /**
     * The returned token must be unique across handlers, since it is the registry key.
     */
    protected abstract String processMessageTypeToken();
}
