/*
 * Starts the app the way the launcher does, then sends one data message built from system
 * properties and prints what each posted notification shows. Only title, message, img_url and
 * ButtonColor are read, and each is added only when its property is set. Output goes to standard
 * out, one block of lines per notification.
 */
package com.allevia.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The README's start (not in the default test run): the app started as the launcher does, then one push
 * message made of -Dtitle, -Dmessage, -Dimg_url and -DButtonColor; prints each notification the app posts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Start comes first so the messaging service is bound before any message is sent.
        Application app = PlayServices.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("started " + Robolectric.buildActivity(MainActivity.class, launch).setup().get());

        List<String> data = new ArrayList<>();
        // Builds the alternating key and value list that PlayServices.message expects, skipping
        // unset properties.
        for (String key : new String[] {"title", "message", "img_url", "ButtonColor"}) {
            if (System.getProperty(key) != null) {
                data.add(key);
                data.add(System.getProperty(key));
            }
        }
        // With no properties set, the message carries only its sender.
        PlayServices.message(data.toArray(new String[0]));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // waitFor gives up silently after about five seconds, leaving nothing to print.
        PlayServices.waitFor(() -> notifications.size() > 0);

        for (Notification notification : notifications.getAllNotifications()) {
            System.out.println("title:   " + notification.extras.getString(Notification.EXTRA_TITLE));
            System.out.println("text:    " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Eight hex digits print the colour as ARGB, for example #FFFF0000 for red.
            System.out.printf("colour:  #%08X%n", notification.color);
            System.out.println("style:   " + notification.extras.getString(Notification.EXTRA_TEMPLATE));
            List<String> buttons = new ArrayList<>();
            // A picture notification has null actions, so the guard keeps the loop from failing.
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    buttons.add(action.title.toString());
            System.out.println("buttons: " + buttons);
        }
    }
}
