/*
 * Turns incoming push messages into system notifications. onMessageReceived saves each message's
 * data to the app's preferences, checks the gates, and then calls showNotification.
 * showNotification reads the title, body, link, id and title flag from the payload, picks a
 * channel, and builds a PendingIntent that starts SplashScreen with the link and id as extras.
 * Messages without an "image" key are posted at once; with one, Glide loads the picture and its
 * callbacks post a big-picture notification or a plain fallback. Each attempt that gets past
 * intent setup logs a "notificationShown" analytics event tagged with the stored language.
 */
package com.ixnonor.crafts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import coffee.recipes.brew.hot.iced.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnonor.crafts.activity.SplashScreen;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;


/**
 * Receives push messages and posts them as notifications that open SplashScreen with the message's
 * link. A message is shown only if its data has a "link" key, the "notification" preference is
 * true and, on Android 13 and later, POST_NOTIFICATIONS is granted.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds the last bitmap passed to onResourceReady; every message this service handles shares
     * it, and each image callback overwrites it before reading it.
     */
    Bitmap notificationImage = null;

    /**
     * Fields start as empty strings and id 0, and each is read in its own try, so a missing or
     * malformed key keeps its default instead of aborting; e.g. data without "body" throws on
     * toString, the exception is printed, and body stays "".
     */
    private void showNotification(RemoteMessage remoteMessage) {
        String title = "";
        String body = "";
        String link = "";
        int id = 0;

        try {

            Map<String, String> params;
            params = remoteMessage.getData();
            try {
                //Data Notification

                Log.e("datanotify", params + " ");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the message has a notification payload, only its title is taken and body stays
            // empty; otherwise both come from the data map.
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();

            }
            else {

                try {
                    title = params.get("title").toString();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                try {
                    body = params.get("body").toString();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            // A missing "link" leaves link as ""; URLDecoder turns percent escapes and '+' into
            // characters, so "a%2Fb+c" becomes "a/b c".
            try {

                link = params.get("link").toString();

                link = URLDecoder.decode(link);


            } catch (Exception e) {

                e.printStackTrace();
            }


            // A numeric "id" becomes the notification id; a non-numeric one makes parseInt throw
            // and leaves 0.
            try {

                if (params.containsKey("id")) {
                    id = Integer.parseInt(params.get("id").toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Zero or negative ids, including the 0 left by a missing or bad "id", are replaced
            // with a time-based id; e.g. "id":"-5" ends up with a generated one.
            if (id <= 0) {
                try {
                    id = generateNotificationId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the exact string "1" turns the title flag on; "true" or "yes" leave it false.
            Boolean displayTitle = false;
            try {


                if (params.get("displaytitle") != null) {
                    displayTitle = params.get("displaytitle").toString().equals("1");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // These channel ids must match the ones created in AnalyticsApplication.onCreate; a
            // link containing "article", such as ".../article/42", goes to "BeautyTips", and every
            // other link, including "", goes to "Others".
            String channelId = "Others";
            try {
                if (link.contains("article")) {
                    channelId = "BeautyTips";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            RemoteViews normalRemoteView;
            RemoteViews[] notificationViewNew = new RemoteViews[1];

            Uri sound;
            // Single-element array so the anonymous Glide callback below can assign the builder,
            // since captured locals must be effectively final.
            NotificationCompat.Builder[] mBuilder
                    = new NotificationCompat.Builder[1];
            Intent intent;
            PendingIntent pendingIntent;

            // If building the intent, sound or views throws, the method returns here, so nothing
            // is posted and no analytics event is logged.
            try {

                //Opens the app when the notification is tapped.

                intent = new Intent(this, SplashScreen.class);
                // SplashScreen receives the decoded link under "link" and the final id under
                // "notifyID".
                intent.putExtra("link", link);
                intent.putExtra("notifyID", id);
                // CLEAR_TOP brings an existing SplashScreen forward by finishing the activities
                // above it, and NEW_TASK lets the launch start a task when it comes from outside
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code is the clock in milliseconds masked to its low 28 bits, a
                // non-negative int that differs for messages received at different milliseconds.
                // Each notification therefore gets its own PendingIntent instead of
                // FLAG_UPDATE_CURRENT overwriting an earlier one's extras. Android 12 and later
                // require the mutability flag to be stated.
                pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                normalRemoteView = new RemoteViews(getPackageName(), R.layout.notification_large);
                // The title goes into the large layout only when displaytitle was "1".
                if (displayTitle) {
                    normalRemoteView.setTextViewText(R.id.notification_message, title);
                    normalRemoteView.setViewVisibility(R.id.notification_message, View.VISIBLE);
                }


                notificationViewNew[0] = new RemoteViews(getPackageName(), R.layout.notification_small_new);
                notificationViewNew[0].setTextViewText(R.id.content_title, title);


                if (!body.equals("")) {
                    notificationViewNew[0].setTextViewText(R.id.content_text, body);
                }


            } catch (Exception e) {
                e.printStackTrace();

                return;
            }
            try {

                // With no "image" key, a plain notification is built and posted immediately, using
                // the launcher art as its large icon.
                if (params.get("image") == null) {

                    //Builds a notification using the chosen channel
                    Log.d("datanotify", "5");
                    Bitmap icon_large = BitmapFactory.decodeResource(getResources(),

                            R.drawable.ic_launcher1);
                    mBuilder[0] = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.notifications_icon)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setLargeIcon(icon_large)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification notification = mBuilder[0].build();
                    // Posting with an id that is already showing replaces that notification rather
                    // than adding a second one.
                    notificationManager.notify(id, notification);
                } else {

                    String imageURL = params.get("image").toString();

                    if(imageURL.contains("?")) {
                        String[] urlSplit = imageURL.split("\\?");
                        if(urlSplit.length > 0){
                            if(urlSplit[0] != null){
                                imageURL = urlSplit[0];
                            }
                        }
                    }


                    // Anonymous classes can only capture effectively final locals, and these
                    // values were reassigned above, so they are copied into finals for the Glide
                    // callbacks.
                    String finalTitle = title;
                    String finalBody = body;
                    String finalChannelId = channelId;
                    Uri finalSound = sound;
                    PendingIntent finalPendingIntent = pendingIntent;
                    int finalId = id;

                    Log.e("datanotify", imageURL + " ");
                    RemoteViews finalNormalRemoteView = normalRemoteView;

                    // An image key whose URL is empty after stripping posts the same plain
                    // notification as the no-image branch.
                    if (imageURL == null || imageURL.equals("")) {

                        Log.d("datanotify", "4");
                        Bitmap icon_large = BitmapFactory.decodeResource(getResources(),

                                R.drawable.ic_launcher1);
                        mBuilder[0] = new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.notifications_icon)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setLargeIcon(icon_large)
                                .setAutoCancel(true)
                                .setSound(sound)
                                .setContentIntent(pendingIntent);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = mBuilder[0].build();
                        notificationManager.notify(id, notification);
                    } else {
                        // Glide loads the URL and reports through onResourceReady or onLoadFailed,
                        // so an image notification is posted from those callbacks, not directly by
                        // this method.
                        Glide.with(getApplicationContext()).asBitmap().load(imageURL).into(new CustomTarget<Bitmap>() {
                            // Called when the loaded image is cleared; nothing to release here.
                            @Override
                            public void onLoadCleared(Drawable drawable) {
                            }

                            // Called when the image has loaded.
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                try {

                                    Log.e("datanotify", "onResourceReady ");
                                    notificationImage = resource;

                                    try {

                                        Log.e("datanotify", "after loading ");

                                        // A non-null bitmap is set into the large layout's image
                                        // view; otherwise that view is hidden.
                                        if (notificationImage != null) {

                                            finalNormalRemoteView.setImageViewBitmap(R.id.notification_img, notificationImage);
                                        } else {

                                            finalNormalRemoteView.setViewVisibility(R.id.notification_img, View.GONE);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {

                                        Bitmap bitmap = notificationImage;
                                        bitmap.copy(bitmap.getConfig(), true);
                                        // Rebuilds the small layout with the title, and shows the
                                        // body text only when the body is non-empty.
                                        if (notificationImage != null) {
                                            notificationViewNew[0] = new RemoteViews(getPackageName(), R.layout.notification_small_new);

                                            notificationViewNew[0].setTextViewText(R.id.content_title, finalTitle);

                                            if (!finalBody.equals("")) {

                                                notificationViewNew[0].setTextViewText(R.id.content_text, finalBody);
                                                notificationViewNew[0].setViewVisibility(R.id.content_text, View.VISIBLE);
                                            }
                                        } else {
                                            Log.d("datanotify", "getCircleBitmap is null");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Without a bitmap, the notification falls back to the plain
                                    // form with the same id, channel and tap intent.
                                    if (notificationImage == null) {
                                        Log.d("datanotify", "3");
                                        Bitmap icon_large = BitmapFactory.decodeResource(MyFirebaseMessagingService.this.getResources(),

                                                R.drawable.ic_launcher1);
                                        //Builds a notification using the chosen channel
                                        mBuilder[0] = new NotificationCompat.Builder(MyFirebaseMessagingService.this, finalChannelId)
                                                .setSmallIcon(R.drawable.notifications_icon)
                                                .setContentTitle(finalTitle)
                                                .setContentText(finalBody)
                                                .setLargeIcon(icon_large)
                                                .setAutoCancel(true)
                                                .setSound(finalSound)
                                                .setContentIntent(finalPendingIntent);

                                        NotificationManager notificationManager =
                                                (NotificationManager) MyFirebaseMessagingService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                        Notification notification = mBuilder[0].build();
                                        notificationManager.notify(finalId, notification);
                                    } else {
                                        // With a bitmap, the notification expands to show it
                                        // through BigPictureStyle and keeps the launcher art as
                                        // its large icon.
                                        try {
                                            Bitmap icon_large = BitmapFactory.decodeResource(MyFirebaseMessagingService.this.getResources(),

                                                    R.drawable.ic_launcher1);
                                            //Builds a notification using the chosen channel
                                            mBuilder[0] = new NotificationCompat.Builder(MyFirebaseMessagingService.this, finalChannelId)
                                                    .setSmallIcon(R.drawable.notifications_icon)
                                                    .setContentTitle(finalTitle)
                                                    .setContentText(finalBody)
                                                    .setLargeIcon(icon_large)
                                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                                            .bigPicture(resource))
                                                    .setAutoCancel(true)
                                                    .setSound(finalSound)
                                                    .setContentIntent(finalPendingIntent);

                                            NotificationManager notificationManager =
                                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            Notification notification = mBuilder[0].build();
                                            notificationManager.notify(finalId, notification);
                                        } catch (Exception e) {
                                            // If decoding the launcher icon or building throws,
                                            // the same big-picture notification is built again
                                            // without the large icon.
                                            Log.d("datanotify", "2: " + e.getMessage());
                                            mBuilder[0] = new NotificationCompat.Builder(MyFirebaseMessagingService.this, finalChannelId)
                                                    .setSmallIcon(R.drawable.notifications_icon)
                                                    .setContentTitle(finalTitle)
                                                    .setContentText(finalBody)
                                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                                            .bigPicture(resource))
                                                    .setAutoCancel(true)
                                                    .setSound(finalSound)
                                                    .setContentIntent(finalPendingIntent);

                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            Notification notification = mBuilder[0].build();
                                            notificationManager.notify(finalId, notification);
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Called when the image could not be loaded; falls back to a plain notification.
                            @Override
                            public void onLoadFailed(Drawable placeholder) {

                                // A failed image load still posts the plain notification with the
                                // same id, channel and tap intent, so the message is not lost.
                                try {
                                    Log.d("datanotify", "on load failed normal notifiation");
                                    Bitmap icon_large = BitmapFactory.decodeResource(MyFirebaseMessagingService.this.getResources(),

                                            R.drawable.ic_launcher1);
                                    mBuilder[0] = new NotificationCompat.Builder(MyFirebaseMessagingService.this, finalChannelId)
                                            .setSmallIcon(R.drawable.notifications_icon)
                                            .setContentTitle(finalTitle)
                                            .setContentText(finalBody)
                                            .setLargeIcon(icon_large)
                                            .setAutoCancel(true)
                                            .setSound(finalSound)
                                            .setContentIntent(finalPendingIntent);

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    Notification notification = mBuilder[0].build();
                                    notificationManager.notify(finalId, notification);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        });
                    }
                }

            } catch (Exception e) {
                // Any exception while choosing or starting a posting path falls back to one plain
                // notification built from the original locals; if that also fails, the exception
                // is only printed.
                try {
                    Log.d("datanotify", "6");
                    Bitmap icon_large = BitmapFactory.decodeResource(MyFirebaseMessagingService.this.getResources(),

                            R.drawable.ic_launcher1);
                    mBuilder[0] = new NotificationCompat.Builder(MyFirebaseMessagingService.this, channelId)
                            .setSmallIcon(R.drawable.notifications_icon)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setLargeIcon(icon_large)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(id, mBuilder[0].build());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            try {

                // Logs "notificationShown" with the language saved under "languageset", which
                // defaults to "en"; for image messages this runs once the load has been started,
                // not after the callback posts.
                Bundle bundle = new Bundle();
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                bundle.putString("language", prefs.getString("languageset", "en"));
                FirebaseAnalytics.getInstance(this).logEvent("notificationShown", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every incoming message; the whole body is wrapped so an exception is printed
     * instead of escaping the service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            Map<String, String> data = remoteMessage.getData();
            // The "notification" preference defaults to true, so a user who never changed the
            // setting receives notifications.
            boolean notify = true;

            try {

                notify = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("notification", true);


            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                // Every message's data map is saved under "notifyreceive" in its toString form,
                // e.g. "{link=..., title=...}", before any filtering; it overwrites the previous
                // message, and apply writes asynchronously.
                prefs.edit().putString("notifyreceive", remoteMessage.getData().toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Messages without a "link" key stop here, even when they carry a notification
            // payload.
            if (data.containsKey("link") && notify) {

                // Before Android 13 no runtime permission is checked; from 13 on, nothing is
                // posted unless POST_NOTIFICATIONS has been granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                    boolean allowed = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("notification", true);

                    if (allowed) {
                        showNotification(remoteMessage);
                    }
                }
            }



        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Called when the messaging token changes; the token is logged and passed to
     * sendRegistrationToServer, and any exception is printed.
     */
    @Override
    public void onNewToken(String token) {
        try {
            Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

            sendRegistrationToServer(token);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds an id from the day of month, hour, minute and second; e.g. the 7th at 14:05:09 gives
     * "07140509" and so 7140509. The largest value, 31235959, fits in an int, and the result is
     * never zero because days start at 1. Two messages in the same second, or at the same time a
     * month apart, get the same id, so the later one replaces the earlier if it is still shown.
     * The method returns 0 only if formatting or parsing throws.
     */
    public int generateNotificationId() {
            int notificationId = 0;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.US);
            String date = sdf.format(new Date());

            notificationId = Integer.parseInt(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationId;
    }
}
