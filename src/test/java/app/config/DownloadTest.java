package app.config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.config.media.DownloadItem;
import app.config.media.MediaUtils;
import c.f.c.j.ApiHelper;
import me.bellara.free.MainActivity;
import me.bellara.free.R;
import me.bellara.free.common.SharedApi;
import server.FileApiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    public FileApiServer server;
    public MainActivity main;
    public Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // an MPEG audio file: 20 frames, each a header FF FB 90 64 and 413 zero bytes
        byte[] mpeg = new byte[20 * 417];
        for (int i = 0; i < mpeg.length; i += 417) {
            mpeg[i] = (byte) 0xFF;
            mpeg[i + 1] = (byte) 0xFB;
            mpeg[i + 2] = (byte) 0x90;
            mpeg[i + 3] = 0x64;
        }
        Files.write(new File(music.getRoot(), "Blue Song.mp3").toPath(), mpeg);
        server = new FileApiServer(0, music.getRoot(), null);
        main = AppFixture.start(server);
        // Signing in stores oauth_token before any test searches or downloads.
        AppFixture.signIn(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public SharedApi service;

    /** Hands the intent to the test's one service, which returns while the download runs. */
    public void download(DownloadItem item, String requestUrl) {
        Intent intent = new Intent(app, SharedApi.class).putExtra("downloadItem", item).putExtra("REQUEST_URL", requestUrl);
        // Built and created once, so later calls reuse this instance while earlier downloads still
        // run.
        if (service == null) {
            service = Robolectric.buildService(SharedApi.class, intent).create().get();
        }
        service.onHandleIntent(intent);
    }

    /**
     * A download counts as finished once a media-scan broadcast names its exact path.
     */
    public boolean scanned(File file) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && file.getPath().equals(sent.getData().getPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadButtonAsksPermissionThenConfirmsAndStartsTheService() throws Exception {
        AppFixture.search(main, "blue");
        SearchFragment search = AppFixture.fragment(main, SearchFragment.class);
        // One served file matches "blue", hence one row.
        AppFixture.waitFor(() -> search.searchResultList.getChildCount() == 1);
        View download = search.searchResultList.getChildAt(0).findViewById(R.id.media_download);

        // Without storage permission the click only toasts: no dialog opens and no service starts.
        download.performClick();
        assertEquals(main.getString(R.string.message_permission_disallowed), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
        // A denial repeats the refusal toast; a grant changes the toast and sets
        // getWritePermission.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.message_permission_disallowed), ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.message_permission_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getWritePermission());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission held, the same click now opens the confirm dialog.
        download.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup sheet = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) sheet.getChildAt(0);
        // The third child of the dialog's first column is taken as the confirm button; its label
        // is checked before the click.
        Button ok = (Button) column.getChildAt(2);
        assertEquals(main.getString(R.string.label_neutral), ok.getText().toString());
        ok.performClick();

        // Confirming starts the service with the item and the unsigned download address of its id.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SharedApi.class.getName(), started.getComponent().getClassName());
        DownloadItem item = started.getParcelableExtra("downloadItem");
        assertEquals(FileApiServer.id("Blue Song.mp3"), item.id);
        // The name loses its extension; the service saves it with .mp3.
        assertEquals("Blue Song", item.fileName);
        assertEquals(ApiHelper.buildDownloadUrl(main, item.id), started.getStringExtra("REQUEST_URL"));
        assertEquals(main.getString(R.string.message_download), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serviceSavesTheFileIntoDownloadsTagsItAndAsksForAScan() throws Exception {
        DownloadItem item = new DownloadItem();
        item.id = FileApiServer.id("Blue Song.mp3");
        item.fileName = "Blue Song";
        item.url = ApiHelper.buildDownloadUrl(main, item.id);
        item.album = "Sky";
        item.genre = "Pop";
        item.year = "2019";
        item.track = "7";
        download(item, item.url);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Blue Song.mp3");
        AppFixture.waitFor(() -> scanned(saved));

        Tag tag = AudioFileIO.read(saved).getTag();
        // artist was never set on the item and is tagged "none".
        assertEquals("none", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Sky", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        // The saved file ends with exactly the served bytes; the tag sits in front of them.
        byte[] sent = Files.readAllBytes(new File(music.getRoot(), "Blue Song.mp3").toPath());
        byte[] audio = Files.readAllBytes(saved.toPath());
        assertArrayEquals(sent, java.util.Arrays.copyOfRange(audio, audio.length - sent.length, audio.length));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is left once the download is done.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aNameThatLeavesDownloadsWritesNothing() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadItem item = new DownloadItem();
        // A name with ".." must not reach outside Downloads: nothing is written there and no scan
        // is asked for.
        item.fileName = "../x";
        item.url = ApiHelper.buildDownloadUrl(main, FileApiServer.id("Blue Song.mp3"));
        download(item, item.url);
        // There is no broadcast to wait for, so the test sleeps, then drains the main looper
        // before checking.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(downloads.getParentFile(), "x.mp3").exists());
        assertFalse(scanned(new File(downloads, "../x.mp3")));
    }

    @Test
    public void aServerThatNeverAnswersGivesTheTimeOutToast() throws Exception {
        // The listener never accepts and two sockets already fill its backlog of 1, so the
        // download's request is left without an answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket first = new Socket(InetAddress.getLoopbackAddress(), silent.getLocalPort());
             Socket second = new Socket(InetAddress.getLoopbackAddress(), silent.getLocalPort())) {
            DownloadItem item = new DownloadItem();
            item.fileName = "late";
            item.url = "http://127.0.0.1:" + silent.getLocalPort() + "/download/1";
            download(item, item.url);
            // The wait covers the service's timeout; only the toast text is checked.
            AppFixture.waitFor(() -> main.getString(R.string.message_server_timeout).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void aCoverThatAnswersIsWrittenIntoItsOwnFileWhileASecondDownloadRuns() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(music.getRoot(), "cover.png"));
        DownloadItem item = new DownloadItem();
        item.fileName = "Covered";
        // The item's url is the signed cover address; the download address is passed separately
        // and names the audio.
        item.url = MediaUtils.signUrl(ApiHelper.buildDownloadUrl(main, FileApiServer.id("cover.png")), main);
        DownloadItem plain = new DownloadItem();
        plain.fileName = "Plain";
        plain.album = "Sea";
        // An id of no served file, so this cover fails to load.
        plain.url = ApiHelper.buildDownloadUrl(main, FileApiServer.id("no cover"));
        // Both downloads run in the one service instance at the same time.
        download(item, ApiHelper.buildDownloadUrl(main, FileApiServer.id("Blue Song.mp3")));
        download(plain, ApiHelper.buildDownloadUrl(main, FileApiServer.id("Blue Song.mp3")));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File saved = new File(downloads, "Covered.mp3");
        File other = new File(downloads, "Plain.mp3");
        AppFixture.waitFor(() -> scanned(saved) && scanned(other));
        Tag tag = AudioFileIO.read(saved).getTag();
        // Covered's album was never set and is tagged "none", while Sea on the other file shows
        // the tags were not swapped.
        assertEquals("none", tag.getFirst(FieldKey.ALBUM));
        assertTrue(tag.getFirstArtwork().getBinaryData().length > 0);
        Tag second = AudioFileIO.read(other).getTag();
        assertEquals("Sea", second.getFirst(FieldKey.ALBUM));
        // The failed cover still leaves the file tagged, only without artwork.
        assertNull(second.getFirstArtwork());
    }
}
