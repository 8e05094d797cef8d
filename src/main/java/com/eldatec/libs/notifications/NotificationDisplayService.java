/*
 * Turns notification requests that arrive as Intents into posted system notifications, working on
 * a background thread. enqueue puts an Intent on the JobIntentService queue. onHandleWork then
 * parses it into NotificationInfo, makes sure a channel exists on Android O and later, builds
 * either a standard notification or one based on RemoteViews, and posts it, sometimes under a
 * screen wake lock. Images come from drawable resources or are downloaded synchronously. Taps and
 * dismissals go back through broadcast PendingIntents that carry the info as JSON.
 * buildNotification, createBuilder and createCustomBuilder hold the same build steps as separate
 * methods.
 */
package com.eldatec.libs.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationDisplayService extends JobIntentService {
    /**
     * JobIntentService needs one fixed job ID for all work queued for this class, so this value
     * must stay the same everywhere work is enqueued.
     */
    static final int JOB_ID = 1001;
    /**
     * Channel used when the request names no channel or names one that is not registered; it is
     * created on demand with default importance.
     */
    static final String DEFAULT_CHANNEL_ID = "GENERAL_GAME_NOTIFICATIONS";

    /**
     * Static entry point: the Intent is queued and later handed to onHandleWork on the service's
     * worker thread, so callers never wait for image downloads.
     */
    static void enqueue(Context context, Intent workIntent) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, workIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        Notification notification;
        // A request that cannot be parsed or lacks required fields leaves notification null, and
        // the check after the build returns without posting anything.
        if (info == null || !info.hasRequiredElements()) {
            notification = null;
        } else {
            // Notification channels exist only from Android O, so older devices skip straight to
            // building.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = null;
                // The lookup only runs when a manager is available and a channel was requested; an
                // existing channel is used as it is and nothing new is registered.
                if (manager != null && info.getChannelID() != null) {
                    channel = manager.getNotificationChannel(info.getChannelID());
                    if (channel == null) {
                        // Requested channel does not exist; fall back to the default one
                        info.withChannel(DEFAULT_CHANNEL_ID);
                    }
                }
                // Reached when no ID was given, when the ID was unknown, or when the manager was
                // null. Registering the default channel again keeps any user changes the system
                // already holds for it. Without a manager the channel object is built but never
                // registered.
                if (channel == null) {
                    channel = new NotificationChannel(DEFAULT_CHANNEL_ID, "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("General game notifications");
                    if (manager != null) {
                        manager.createNotificationChannel(channel);
                    }
                }
            }

            NotificationCompat.Builder builder;
            if (info.getCustomNotification() == null) {
                // Read after the channel step, so an unknown channel ID already carries whatever
                // withChannel left in info, and a missing one falls back to the default ID here.
                String channelID = info.getChannelID() != null ? info.getChannelID() : DEFAULT_CHANNEL_ID;
                // On Android O and later the channel's settings take over from priority, sound,
                // vibration and lights; the values set here only apply on older releases. Turning
                // sound off passes null, which makes the notification silent there.
                builder = new NotificationCompat.Builder(this, channelID)
                        .setSmallIcon(info.getSmallIcon())
                        .setContentTitle(info.getTitle())
                        .setContentText(info.getText())
                        .setContentIntent(createOpenIntent(info))
                        .setDeleteIntent(createDismissIntent(info))
                        .setTicker(info.getTicker())
                        .setPriority(info.getPriority())
                        .setVisibility(info.getVisibility())
                        .setAutoCancel(info.isAutoCancel())
                        .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                        .setVibrate(info.getVibrationPattern())
                        .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                        .setGroup(info.getGroup());

                // Colour is applied only when given, so the system default accent stays otherwise.
                if (info.getColorArgb() != null) {
                    builder.setColor(info.getColorArgb());
                }

                // Zero means no large icon; a resource that cannot be decoded into a bitmap gives
                // null and the icon is left out.
                if (info.getLargeIcon() != 0) {
                    Bitmap large = loadResourceBitmap(info.getLargeIcon());
                    if (large != null) {
                        builder.setLargeIcon(large);
                    }
                }

                // A big-picture resource takes precedence over a URL; the URL is fetched only when
                // no resource is set and the string is non-empty, and this fetch blocks the worker
                // thread.
                Bitmap bigPicture = null;
                if (info.getBigPicture() != null) {
                    bigPicture = loadResourceBitmap(info.getBigPicture());
                } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
                    bigPicture = downloadBitmap(info.getBigPictureUrl());
                }
                // The expanded picture style is added only when an image was actually obtained, so
                // a failed download still yields a normal text notification.
                if (bigPicture != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPicture)
                            .setBigContentTitle(info.getBigPictureTitle())
                            .setSummaryText(info.getBigPictureText()));
                }
            } else {
                // Custom layout path: no title or text is set, and all visible content comes from
                // the RemoteViews built from the custom notification.
                CustomNotification custom = info.getCustomNotification();

                // The layout is taken from the package and layout ID the request carries; each
                // property then fills in one view within it.
                RemoteViews contentView = new RemoteViews(custom.getPackageName(), custom.getRemoteViewId());
                applyProperties(contentView, custom.getProperties());

                String channelID = info.getChannelID() != null ? info.getChannelID() : DEFAULT_CHANNEL_ID;
                builder = new NotificationCompat.Builder(this, channelID)
                        .setSmallIcon(info.getSmallIcon())
                        .setContentIntent(createOpenIntent(info))
                        .setDeleteIntent(createDismissIntent(info))
                        .setCustomContentView(contentView)
                        .setTicker(info.getTicker())
                        .setPriority(info.getPriority())
                        .setVisibility(info.getVisibility())
                        .setAutoCancel(info.isAutoCancel())
                        .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                        .setVibrate(info.getVibrationPattern())
                        .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                        .setGroup(info.getGroup());

                // A big layout ID of zero means no expanded layout. Otherwise the same property
                // list is applied to the big layout as well, so its view IDs are shared by both
                // layouts.
                if (custom.getBigRemoteViewId() != 0) {
                    RemoteViews bigContentView = new RemoteViews(custom.getPackageName(), custom.getBigRemoteViewId());
                    applyProperties(bigContentView, custom.getProperties());
                    builder.setCustomBigContentView(bigContentView);
                }
            }
            notification = builder.build();
        }

        if (notification == null) {
            return;
        }

        // The screen wake lock is held only for the notify call; ACQUIRE_CAUSES_WAKEUP turns the
        // screen on and ON_AFTER_RELEASE keeps it lit briefly after release.
        if (info.shouldWakeUp()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NotificationWL");
            try {
                wl.acquire();
                postNotification(info.getId(), notification);
            } finally {
                // Release sits in finally so that an exception from posting cannot leave the lock
                // held.
                wl.release();
            }
        } else {
            postNotification(info.getId(), notification);
        }
    }

    /**
     * Posting with an ID already on screen replaces that notification instead of adding a second
     * one.
     */
    private void postNotification(int id, Notification notification) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.notify(id, notification);
        // Sets the launcher badge to 1 on every post; the count is not added to, so three
        // notifications still show 1.
        ShortcutBadger.applyCount(this, 1);
    }

    /**
     * Builds the same notification as onHandleWork, including channel setup, and returns it
     * without posting, or null for missing or incomplete info.
     */
    @Nullable
    @WorkerThread
    private Notification buildNotification(NotificationInfo info) {
        if (info == null || !info.hasRequiredElements()) {
            return null;
        }

        // Same channel handling as in onHandleWork: an unknown channel ID falls back to the
        // default, which is then registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = null;
            if (manager != null && info.getChannelID() != null) {
                channel = manager.getNotificationChannel(info.getChannelID());
                if (channel == null) {
                    // Requested channel does not exist; fall back to the default one
                    info.withChannel(DEFAULT_CHANNEL_ID);
                }
            }
            if (channel == null) {
                channel = new NotificationChannel(DEFAULT_CHANNEL_ID, "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("General game notifications");
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
        }

        NotificationCompat.Builder builder;
        if (info.getCustomNotification() == null) {
            // The channel ID is read after the channel step for the same reason as in
            // onHandleWork.
            String channelID = info.getChannelID() != null ? info.getChannelID() : DEFAULT_CHANNEL_ID;
            builder = new NotificationCompat.Builder(this, channelID)
                    .setSmallIcon(info.getSmallIcon())
                    .setContentTitle(info.getTitle())
                    .setContentText(info.getText())
                    .setContentIntent(createOpenIntent(info))
                    .setDeleteIntent(createDismissIntent(info))
                    .setTicker(info.getTicker())
                    .setPriority(info.getPriority())
                    .setVisibility(info.getVisibility())
                    .setAutoCancel(info.isAutoCancel())
                    .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                    .setVibrate(info.getVibrationPattern())
                    .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                    .setGroup(info.getGroup());

            if (info.getColorArgb() != null) {
                builder.setColor(info.getColorArgb());
            }

            if (info.getLargeIcon() != 0) {
                Bitmap large = loadResourceBitmap(info.getLargeIcon());
                if (large != null) {
                    builder.setLargeIcon(large);
                }
            }

            Bitmap bigPicture = null;
            if (info.getBigPicture() != null) {
                bigPicture = loadResourceBitmap(info.getBigPicture());
            } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
                bigPicture = downloadBitmap(info.getBigPictureUrl());
            }
            if (bigPicture != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .setBigContentTitle(info.getBigPictureTitle())
                        .setSummaryText(info.getBigPictureText()));
            }
        } else {
            CustomNotification custom = info.getCustomNotification();

            RemoteViews contentView = new RemoteViews(custom.getPackageName(), custom.getRemoteViewId());
            applyProperties(contentView, custom.getProperties());

            String channelID = info.getChannelID() != null ? info.getChannelID() : DEFAULT_CHANNEL_ID;
            builder = new NotificationCompat.Builder(this, channelID)
                    .setSmallIcon(info.getSmallIcon())
                    .setContentIntent(createOpenIntent(info))
                    .setDeleteIntent(createDismissIntent(info))
                    .setCustomContentView(contentView)
                    .setTicker(info.getTicker())
                    .setPriority(info.getPriority())
                    .setVisibility(info.getVisibility())
                    .setAutoCancel(info.isAutoCancel())
                    .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                    .setVibrate(info.getVibrationPattern())
                    .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                    .setGroup(info.getGroup());

            if (custom.getBigRemoteViewId() != 0) {
                RemoteViews bigContentView = new RemoteViews(custom.getPackageName(), custom.getBigRemoteViewId());
                applyProperties(bigContentView, custom.getProperties());
                builder.setCustomBigContentView(bigContentView);
            }
        }
        // The builder from whichever branch ran produces the final Notification.
        return builder.build();
    }

    /**
     * Builds the standard notification without any channel setup, so on Android O and later the
     * caller must make sure the channel already exists. The order of the image steps is the same
     * as in onHandleWork.
     */
    private NotificationCompat.Builder createBuilder(NotificationInfo info) {
        String channelID = info.getChannelID() == null ? DEFAULT_CHANNEL_ID : info.getChannelID();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(info.getSmallIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setContentIntent(createOpenIntent(info))
                .setDeleteIntent(createDismissIntent(info))
                .setTicker(info.getTicker())
                .setPriority(info.getPriority())
                .setVisibility(info.getVisibility())
                .setAutoCancel(info.isAutoCancel())
                .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                .setVibrate(info.getVibrationPattern())
                .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                .setGroup(info.getGroup());

        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }

        if (info.getLargeIcon() != 0) {
            Bitmap large = loadResourceBitmap(info.getLargeIcon());
            if (large != null) {
                builder.setLargeIcon(large);
            }
        }

        Bitmap bigPicture = null;
        if (info.getBigPicture() != null) {
            bigPicture = loadResourceBitmap(info.getBigPicture());
        } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
            bigPicture = downloadBitmap(info.getBigPictureUrl());
        }
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(info.getBigPictureTitle())
                    .setSummaryText(info.getBigPictureText()));
        }

        return builder;
    }

    /**
     * Requires info to carry a custom notification, since its fields are read without a null
     * check. Like createBuilder, it sets no title or text and does no channel setup.
     */
    private NotificationCompat.Builder createCustomBuilder(NotificationInfo info) {
        CustomNotification custom = info.getCustomNotification();

        RemoteViews contentView = new RemoteViews(custom.getPackageName(), custom.getRemoteViewId());
        applyProperties(contentView, custom.getProperties());

        String channelID = info.getChannelID() == null ? DEFAULT_CHANNEL_ID : info.getChannelID();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(info.getSmallIcon())
                .setContentIntent(createOpenIntent(info))
                .setDeleteIntent(createDismissIntent(info))
                .setCustomContentView(contentView)
                .setTicker(info.getTicker())
                .setPriority(info.getPriority())
                .setVisibility(info.getVisibility())
                .setAutoCancel(info.isAutoCancel())
                .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
                .setVibrate(info.getVibrationPattern())
                .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                .setGroup(info.getGroup());

        if (custom.getBigRemoteViewId() != 0) {
            RemoteViews bigContentView = new RemoteViews(custom.getPackageName(), custom.getBigRemoteViewId());
            applyProperties(bigContentView, custom.getProperties());
            builder.setCustomBigContentView(bigContentView);
        }
        return builder;
    }

    /**
     * Applies each property to the view with its view ID, choosing the RemoteViews call by type.
     * The properties are processed in list order, so a later property for the same view and type
     * overrides an earlier one.
     */
    private static void applyProperties(RemoteViews views, List<NotificationProperty> properties) {
        for (NotificationProperty property : properties) {
            PropertyType type = property.getType();
            int viewId = property.getViewId();
            switch (type) {
                case SET_TEXT:
                    // Text data must be a String; any other type fails the cast with
                    // ClassCastException.
                    String text = (String) property.getData();
                    views.setTextViewText(viewId, text);
                    break;
                case SET_TEXT_COLOR:
                    // Colours and resource IDs arrive as Double and are converted by toInt; for
                    // example 4.0 becomes 4.
                    int color = toInt(property.getData());
                    views.setTextColor(viewId, color);
                    break;
                case IMAGE_VIEW_RESOURCE:
                    int resource = toInt(property.getData());
                    views.setImageViewResource(viewId, resource);
                    break;
                // The image is downloaded synchronously; when the download or decode fails the
                // view keeps the image defined in its layout.
                case IMAGE_VIEW_URL:
                    String url = (String) property.getData();
                    Bitmap bitmap = downloadBitmap(url);
                    if (bitmap != null) {
                        views.setImageViewBitmap(viewId, bitmap);
                    }
                    break;
            }
        }
    }

    /**
     * Expects a Double and truncates toward zero, so 255.9 becomes 255 and -16777216.0 becomes
     * -16777216; any other type throws ClassCastException and null throws NullPointerException.
     */
    private static int toInt(Object value) {
        return ((Double) value).intValue();
    }

    /**
     * Fetches and decodes an image over HTTP in a blocking call; any IOException, including a
     * server that stalls past the timeouts, gives null instead of an error.
     */
    @Nullable
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so a bad
            // string also ends in null.
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the bytes are not an image it can decode, so callers
            // must check for null even when the connection succeeds.
            return BitmapFactory.decodeStream(is);
        } catch (IOException ioe) {
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs in finally on every path, including the early return of the
                // decoded bitmap.
                conn.disconnect();
            }
        }
    }

    @Nullable
    private Bitmap loadResourceBitmap(int drawableRes) {
        Resources res = getResources();
        return BitmapFactory.decodeResource(res, drawableRes);
    }

    /**
     * Tapping the notification sends an OPEN broadcast to NotificationBroadcastReceiver with the
     * whole info serialised as JSON.
     */
    private PendingIntent createOpenIntent(NotificationInfo info) {
        Intent action = new Intent(NotificationBroadcastReceiver.ACTION_OPEN);
        action.setClass(this, NotificationBroadcastReceiver.class);
        action.putExtra(NotificationInfo.TAG, info.toJson());
        // The notification ID is the request code, so each ID gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same ID and action, so posting
        // ID 5 again sends the new JSON.
        return PendingIntent.getBroadcast(this, info.getId(), action, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Dismissing the notification sends a DISMISS broadcast with the same JSON. The different
     * action keeps it apart from the open intent, even though both use the same request code.
     */
    private PendingIntent createDismissIntent(NotificationInfo info) {
        Intent action = new Intent(NotificationBroadcastReceiver.ACTION_DISMISS);
        action.setClass(this, NotificationBroadcastReceiver.class);
        action.putExtra(NotificationInfo.TAG, info.toJson());
        return PendingIntent.getBroadcast(this, info.getId(), action, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
