package ixlatia.ncsmusic.ncsmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import ixlatia.ncsmusic.stubs.StandInServer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private LoadResult result;
    private String errorUri;
    private int errorCode;
    private TrackInfo info;
    /**
     * Set only by onResult and onTrackInfo and never cleared by run, so a test that runs a second
     * task must reset it first.
     */
    private boolean delivered;

    private final MetadataLookupTask.ResultListener statusListener = new MetadataLookupTask.ResultListener() {
        @Override
        public void onResult(LoadResult status) {
            result = status;
            delivered = true;
        }

        @Override
        public void onError(String uri, int code) {
            errorUri = uri;
            errorCode = code;
        }
    };
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo tags) {
            info = tags;
            delivered = true;
        }
    };

    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        // Runs doInBackground on the calling thread inside execute, while onPostExecute is still
        // posted to the paused main looper; the two delivered checks rely on that split.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        task.execute(params);
        assertFalse(delivered);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered);
    }

    @Test
    public void lookupGivesTheStreamServersCounts() throws Exception {
        StandInServer server = StandInServer.start(8642);
        HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8642/stream").openConnection();
        try {
            InputStream in = listener.getInputStream();
            in.read();
            run(new MetadataLookupTask(statusListener), "http://127.0.0.1:8642/stream");
            assertEquals(0, errorCode);
            assertEquals(1, result.status);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(1, result.peakListeners);
            assertEquals(StandInServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(StandInServer.BITRATE, result.bitrate);
            assertEquals("one.ogg", result.getSongTitle());
        } finally {
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void pageThatIsNoStatusPageIsReportedAndGivesEmpty() throws Exception {
        byte[] page = Files.readAllBytes(Paths.get("stubs/files/page.html"));
        // Port 0 lets the system pick a free port; this server answers every path, /stream
        // included, with the same HTML page.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        other.start();
        String uri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try {
            run(new MetadataLookupTask(statusListener), uri);
        } finally {
            other.stop(0);
        }
        assertEquals(uri, errorUri);
        assertTrue(errorCode == -1 || errorCode == -3);
        assertSame(LoadResult.empty(), result);
    }

    @Test
    public void unreachableServerGivesAnotherCodeAndEmpty() throws Exception {
        // Binding to port 0 and closing again yields a port that nothing listens on, so the
        // connection fails instead of returning a wrong page. The code must then differ from 0, -1
        // and -3.
        ServerSocket socket = new ServerSocket(0);
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        run(new MetadataLookupTask(statusListener), uri);
        assertEquals(uri, errorUri);
        assertNotEquals(0, errorCode);
        assertNotEquals(-1, errorCode);
        assertNotEquals(-3, errorCode);
        assertSame(LoadResult.empty(), result);
    }

    @Test
    public void localTaskGivesTheFileTagsAndClosesTheDescriptor() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        Files.write(file.toPath(), new byte[100]);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor covers bytes 10 to 59 of the 100-byte file. The shadow's key uses the
        // same descriptor, offset and length, so tags come back only if the task hands the
        // retriever that start offset and length.
        AssetFileDescriptor fd = new AssetFileDescriptor(pfd, 10, 50);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 10, 50);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        run(new LocalTrackInfoTask(tagListener), fd);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2020", info.year);
        // Closing an AssetFileDescriptor closes its ParcelFileDescriptor, so an invalid descriptor
        // here shows that the task closed it.
        assertFalse(pfd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTaskGivesTheTagsOrNullOnFailure() {
        String uri = "http://127.0.0.1:8642/audio/one.ogg";
        // The shadow answers for this exact URI string, so the tags need no running server.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        run(new RemoteTrackInfoTask(tagListener), uri);
        assertEquals("Artist", info.artist);

        String broken = "http://127.0.0.1:8642/audio/two.ogg";
        // The retriever now throws for this URI; the task must still deliver, passing null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        // info still holds the first track's tags here, so assertNull shows that the failure
        // overwrote them with null.
        delivered = false;
        run(new RemoteTrackInfoTask(tagListener), broken);
        assertNull(info);
    }
}
