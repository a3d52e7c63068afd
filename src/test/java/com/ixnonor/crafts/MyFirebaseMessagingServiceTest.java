/*
 * Exercises MyFirebaseMessagingService under Robolectric by building RemoteMessages, delivering
 * them to a freshly set-up service and reading what the shadow NotificationManager recorded. Every
 * test starts with POST_NOTIFICATIONS granted. The image tests start a local HttpServer, which
 * stopServer shuts down, and they poll with awaitOne so the asynchronous image callback can post.
 * The service's record of received messages and its "notification" switch live in the
 * package-named preferences.
 */
package com.ixnonor.crafts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnonor.crafts.activity.SplashScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private HttpServer server;

    @Before
    public void grant() {
        // Granted before every test, so a test that needs the permission denied must deny it
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        // Null for the tests that never start a server; stop(0) closes it at once, without waiting
        // for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The arguments come as key, value pairs, all put into the data map; e.g. message("title",
     * "Mocha") gives {title=Mocha}. An odd count throws ArrayIndexOutOfBoundsException at the last
     * key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private void receive(RemoteMessage message) {
        // setupService runs the service's onCreate first; the message is then delivered by a
        // direct call, not through the messaging library.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    /** Waits, at most ten seconds, for Glide to post from its callback on the main looper. */
    private Notification awaitOne() throws InterruptedException {
        // 200 rounds of 50 ms make the ten-second cap. Idling the main looper each round runs any
        // posted callback, so the loop ends as soon as one notification appears.
        for (int i = 0; i < 200 && posted().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one notification is required, so a plain notification followed by a second one
        // carrying the picture would fail here.
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    @Test
    public void linkMessageBecomesANotificationThatOpensTheSplash() {
        // Both channels must already exist before any message has been received.
        assertNotNull(manager.getNotificationChannel("Others"));
        assertNotNull(manager.getNotificationChannel("BeautyTips"));

        // The link arrives percent-encoded, and the extra checked below holds it decoded. The "id"
        // value "42" becomes both the notification id and the "notifyID" extra.
        receive(message("link", "https%3A%2F%2Fexample.org%2Frecipes%2F1", "title", "Cold brew", "body", "Ready in 12 hours", "id", "42"));

        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Cold brew", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready in 12 hours", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Others", notification.getChannelId());
        // Tapping opens SplashScreen carrying the link, not the link itself.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/recipes/1", opened.getStringExtra("link"));
        assertEquals(42, opened.getIntExtra("notifyID", 0));
        // Besides posting, the service stores the title under "notifyreceive".
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("notifyreceive", "").contains("Cold brew"));
    }

    @Test
    public void articleLinksUseTheirChannelAndBadIdsATimeId() {
        // A link containing "/article/" goes to "BeautyTips". "seven" is not a number, so the
        // service picks another id; only its bounds are checked.
        receive(message("link", "https://example.org/article/7", "title", "Tips", "id", "seven"));
        Notification notification = posted().get(0);
        assertEquals("BeautyTips", notification.getChannelId());
        // The id is read from getActiveNotifications because the Notification object does not
        // carry it.
        int timeId = manager.getActiveNotifications()[0].getId();
        assertTrue(timeId >= 1000000 && timeId <= 31235959);
    }

    @Test
    public void notificationPayloadGivesTheTitle() {
        // "gcm.n.e" set to "1" makes RemoteMessage treat the bundle as a notification payload with
        // "gcm.n.title" as its title. No "title" data key is set, so the posted title can only
        // come from there.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "From the console");
        bundle.putString("link", "https://example.org/");
        receive(new RemoteMessage(bundle));
        assertEquals("From the console", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void imageMessagesGetABigPicture() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher1.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/coffee.png", exchange -> {
            // Any request with a query string gets a 404, and the image URL carries "?size=large".
            // The big picture asserted below can therefore only appear if the service fetches the
            // URL with its query removed.
            boolean plain = exchange.getRequestURI().getQuery() == null;
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(plain ? 200 : 404, plain ? png.length : -1);
            if (plain) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();

        receive(message("link", "https://example.org/", "title", "Latte art",
                "image", "http://127.0.0.1:" + server.getAddress().getPort() + "/coffee.png?size=large"));
        Notification notification = awaitOne();
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Latte art", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedImagesGetAPlainNotification() throws Exception {
        // No context is registered, so /missing.png gets a 404 and the image load fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        receive(message("link", "https://example.org/", "title", "Mocha",
                "image", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png"));
        Notification notification = awaitOne();
        // A failed image still yields exactly one notification, with the title but no picture.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Mocha", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void nothingIsPostedWithoutLinkSettingOrPermission() {
        receive(message("title", "No link"));
        assertTrue(posted().isEmpty());

        // With "notification" false, nothing is posted even though the permission is granted.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("notification", false).apply();
        receive(message("link", "https://example.org/", "title", "Switched off"));
        assertTrue(posted().isEmpty());

        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("notification", true).apply();
        // The switch is back on, so only the denied permission now stops the post.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(message("link", "https://example.org/", "title", "Not allowed"));
        assertTrue(posted().isEmpty());
        // The title is recorded under "notifyreceive" even when the service may not post.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("notifyreceive", "").contains("Not allowed"));
    }

    @Test
    public void belowAndroid13ALinkMessageNeedsNoRuntimePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is the last level below Android 13, where the denied permission must not stop
        // posting. The finally block restores the real SDK_INT so that later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            receive(message("link", "https://example.org/", "title", "Espresso"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(1, posted().size());
    }

    @Test
    public void trackerIsMadeOnce() {
        // The cast fails unless the test application is an AnalyticsApplication; the second
        // getTracker call must return the very same object as the first.
        AnalyticsApplication application = (AnalyticsApplication) app;
        assertNotNull(application.getTracker());
        assertSame(application.getTracker(), application.getTracker());
    }
}
