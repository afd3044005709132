/*
 * Copies one audio item's sound into the shared ringtones, notifications or alarms folder,
 * registers it with the media store and makes that entry the system default for the chosen type.
 * The item, asset folder and type come from the intent's extras, and each intent is handled on the
 * IntentService worker thread. From Android Q on, the media store creates the file and opens the
 * stream. Before Q, the file is written directly and its path is stored in the DATA column. Either
 * way the service ends with one local broadcast: RINGTONE_SET on success, or ERROR carrying the
 * exception's message.
 */
package com.evtatra.pestrepellentsound;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound into the
 * shared folder of that type, adds it to the media store and sets it as that type's default.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        // The name passed to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.evtatra.pestrepellentsound.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evtatra.pestrepellentsound.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the item becomes the phone ringtone.
        int type = intent.getIntExtra("com.evtatra.pestrepellentsound.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        Uri entry;
        try
        {
            // Any type other than alarm or notification, such as TYPE_ALL, lands in the ringtones
            // folder.
            String directoryName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The same name serves as the new file's name and as the input for guessing the MIME
            // type below.
            String name = AudioItem.getCacheName(item.uri);
            // The folder prefix only matters for assets: folder "sounds" and uri "a.mp3" open
            // "sounds/a.mp3". A URL item is opened from item.uri as it stands.
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            // The source is opened before the inner try, so a failure here leaves no stream to
            // close and goes straight to the catch.
            InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
            try
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                String mimeType = URLConnection.guessContentTypeFromName(name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
                // For the three known types exactly one of these flags is true; for any other type
                // all three are false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // The media store makes the file in the shared folder and opens it for us.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                    // Inserting first makes the media store create the file, and the returned
                    // entry is what opens the output stream.
                    entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(entry);
                }
                else
                {
                    File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                    // The result of mkdirs is ignored; a folder that already exists is left as it
                    // is.
                    directory.mkdirs();
                    File file = new File(directory, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getPath());
                    out = new FileOutputStream(file);
                    // The insert comes after the file is opened but before any bytes are written,
                    // and the null check below runs only after both streams are closed.
                    entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                try
                {
                    byte[] buffer = new byte[8192];
                    // Data is copied in 8 KB chunks until read returns -1.
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                    {
                        out.write(buffer, 0, count);
                    }
                }
                finally
                {
                    // The finally blocks close the output first and then the input, even when a
                    // read or write throws.
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
            // A rejected insert is turned into an IOException, so it reaches the same ERROR
            // broadcast as a failed copy.
            if (entry == null)
            {
                throw new IOException("The media store did not take " + item.title);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            result = new Intent("com.evtatra.pestrepellentsound.SetRingtoneService.RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent("com.evtatra.pestrepellentsound.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra("com.evtatra.pestrepellentsound.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The category means a receiver's filter must list CATEGORY_DEFAULT to match either
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
