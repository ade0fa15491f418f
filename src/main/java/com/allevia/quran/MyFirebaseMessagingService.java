/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications, unless the
 * "receive_notification" preference is false. A message with a data payload is handed to an
 * AsyncTask, which downloads an optional image off the main thread and then posts either a
 * big-picture or a big-text notification. A message with only a notification payload is posted at
 * once in big-text style. Both paths share the service's fields: the scaled launcher icon is built
 * once and reused, and the title, body, image URL and color are written before each task is
 * created so that the task can copy them. Action buttons send SHARE, DELETE or TRANSLATE
 * broadcasts to NotificationReceiver, each carrying the notification's random id so the receiver
 * can cancel or replace it.
 */
package com.allevia.quran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.allevia.raad.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Title, body and image URL of the latest message. Every message overwrites them, which is why
     * sendNotification_picture copies them when it is constructed.
     */
    public String message, img_url, title;
    /**
     * Reset for each message and set when a data payload is present, so a message carrying both
     * payloads is shown only through the data path.
     */
    public boolean message_data = false;
    public Context context;
    /**
     * The launcher icon scaled to a third of its size, for example 192x192 becomes 64x64 through
     * integer division. It stays null if decoding fails, and then no large icon is set.
     */
    public Bitmap mNotificationIcon;
    /**
     * Accent color for notifications, green at first. It keeps its previous value when a message
     * has no "ButtonColor" or an unparsable one, because that failure is swallowed.
     */
    public int ButtonColor = Color.GREEN;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //check notifications preferences (if disabled => return)
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("receive_notification", true))
            return;

        //context
        context = getApplicationContext();

        // generate notification icon
        if(mNotificationIcon == null) {
            // Decoding and scaling are guarded, so an error or an OutOfMemoryError only costs the
            // large icon and does not drop the message.
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                mNotificationIcon = Bitmap.createScaledBitmap(icon, icon.getWidth()/3, icon.getHeight()/3, true);
            } catch (Exception | OutOfMemoryError e) {
            }
        }

        // get message data and convert to notification
        message_data = false;
        // Only a non-empty data map takes this path. An empty map falls through to the
        // notification-payload branch below.
        if (remoteMessage.getData().size() > 0) {

            //message contain data
            message_data = true;

            //form the message
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
            // img_url may be null or absent. The task then skips the download and posts a
            // text-only notification.
            img_url = remoteMessage.getData().get("img_url");

            //ColorButton
            try{
                // Color.parseColor throws on null or on an unknown format. For example, "#FF0000"
                // parses to red, while a missing key leaves ButtonColor unchanged.
                ButtonColor = Color.parseColor(remoteMessage.getData().get("ButtonColor"));
            } catch (Exception e){
            }

            // The task must be constructed after the fields above are set, because its field
            // initializers copy them at that moment. The image download then runs off the main
            // thread.
            new sendNotification_picture(getApplicationContext()).execute();
        }

        // if the message contain notification and no data
        if (!message_data && remoteMessage.getNotification() != null) {

            // Any failure while building or posting this notification is swallowed, so a malformed
            // message shows nothing rather than crashing the service.
            try {

                //form the message
                title = remoteMessage.getNotification().getTitle();
                message = remoteMessage.getNotification().getBody();

                Intent intent = new Intent(context, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A tap opens NotificationActivity, which brings up the main screen only when the
                // app has no task running.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                //Sound of notification
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // notification builder
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "admin_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentTitle(title)
                        .setColor(ButtonColor)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                // big text style
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.setBigContentTitle(title);
                bigStyle.bigText(message);
                bigStyle.setSummaryText(context.getString(R.string.app_name));
                notificationBuilder.setStyle(bigStyle);

                if (mNotificationIcon != null) {
                    notificationBuilder.setLargeIcon(mNotificationIcon);
                }

                // The random id, from 0 to 59999, names this notification and is placed in every
                // button intent so the receiver can cancel that exact one. If two messages draw
                // the same id, the later notification replaces the earlier.
                int id = new Random().nextInt(60000);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                //first button: delete & share notification
                Intent share_intent = new Intent();
                share_intent.setAction("SHARE");
                share_intent.putExtra("message", message);
                share_intent.putExtra("title", title);
                share_intent.putExtra("notificationId", id);
                share_intent.setClass(context, NotificationReceiver.class);
                // The request code comes from uptime in milliseconds cast to int. This keeps this
                // PendingIntent apart from the SHARE intents of earlier notifications, so
                // FLAG_UPDATE_CURRENT does not overwrite their extras.
                PendingIntent share_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), share_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent delete_intent = new Intent();
                delete_intent.setAction("DELETE");
                delete_intent.putExtra("notificationId", id);
                delete_intent.setClass(context, NotificationReceiver.class);
                PendingIntent delete_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), delete_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Share is built through Action.Builder, while delete is added directly. The
                // buttons therefore appear in the order share, then delete.
                NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(0, getString(R.string.share_notification), share_pendingIntent);
                builder.setAllowGeneratedReplies(true);
                NotificationCompat.Action act_share = builder.build();
                notificationBuilder.addAction(act_share);
                notificationBuilder.addAction(0, getString(R.string.delete), delete_pendingIntent);

                // support version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 on, a notification needs an existing channel. Creating
                    // "admin_channel" again with the same id does not add a second channel.
                    NotificationChannel channel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                //show the notification
                notificationManager.notify(id, notificationBuilder.build()); /*Notification manager displays the notification*/
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each new token triggers a subscription to the topic named by the package name, so messages
     * sent to that topic reach this install.
     */
    @Override
    public void onNewToken(String token) {
        // subscribe to the topic named after the app package
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
    }


    //async task for the picture notification
    public class sendNotification_picture extends AsyncTask {

        /**
         * Application context, used only to look up the notification service. The builder and
         * intents use the outer service's context field instead.
         */
        public Context ctx;
        // this message's values, kept from the next message's
        public String message = MyFirebaseMessagingService.this.message, img_url = MyFirebaseMessagingService.this.img_url, title = MyFirebaseMessagingService.this.title;
        /**
         * Copied at construction like the strings above, so a later message that changes the
         * service's color does not recolor this notification.
         */
        public int ButtonColor = MyFirebaseMessagingService.this.ButtonColor;

        public sendNotification_picture(Context context) {
            super();
            this.ctx = context;
        }

        /**
         * Returns the decoded image, or null when img_url is null, when the connection or read
         * fails (a malformed URL is also an IOException), or when the bytes are not a decodable
         * image. Connect and read timeouts of 75 seconds each bound the wait.
         */
        @Override
        public Object doInBackground(Object... args) {

            Bitmap bitmap = null;

            try {
                if (img_url != null) {
                    URL url = new URL(img_url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(75000);
                    connection.setReadTimeout(75000);
                    connection.setDoInput(true);
                    // After a failed connect or read, the stream and connection are not closed
                    // here. The method simply returns null.
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                }
            } catch (IOException ignored) {
            }
            return bitmap;
        }

        /**
         * Runs on the main thread once the download ends. A non-null bitmap gives a big-picture
         * notification with no buttons, and null gives a big-text notification with buttons.
         */
        @Override
        public void onPostExecute(Object result) {

            Bitmap bitmap = (Bitmap) result;
            super.onPostExecute(bitmap);

            try {
                // The id is drawn again here, in the same 0 to 59999 range, and is shared by this
                // notification and all of its buttons.
                int id = new Random().nextInt(60000);
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
                Intent intent = new Intent(context, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                //Sound of notification
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // notification builder
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "admin_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setColor(ButtonColor)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                // image - as big picture
                if (bitmap != null) {
                    // In picture style the body goes into the summary line beneath the image.
                    NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                    bigStyle.bigPicture(bitmap);
                    bigStyle.setSummaryText(message);
                    notificationBuilder.setStyle(bigStyle);
                }
                else{
                    // no image - as big text
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(message);
                    bigStyle.setSummaryText(context.getString(R.string.app_name));
                    notificationBuilder.setStyle(bigStyle);

                }

                // Reads the outer service's icon, which may still be null if decoding failed in
                // onMessageReceived.
                if (mNotificationIcon != null) {
                    notificationBuilder.setLargeIcon(mNotificationIcon);
                }

                //add buttons to the notification
                //share notification button
                //Share message
                if (bitmap == null) {
                    // Buttons are added only to text notifications. A notification with an image
                    // gets none.
                    Intent intent_share = new Intent();
                    intent_share.setAction("SHARE");
                    intent_share.putExtra("message", message);
                    intent_share.putExtra("title", title);
                    intent_share.putExtra("notificationId", id);
                    intent_share.setClass(context, NotificationReceiver.class);
                    PendingIntent share_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), intent_share, PendingIntent.FLAG_UPDATE_CURRENT);

                    //delete notification
                    Intent delete_intent = new Intent();
                    delete_intent.setAction("DELETE");
                    delete_intent.putExtra("notificationId", id);
                    delete_intent.setClass(context, NotificationReceiver.class);
                    PendingIntent delete_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), delete_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The delete action is added first. Translate may follow it, and share always
                    // comes last.
                    NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(0, getString(R.string.delete), delete_pendingIntent);
                    builder.setAllowGeneratedReplies(true);
                    NotificationCompat.Action act_delete = builder.build();
                    notificationBuilder.addAction(act_delete);

                    //translation notification button
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // The first system locale is turned into a string such as "en_US", and its
                        // first two characters are compared. "ar_EG" gives "ar", which skips the
                        // translate button, while "en_US" gives "en", which adds it.
                        Locale current = Resources.getSystem().getConfiguration().getLocales().get(0);
                        if(current.toString().substring(0, 2).equals("ar")) {
                        }
                        else{ //add translate button if android language different than (arabic)
                            Intent intent_translate = new Intent();
                            intent_translate.setAction("TRANSLATE");
                            intent_translate.putExtra("message", message);
                            intent_translate.putExtra("title", title);
                            intent_translate.putExtra("notificationId", id);
                            intent_translate.setClass(context, NotificationReceiver.class);
                            PendingIntent translate_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), intent_translate, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilder.addAction(0, getString(R.string.translate), translate_pendingIntent);
                        }
                    }
                    else{
                        // Before Android 7 there is only a single configuration locale, so the
                        // same two-letter check is applied to it.
                        Locale current = Resources.getSystem().getConfiguration().locale;
                        if(current.toString().substring(0, 2).equals("ar")) {
                        }
                        else{ //add translate button if android language different than (arabic)
                            Intent intent_translate = new Intent();
                            intent_translate.setAction("TRANSLATE");
                            intent_translate.putExtra("message", message);
                            intent_translate.putExtra("title", title);
                            intent_translate.putExtra("notificationId", id);
                            intent_translate.setClass(context, NotificationReceiver.class);
                            PendingIntent translate_pendingIntent = PendingIntent.getBroadcast(context, (int)SystemClock.uptimeMillis(), intent_translate, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilder.addAction(0, getString(R.string.translate), translate_pendingIntent);
                        }
                    }
                    // The share action is added after delete and any translate action, which sets
                    // its place in the button row.
                    notificationBuilder.addAction(0, getString(R.string.share_notification), share_pendingIntent);
                }

                // support version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The same channel setup as the notification-only path, done before notify so
                    // that on Android 8 and later the notification is not dropped.
                    NotificationChannel channel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                //show the notification
                notificationManager.notify(id, notificationBuilder.build()); /*Notification manager displays the notification*/
            } catch (Exception e) {
            }
        }
    }
}
