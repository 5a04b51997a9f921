/*
 * Builds and posts the SDK's ongoing foreground-service notification. buildNotification creates
 * the low-importance channel on Android 8+, resolves title, text and icons from caller values or
 * SDK resources, and attaches a launch intent for the host app. It swallows any failure by
 * returning an empty Notification. updateNotification posts that result under the caller's id when
 * notifications are enabled.
 */
package com.dranetec.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dranetec.sdk.R;
import com.dranetec.sdk.logging.DebugLog;

/**
 * Builds the service notification. A small icon of -1, or a null title or text, means "use the
 * SDK default"; a large icon of -1 means none.
 */
public final class NotificationHelper {
    public static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
    }

    /**
     * Reuses the bitmap of a BitmapDrawable; otherwise renders the drawable onto a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as plain colors, report -1, so they fall back
        // to a 1x1 bitmap that the draw fills.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Single color bitmap of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable renders into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap loadScaledIcon(Context context, int resourceId) {
        if (resourceId == -1) {
            return null;
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            // Scales to a fixed 128x128 without filtering, so non-square icons are stretched; a
            // 64x32 drawable becomes 128x128.
            return Bitmap.createScaledBitmap(this.drawableToBitmap(drawable), 128, 128, false);
        }
    }

    private PendingIntent createLaunchIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            DebugLog.w("ServiceNotificationUtil", "Cannot create launch intent for package " + context.getPackageName());
            return null;
        } else {
            // SINGLE_TOP keeps a tap from stacking a second copy of an activity that is already on
            // top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtra("com.dranetec.service_notification.intent_type", "com.dranetec.intent_type.notification");
            // The fixed request code together with FLAG_UPDATE_CURRENT means each rebuild refers
            // to the same PendingIntent and refreshes its extras. FLAG_IMMUTABLE is added from API
            // 23, where it exists.
            return PendingIntent.getActivity(context, 101010, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private String resolveText(Context context, String text) {
        return text == null ? context.getString(R.string.dranetec_notification_text) : text;
    }

    private String resolveTitle(Context context, String title) throws PackageManager.NameNotFoundException {
        if (title == null) {
            // With no title given, the app's label is formatted into the SDK's title string
            // resource.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
            return context.getString(R.string.dranetec_notification_title, appName);
        } else {
            return title;
        }
    }

    private int resolveSmallIcon(int smallIcon) {
        return smallIcon == -1 ? R.drawable.dranetec_ic_notification : smallIcon;
    }

    @SuppressLint({"ObsoleteSdkInt"})
    public final Notification buildNotification(Context context, int smallIcon, int largeIcon, String customTitle, String customText) {
        // Starts as an empty Notification so that any exception below still yields a non-null
        // result instead of propagating.
        Notification builtNotification = new Notification();
        PendingIntent launchIntent = this.createLaunchIntent(context);

        try {
            NotificationChannel channel;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance keeps the notification silent. Creating a channel whose id
                // already exists does not add a duplicate, so this runs on every build.
                channel = new NotificationChannel(context.getString(R.string.dranetec_notification_channel_id), context.getString(R.string.dranetec_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(false);
                channel.enableLights(false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // The builder uses the same channel id, so on Android 8+ the channel's settings rather
            // than setPriority decide how the notification is shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.dranetec_notification_channel_id));
            String title = this.resolveTitle(context, customTitle);
            String contentText = this.resolveText(context, customText);
            String groupKey = context.getString(R.string.dranetec_notification_group);
            Bitmap largeBitmapIcon = this.loadScaledIcon(context, largeIcon);
            int resolvedSmallIcon = this.resolveSmallIcon(smallIcon);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(contentText);
            builder.setStyle(style);
            builder.setContentTitle(title);
            builder.setContentText(contentText);
            builder.setSmallIcon(resolvedSmallIcon);
            builder.setGroup(groupKey);
            // Marked as the summary of the SDK group and as ongoing, so the user cannot swipe it
            // away.
            builder.setGroupSummary(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setOngoing(true);
            if (launchIntent != null) {
                builder.setContentIntent(launchIntent);
            }

            if (largeBitmapIcon != null) {
                builder.setLargeIcon(largeBitmapIcon);
            }

            builder.setColor(-15584170);
            builtNotification = builder.build();
        } catch (Exception e) {
            DebugLog.e("ServiceNotificationUtil", "Exception occurred while getForegroundNotification", e);
        }
        return builtNotification;
    }

    /**
     * Does nothing when the user has disabled notifications for the app; posting with the same
     * notificationId replaces the previous notification.
     */
    public final void updateNotification(Context context, int smallIcon, int largeIcon, String title, String text, int notificationId) {
        try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(notificationId, this.buildNotification(context, smallIcon, largeIcon, title, text));
                }
            }
        } catch (SecurityException e) {
            DebugLog.w("ServiceNotificationUtil", "Got exception updating notification", e);
        }
    }
}
