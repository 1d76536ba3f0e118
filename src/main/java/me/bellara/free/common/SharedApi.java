/*
 * Downloads a media file named by an intent into the public Downloads folder, shows its progress
 * in a notification, then writes ID3 tags into it and asks the media scanner to index it.
 * onHandleIntent reads a request URL and a DownloadItem from the intent and passes them to
 * downloadFile, which starts a BackgroundTask. The task's doInBackground saves the file, probes
 * the item's artwork URL and returns the saved path. onPostExecute then either hands artwork
 * loading to Glide and ArtworkCallback or calls writeMetadata directly. Progress and size are kept
 * on the task and on the DownloadItem it was given.
 */
package me.bellara.free.common;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.config.core.download.ArtworkCallback;
import app.config.core.download.BackgroundTask;
import app.config.media.DownloadItem;
import app.config.media.MediaUtils;

import app.support.util.log.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import me.bellara.free.R;

/**
 * IntentService delivers each intent to onHandleIntent on a worker thread, one intent at a time.
 */
public class SharedApi extends IntentService {

    /**
     * Inside the anonymous task below, totalMb and artworkLoaded resolve to the task's own fields
     * of the same names, not to these.
     */
    public int totalMb;
    public boolean artworkLoaded = false;
    /*handle current downloading task */
    public DownloadItem downloadItem;


    public SharedApi() {
        super("SharedApi");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String requestUrl = intent.getStringExtra("REQUEST_URL");
        // The latest intent's item; each download task keeps its own, so a second intent does not
        // change the one that an earlier task is still writing.
        downloadItem = intent.getParcelableExtra("downloadItem");
        // Without a URL nothing is downloaded; an exception while starting the download is printed
        // and swallowed, so the service goes on to later intents.
        if (requestUrl != null) {
            try {
                this.downloadFile(requestUrl,downloadItem);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds an anonymous BackgroundTask that captures requestUrl and downloadItem and starts it
     * with execute(); failures in creating or starting the task are printed, not thrown.
     */
    public void downloadFile(final String requestUrl, final DownloadItem downloadItem) {
        final OutputStreamWriter out = new OutputStreamWriter(System.out);
        try {
            new BackgroundTask() {
                public NotificationCompat.Builder notificationBuilder;
                public NotificationManager mNotifyManager;
                // The low 32 bits of the current time in milliseconds, so tasks created at
                // different moments usually post separate notifications instead of replacing one
                // another.
                public int notificationID = (int) System.currentTimeMillis();
                // This task's own size and artwork answer, apart from any other download running.
                public int totalMb;
                public boolean artworkLoaded = false;

                // Must run before sendNotification, which uses notificationBuilder and
                // mNotifyManager; if this fails they stay null, and sendNotification's own catch
                // then swallows each failed update.
                public final void initNotification(String path) {
                    Logger.debug("initNotification () @", this.getClass());
                    try {
                        // Channel id and name are both the package name, so every download shares
                        // one low-importance channel.
                        final String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
                        String channelName = getApplicationContext().getPackageName();
                        NotificationCompat.Builder builder;
                        /*android 8.0 and above supports notification channels */
                        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                            NotificationChannel notificationChannel = new NotificationChannel(
                                    NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                            notificationChannel.setShowBadge(false);
                            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotifyManager.createNotificationChannel(notificationChannel);
                            builder = new NotificationCompat.Builder(getBaseContext(), NOTIFICATION_CHANNEL_ID);
                            builder.setSmallIcon(R.drawable.ic_launcher_round);
                            builder.setContentTitle(path);

                            // The content intent wraps an empty Intent with request code 0 and
                            // FLAG_UPDATE_CURRENT, so all downloads share one PendingIntent that
                            // each new notification refreshes.
                            Intent fullScreenIntent = new Intent();
                            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            final PendingIntent fullScreenPendingIntent = PendingIntent
                                    .getActivity(getBaseContext(), 0, fullScreenIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(fullScreenPendingIntent);
                        }
                        /*older android versions without notification channels */
                        else {
                            mNotifyManager = (NotificationManager)
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                            builder = new NotificationCompat.Builder(getBaseContext(), NOTIFICATION_CHANNEL_ID);
                            builder.setSmallIcon(R.drawable.ic_launcher_round);
                            builder.setContentTitle(path);
                            Intent fullScreenIntent = new Intent();
                            final PendingIntent fullScreenPendingIntent = PendingIntent
                                    .getActivity(getBaseContext(), 0, fullScreenIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(fullScreenPendingIntent);
                        }
                        notificationBuilder = builder;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Object doInBackground() {
                    try {
                        // The address actually fetched comes from MediaUtils.buildRequestUrl
                        // applied to the raw request URL.
                        URL mUrl = new URL(MediaUtils.getInstance(getApplicationContext()).buildRequestUrl(requestUrl));
                        HttpURLConnection httpCon = (HttpURLConnection)
                                mUrl.openConnection();
                        httpCon.setRequestMethod("GET");
                        httpCon.setRequestProperty("Authorization", "OAuth");
                        httpCon.setRequestProperty("oauth_version", "1.0");
                        httpCon.setRequestProperty("Content-Type", "audio/mpeg");
                        httpCon.setRequestProperty("Accept-Ranges", "bytes");
                        httpCon.setRequestProperty("Content-Range", "bytes 100-64656926/64656927");
                        httpCon.setRequestProperty("mime-type", "audio/mpeg");
                        // Only connecting is limited to 10 s; a timeout throws
                        // SocketTimeoutException, which the catch below turns into a time_out
                        // broadcast.
                        httpCon.setConnectTimeout(10000);
                        // Any status other than 200, including 206, returns null, so onPostExecute
                        // does nothing for this download.
                        if (HttpURLConnection.HTTP_OK != httpCon.getResponseCode()) {
                            return null;
                        }
                        String filename = downloadItem.fileName;
                        File folder =
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS);
                        if (!folder.exists() || folder.isDirectory()) {
                            folder.mkdirs();
                        }
                        // The name gets ".mp3" unless it already contains one of four extensions
                        // anywhere: "song" becomes "song.mp3", while "clip.mp4" and "a.mp3.part"
                        // are kept as they are.
                        String fileNameFinal = filename + ".mp3";
                        if (filename.contains(".mp3")) {
                            fileNameFinal = filename;
                        }
                        if (filename.contains(".mp4")) {
                            fileNameFinal = filename;
                        }
                        if (filename.contains(".avi")) {
                            fileNameFinal = filename;
                        }
                        if (filename.contains(".flac")) {
                            fileNameFinal = filename;
                        }

                        // The file is resolved against the Downloads folder and its canonical path
                        // must stay inside it; a fileName of "../notes" gives "notes.mp3" in the
                        // parent folder, so the method disconnects and returns null.
                        final File file = new File(folder, fileNameFinal);
                        String folderPath = folder.getCanonicalPath();
                        // The trailing separator keeps a sibling folder whose name starts with the
                        // same text, such as "Download2", from passing the prefix test.
                        if (!folderPath.endsWith(File.separator)) {
                            folderPath = folderPath + File.separator;
                        }
                        if (!file.getCanonicalPath().startsWith(folderPath)) {
                            httpCon.disconnect();
                            return null;
                        }
                        // An existing file of the same name is truncated and overwritten.
                        FileOutputStream fileOutput = new FileOutputStream(file);

                        InputStream inputStream = httpCon.getInputStream();
                        byte[] buffer = new byte[4096];
                        int bufferLength;
                        long total = 0;
                        int count = 1;
                        // getContentLength gives -1 when the server sends no length or the length
                        // does not fit in an int; totalMb then becomes 0.
                        long totalSize = httpCon.getContentLength();
                        long startTime = System.currentTimeMillis();
                        // The notification is created only after the response was 200 and the
                        // output file is open, titled with the unmodified fileName.
                        initNotification(filename);

                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            total += bufferLength;
                            // The total size in whole MiB; e.g. 64,656,927 bytes give 61.
                            totalMb = (int) (totalSize / Math.pow(1024.0, 2.0));
                            double currentMb;
                            currentMb = total / Math.pow(1024.0, 2.0);
                            // Rounded to the nearest whole MiB, e.g. 1.6 MiB is reported as 2.
                            double downloaded = Math.round(currentMb);

                            // Percentage done, e.g. 2 MiB of 8 MiB gives 25.
                            // Without a content length (-1) it stays 0 until the end.
                            final long percentDone = totalSize > 0 ? (total * 100 / totalSize) : 0;
                            final long timeMls = System.currentTimeMillis();
                            final long elapsedTime = timeMls - startTime;
                            downloadItem.totalMb = totalMb;

                            // Updates are throttled to roughly one per second: at 1.2 s the first
                            // fires and count becomes 2; if a read then stalls until 5 s, the
                            // following chunks each fire an update until count passes the elapsed
                            // seconds.
                            if (elapsedTime > 1000 * count) {
                                count += 1;
                                downloadItem.setProgress((int) percentDone);
                                downloadItem.downloadedMb = (int) downloaded;
                                /*update notification progress */
                                sendNotification(downloadItem);
                            }
                            // Progress is updated before the chunk is written, so the reported
                            // numbers already include this chunk.
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                        fileOutput.flush();
                        fileOutput.close();
                        inputStream.close();
                        httpCon.disconnect();
                        /*update notification progress */
                        downloadItem.setProgress(100);
                        // The final update reuses the same notification ID, so it replaces the
                        // progress notification with a full bar.
                        sendNotification(downloadItem);
                        /*validate artwork image url */
                        HttpURLConnection verifyCon = (HttpURLConnection)
                                new URL(downloadItem.getUrl()).openConnection();
                        // Only a 2xx response lets onPostExecute load artwork.
                        artworkLoaded = false;
                        // Any IOException from this probe falls to the generic catch, so the
                        // method returns null even though the file is already saved, and no tags
                        // are written or scan requested.
                        if (verifyCon.getResponseCode() >= 200 && verifyCon.getResponseCode() < 300) {
                            artworkLoaded = true;
                        }
                        verifyCon.disconnect();
                        return file.getAbsolutePath();

                    } catch (SocketTimeoutException connEx) {
                        connEx.printStackTrace();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("query_result");
                        broadcastIntent.putExtra("query_result", "time_out");
                        sendBroadcast(broadcastIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }


                @Override
                public void onPostExecute(Object o) {
                    // Null comes from every failure path in doInBackground, so such downloads get
                    // neither tags nor a media scan.
                    String mMediaPath = (String) o;
                    if (mMediaPath == null) {
                        return;
                    }
                    try {
                        /*start write metadata */
                        if (artworkLoaded) {
                            // Artwork is fetched from the item's URL and handed to ArtworkCallback
                            // with the file path and this task's item.
                            final RequestBuilder<Bitmap> artworkBuilder = Glide
                                    .with(getBaseContext()).asBitmap();
                            artworkBuilder.load(downloadItem.getUrl());
                            artworkBuilder.into(new ArtworkCallback(SharedApi.this, mMediaPath, downloadItem));

                        } else {
                            writeMetadata(downloadItem, mMediaPath, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If setting up the Glide request throws, the tags are still written,
                        // without artwork.
                        writeMetadata(downloadItem, mMediaPath, null);
                    }
                }

                // Draws a determinate bar out of 100 from the item's progress and reposts under
                // notificationID, replacing this task's earlier notification.
                public final void sendNotification(DownloadItem downloadItem) {
                    Logger.debug("sendNotification () @", this.getClass());
                    try {
                        /*progress bar */
                        notificationBuilder.setProgress(100, downloadItem.progress, false);
                        notificationBuilder.setContentText(getString(R.string.message_downloading));
                        mNotifyManager.notify(notificationID, notificationBuilder.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.execute();

            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the file at rawPath with the item's album, genre, artist, year and track plus optional
     * cover art; any failure, including a file that does not read as an MP3File, is printed and
     * tagging stops, but the scan broadcast at the end still goes out.
     */
    public final void writeMetadata(final DownloadItem songInfo, String rawPath, final Bitmap bm) {

        try {
            final TagOptionSingleton mConfig = TagOptionSingleton.getInstance();
            mConfig.setAndroid(true);
            final File mfile = new File(rawPath);
            if (!mfile.canWrite()) {
                mfile.setWritable(true);
            }
            final MP3File mMp3File = (MP3File) AudioFileIO.read(mfile);
            Tag tag = mMp3File.getTag();
            // A file without a tag gets a new ID3v2.4 tag attached before fields are set.
            if (tag == null) {
                tag = new ID3v24Tag();
                mMp3File.setTag(tag);
            }
            // The bitmap is re-encoded as JPEG at quality 100; existing artwork is removed first,
            // and the artwork built from the file has its image data replaced by these bytes.
            if (bm != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                tag.deleteArtworkField();
                final AndroidArtwork cover = AndroidArtwork.createArtworkFromFile(mfile);
                cover.setBinaryData(byteArray);
                tag.setField(cover);
            }

            // Empty album, genre or artist strings are stored as "none"; a null one throws and is
            // caught, so no fields are written.
            String album = songInfo.album.length() > 0 ? songInfo.album : "none";
            String genre = songInfo.genre.length() > 0 ? songInfo.genre : "none";
            String artist = songInfo.artist.length() > 0 ? songInfo.artist : "none";
            String year = songInfo.year + "";
            String trackNum = songInfo.track + "";
            year = year.length() > 0 ? year : "none";
            trackNum = trackNum.length() > 0 ? trackNum : "none";
            tag.setField(FieldKey.YEAR, year);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.GENRE, genre);
            tag.setField(FieldKey.TRACK, trackNum);
            tag.setField(FieldKey.ARTIST, artist);
            // All fields are committed to the file in this one write; an exception before it
            // leaves the file's tags unchanged.
            AudioFileIO.write(mMp3File);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the media scanner is asked to index the file whether or not
        // tagging succeeded.
        final Context context = getApplicationContext();
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(rawPath)));
        context.sendBroadcast(scanFileIntent);
    }
}
