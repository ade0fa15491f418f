/*
 * Handles the SHARE, DELETE and TRANSLATE broadcasts sent by notification buttons. Share opens a
 * plain-text chooser with the title and message, then cancels the notification. Delete only
 * cancels it. Translate, when online, sends the message to a remote service through an AsyncTask
 * and replaces the original notification under the same id with the result. When offline it shows
 * a no-connection notice under that id instead. The receiver keeps the id and context in fields so
 * the task's callback posts to the right notification.
 */
package com.allevia.quran;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.allevia.quran.util.Utils;
import com.allevia.raad.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Id of the notification being translated. It is set before the task starts and read in
     * JsonTask_translate.onPostExecute, so the value belongs to this receiver instance.
     */
    public int notification_id;
    public Context ctx;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored, and an action outside the three cases passes
        // through the switch with no effect.
        if (intent == null || intent.getAction() == null)
            return;

        ctx = context;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        switch (intent.getAction()) {
            case "SHARE":
                String message = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.app_name));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);
                // If the id extra is missing, the default 6000 is cancelled instead.
                notificationManager.cancel(intent.getIntExtra("notificationId", 6000));
                try {
                    // unregisterReceiver throws IllegalArgumentException when this instance was
                    // not registered through registerReceiver. That case is only logged.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            case "DELETE":
                notificationManager.cancel(intent.getIntExtra("notificationId", 6000));
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            case "TRANSLATE":
                //translate notification
                notification_id = intent.getIntExtra("notificationId", 6000);
                // When offline, no request is made, and the else branch replaces the notification
                // with a no-connection notice.
                if(App.isConnected(ctx)){
                    // A fixed Arabic suffix is appended to the message before it is sent for
                    // translation.
                    String trans_text = intent.getStringExtra("message") + "ترجمة بواسطة جووجل";

                    try {
                        // URL-encoding lets spaces and non-ASCII text pass as a query value, for
                        // example a space becomes "+". If encoding fails, an empty text is sent.
                        trans_text = URLEncoder.encode(trans_text,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        trans_text = "";
                    }

                    String lang;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // The full locale string, such as "en_US", is passed unchanged as the
                        // target language.
                        lang = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
                    }
                    else {
                        lang = Resources.getSystem().getConfiguration().locale.toString();
                    }
                    String link;
                    try {
                        // The source language is fixed to Arabic. If Utils.coco throws
                        // IllegalArgumentException, the exception is swallowed and no request is
                        // made.
                        link = Utils.coco("http://qurananowo.aHR0cHM6Ly9nYWlBvqyplbHNvZnQuY29tL3RyYW5zbGF0ZS5waHA/dXNlcm5hbWU9VTg3dkMzX2kyM3pvcHczJnBhc3N3b3JkPWpuaHloVWpoODlJaiZzb3VyY2VUZXh0PQ==Ypnqu.com:9181")+ trans_text + "&sourcelanguage=ar&target=" + lang;
                        new JsonTask_translate().execute(link);
                    } catch (IllegalArgumentException e) {
                    }
                }
                else{
                    // This replaces the original notification under the same id, and sets no
                    // channel of its own, relying on "admin_channel" created when the message
                    // arrived.
                    Intent mIntent = new Intent(ctx, NotificationActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, mIntent, PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "admin_channel");
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setContentIntent(pendingIntent);
                    String trans = context.getString(R.string.no_internet_connection);
                    NotificationCompat.BigTextStyle bigStyle_untranslated = new NotificationCompat.BigTextStyle();
                    bigStyle_untranslated.bigText(trans);
                    bigStyle_untranslated.setSummaryText(context.getString(R.string.app_name));
                    builder.setStyle(bigStyle_untranslated);
                    builder.setContentText(trans);
                    notificationManager.notify(notification_id, builder.build());
                }
                break;
        }
    }



    //translation part
    public class JsonTask_translate extends AsyncTask {

        //fetch the translation response from the given link
        @Override
        public Object doInBackground(Object... params) {
            // Receives the request link as params[0]. It returns the whole response body, or null
            // on any I/O failure.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0].toString());

                // get url page and convert to string

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.setUseCaches(false);

                InputStream stream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Every line, including the last, gets a trailing "\n", so a one-line body "{...}"
                // comes back as "{...}\n".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both success and failure, closing the connection and reader even after
                // the return above.
                if (urlConnection != null)
                    urlConnection.disconnect();
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result) {
            // A null result, a body that is not JSON, or a body with no "result" key throws, and
            // the exception is swallowed. The original notification then stays as it was.
            String jsonString = (String) result;
            try{
                super.onPostExecute(jsonString);
                String translate_string = new JSONObject(jsonString).getString("result");
                // A translation shorter than 30 characters is treated as a failure. For example, a
                // 12-character result is replaced by the translation-problem text.
                if(translate_string.length() < 30)
                    translate_string = ctx.getString(R.string.translation_problem);

                Intent cintent = new Intent(ctx, NotificationActivity.class);
                cintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, cintent, PendingIntent.FLAG_ONE_SHOT);
                NotificationManager mNotification = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "admin_channel");
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setContentIntent(pendingIntent);
                NotificationCompat.BigTextStyle bigStyle_translated = new NotificationCompat.BigTextStyle();
                bigStyle_translated.bigText(translate_string);
                bigStyle_translated.setSummaryText(ctx.getString(R.string.app_name));
                mBuilder.setStyle(bigStyle_translated);
                mBuilder.setContentText(translate_string);
                // Posting under notification_id replaces the notification whose translate button
                // was pressed.
                mNotification.notify(notification_id, mBuilder.build());


            }
            catch (Exception e){
                //error in getting translation
            }
        }
    }
}
