/*
 * Handles the system download broadcasts for this app. When a download completes, it reads the
 * download's status and title from DownloadManager and posts a notification saying either complete
 * or error. When the user clicks the system download notification, it opens the downloads screen.
 * Both branches first require the broadcast's target package to equal this app's package. Tapping
 * the posted notification also opens the downloads list, through the PendingIntent built by
 * createDownloadsPendingIntent.
 */
package com.melnerix.helpstack.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melnerix.helpstack.R;

/**
 * Broadcast receiver that receives notifications about completed downloads and download notification clicks.
 *
 */
public class AttachmentDownloadReceiver extends BroadcastReceiver {

    /**
     * Notification id used for download notifications
     */
    private static final int notificationId = 1008;

    /**
     * The channel of download notifications, which Android 8+ needs to show them.
     */
    private static final String channelId = "hs_downloads";


    /**
     * Request code shared by both PendingIntent factories. Their intents differ (a chooser versus
     * ACTION_VIEW_DOWNLOADS), so they remain separate PendingIntents, and FLAG_UPDATE_CURRENT only
     * refreshes one that matches the same intent.
     */
    private static final int requestCode = 108;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();

        String packageName=intent.getPackage();
        String appPackageName=context.getPackageName();
        // A broadcast with no explicit package returns null from getPackage and falls through both
        // branches, so it is ignored.
        if(packageName != null && packageName.equals(appPackageName) && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
          showDownloadNotification(context, intent);

        } else if(packageName != null && packageName.equals(appPackageName) && DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            showDownloads(context, intent);
        }
    }


    /**
     * Shows downloads when user clicks on download notification.
     *
     * @param context
     * @param intent
     */
    private void showDownloads(Context context, Intent intent) {

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver's
        // context, not from an activity.
        Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        showDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(showDownloads);
    }

    private void showDownloadNotification(Context context, Intent intent) {
        // Fallback title, used when the query finds no row for the download id.
        String title=context.getString(R.string.hs_attachment);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A missing extra yields 0. If no row matches the id, the cursor is empty and the
        // notification is posted with the fallback title and empty text.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        StringBuilder builder=new StringBuilder();

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            title=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String uri = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            String mediaType = cursor.getString(columnIndex);
            // Every status other than successful, including running or paused, produces the error
            // text.
            if(status==DownloadManager.STATUS_SUCCESSFUL) {
                builder.append(context.getString(R.string.hs_download_complete));
            } else {
                //error
                builder.append(context.getString(R.string.hs_error_during_download));
            }
        }
        cursor.close();
        NotificationManager notificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.hs_attachment), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(context, channelId);
        localBuilder.setAutoCancel(true);
        localBuilder.setContentText(builder.toString());
        localBuilder.setContentTitle(title);
        localBuilder.setSmallIcon(R.drawable.hs_download_light);
        localBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        localBuilder.setContentIntent(createDownloadsPendingIntent(context));
        // Title is used as the notification tag alongside a fixed id. Downloads with the same
        // title replace each other's notification, while different titles coexist.
        notificationManager.notify(title, notificationId, localBuilder.build());
        
    }


    public PendingIntent createOpenFilePendingIntent(Context context, String uri, String mimeType) {
        Intent intent=new Intent(android.content.Intent.ACTION_VIEW );
        intent.setDataAndType(Uri.parse(uri), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The view intent is wrapped in a chooser, so the user picks which app opens the file.
        return PendingIntent.getActivity(context, requestCode, Intent.createChooser(intent, context.getString(R.string.hs_open_with)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public PendingIntent createDownloadsPendingIntent(Context context) {
        Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        showDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, showDownloads, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }



}
