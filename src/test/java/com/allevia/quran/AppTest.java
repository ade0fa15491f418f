package com.allevia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.allevia.raad.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The app returned by PlayServices.start; tests use it for system services, preferences and
     * string resources.
     */
    private Application app;
    /**
     * Shadow of the system notification manager; size() counts posted notifications and
     * getNotification(id) looks one up by id.
     */
    private ShadowNotificationManager notifications;
    /**
     * Holds the last server made by serve so tearDown can stop it; null when a test served
     * nothing.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Starting fresh each time resets the messaging library's static state, so one test's
        // token, topics or service binding don't carry into the next.
        app = PlayServices.start();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Tests that never called serve leave the field null.
        if (server != null)
            server.stop(0);
    }

    /** Serves the body on 127.0.0.1 and returns its address. */
    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the returned address reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path under "/" answers 200 with the same body, with the content length set to
            // the body's length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Notification shown() throws Exception {
        // waitFor gives up after about five seconds without failing, so if nothing was posted
        // get(0) throws instead.
        PlayServices.waitFor(() -> notifications.size() > 0);
        return notifications.getAllNotifications().get(0);
    }

    private static String text(Notification notification) {
        // Returns null for a missing notification, so wait conditions can compare text before
        // anything is posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String style(Notification notification) {
        // The template extra holds the style class name, which the tests compare with BigTextStyle
        // or BigPictureStyle.
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        // Expects a non-null actions array; the image test checks for null actions directly
        // instead.
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void dataMessageShowsBigTextNotificationWithButtons() throws Exception {
        // Arguments alternate key and value; "#FF0000" is expected to come out as Color.RED on the
        // notification.
        PlayServices.message("title", "Title", "message", "Text", "ButtonColor", "#FF0000");
        Notification notification = shown();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", text(notification));
        assertEquals("admin_channel", notification.getChannelId());
        assertEquals(Color.RED, notification.color);
        assertEquals(Notification.BigTextStyle.class.getName(), style(notification));
        // This order fixes the action indexes used below: 0 Delete, 1 Translate, 2 Share.
        assertEquals(Arrays.asList("Delete", "Translate", "Share"), buttons(notification));
    }

    @Test
    public void dataMessageWithImageShowsBigPicture() throws Exception {
        // The launcher icon's PNG bytes serve as the image the app downloads.
        String url = serve(Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));
        PlayServices.message("title", "Title", "message", "Text", "img_url", url);
        Notification notification = shown();
        assertEquals(Notification.BigPictureStyle.class.getName(), style(notification));
        // The picture form carries no action buttons at all.
        assertNull(notification.actions);
    }

    @Test
    public void notificationMessageShowsShareAndDelete() throws Exception {
        PlayServices.notification("Title", "Text");
        Notification notification = shown();
        assertEquals("Text", text(notification));
        // A notification message gets Share before Delete, the reverse of the data message's
        // order.
        assertEquals(Arrays.asList("Share", "Delete"), buttons(notification));

        // after a data message, the same service still shows the next notification message
        PlayServices.message("title", "Title", "message", "Data");
        // Counts rise one per message, 1 to 2 here and 2 to 3 below, so this checks the same
        // service keeps handling both message kinds.
        PlayServices.waitFor(() -> notifications.size() == 2);
        PlayServices.notification("Title", "Again");
        PlayServices.waitFor(() -> notifications.size() == 3);
        assertEquals(3, notifications.size());
    }

    @Test
    public void newTokenSubscribesToThePackageTopic() throws Exception {
        PlayServices.newToken("token");
        // The messaging library keeps pending topic operations in this preference file; the test
        // looks only for the entry naming the package topic.
        SharedPreferences queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        PlayServices.waitFor(() -> queue.getString("topic_operation_queue", "").contains("S!com.allevia.raad"));
        assertTrue(queue.getString("topic_operation_queue", "").contains("S!com.allevia.raad"));
    }

    @Test
    public void shareButtonOpensChooserAndCancels() throws Exception {
        PlayServices.message("title", "Title", "message", "Text");
        // Index 2 is Share; the chooser must start and the notification must be cancelled.
        shown().actions[2].actionIntent.send();
        PlayServices.waitFor(() -> notifications.size() == 0);
        assertEquals(0, notifications.size());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the plain-text SEND intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteButtonCancels() throws Exception {
        PlayServices.message("title", "Title", "message", "Text");
        // Index 0 is Delete.
        shown().actions[0].actionIntent.send();
        PlayServices.waitFor(() -> notifications.size() == 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void translateButtonOfflineSaysNoInternet() throws Exception {
        PlayServices.message("title", "Title", "message", "Text");
        Notification notification = shown();
        // Clearing the active network after posting makes App.isConnected return false when
        // Translate runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        notification.actions[1].actionIntent.send();
        String offline = app.getString(R.string.no_internet_connection);
        // The notification is replaced in place, so the count stays at 1 while its text becomes
        // the offline string.
        PlayServices.waitFor(() -> offline.equals(text(notifications.getAllNotifications().get(0))));
        assertEquals(1, notifications.size());
        assertEquals(offline, text(notifications.getAllNotifications().get(0)));
    }

    @Test
    public void translationAnswerReplacesTextAndShortOneShowsProblem() throws Exception {
        // The receiver is built by hand, and ctx and notification_id tie the translation's update
        // to notification 7.
        NotificationReceiver receiver = new NotificationReceiver();
        receiver.ctx = app;
        receiver.notification_id = 7;
        String result = "the message, translated into the language of the device";
        // The inner task is created through the receiver instance and fetches the JSON from the
        // local server.
        receiver.new JsonTask_translate().execute(serve(("{\"result\": \"" + result + "\"}").getBytes()));
        PlayServices.waitFor(() -> result.equals(text(notifications.getNotification(7))));
        assertEquals(result, text(notifications.getNotification(7)));

        // The five-character answer "short" is expected to be replaced by the translation_problem
        // string rather than shown.
        receiver.new JsonTask_translate().execute(serve("{\"result\": \"short\"}".getBytes()));
        // Waits for the text to move away from the first result before checking what replaced it.
        PlayServices.waitFor(() -> !result.equals(text(notifications.getNotification(7))));
        assertEquals(app.getString(R.string.translation_problem), text(notifications.getNotification(7)));
    }

    @Test
    public void tappedNotificationStartsMainActivityOnlyAsTaskRoot() throws Exception {
        PlayServices.message("title", "Title", "message", "Text");
        // getSavedIntent exposes the Intent inside the content PendingIntent, which must target
        // NotificationActivity.
        Intent tapped = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());

        // Built as task root by default, the activity starts MainActivity and finishes itself.
        NotificationActivity root = Robolectric.buildActivity(NotificationActivity.class, tapped).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        ActivityController<NotificationActivity> inTask = Robolectric.buildActivity(NotificationActivity.class, tapped);
        // Set before create() so the activity already counts as not task root when it is created.
        shadowOf(inTask.get()).setIsTaskRoot(false);
        // Inside an existing task it starts nothing but still finishes.
        assertNull(shadowOf(inTask.create().get()).getNextStartedActivity());
        assertTrue(inTask.get().isFinishing());
    }

    @Test
    public void launcherOpensMainActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the whole start lifecycle; MainActivity must stay open afterwards.
        assertFalse(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
    }

    // the rules the data message rests on

    @Test
    public void disabledNotificationsShowNothing() throws Exception {
        // commit writes synchronously, so the switch is stored before the message arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("receive_notification", false).commit();
        PlayServices.message("title", "Title", "message", "Text");
        // Nothing should appear, so this runs the looper for the full wait before asserting zero.
        PlayServices.waitFor(() -> notifications.size() > 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void unfetchedImageAndUnparsedColourFallBack() throws Exception {
        // Port 1 on localhost refuses the image fetch and "green-ish" cannot be parsed, so both
        // fall back.
        PlayServices.message("title", "Title", "message", "Text", "img_url", "http://127.0.0.1:1/", "ButtonColor", "green-ish");
        Notification notification = shown();
        assertEquals(Notification.BigTextStyle.class.getName(), style(notification));
        assertEquals(Arrays.asList("Delete", "Translate", "Share"), buttons(notification));
        // The fallback colour is opaque green, the value of Color.GREEN.
        assertEquals(0xFF00FF00, notification.color);
    }
}
