/*
 * Runs AudioCacheService's downloads, cancels, saves, loads and merges against a local HTTP server
 * under Robolectric. Tests either send started intents or call the service directly, then wait on
 * the host until a recorded broadcast or an item status arrives. The gate latch is handed to the
 * server so a test can cancel or switch caches while a download sits in DOWNLOADING, and release
 * it afterwards.
 */
package com.evnetro.ranumondal;

import static com.evnetro.ranumondal.AudioCacheServiceTest.CACHE;
import static com.evnetro.ranumondal.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    private static final String SONG = "http://localhost:8080/song.wav";

    private final ServiceHost host = new ServiceHost();
    private final Context context = RuntimeEnvironment.getApplication();
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer audio;

    @After
    public void stopAudioHost() {
        // Counted down before the server stops so a response still held on the gate can finish.
        gate.countDown();
        if (audio != null) {
            audio.stop(0);
        }
    }

    private String serve(String contentType, CountDownLatch waitFor) throws Exception {
        // 40000 bytes of zeros, so a finished download's file length is expected to be exactly
        // 40000.
        audio = ServiceHost.serve(contentType, new byte[40000], waitFor);
        return ServiceHost.url(audio, "tone.wav");
    }

    /**
     * Sends one started intent with a single string extra; both names get the shared prefixes.
     */
    private void startCache(String action, String extra, String value) {
        context.startService(new Intent(CACHE + "action." + action, null, context, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    @Test
    public void downloadCachesTheFileOnceAndRefusesAWebPage() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> events = ServiceHost.record(CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR");
        String url = serve("audio/x-wav", null);

        startCache("DOWNLOAD", "FROM_URI", url);
        // Waiting by count keeps each step's broadcast at a known index in events.
        host.runUntil(() -> events.size() == 1);
        String path = service.getLocalPath(url);
        assertEquals(CACHE + "broadcast.DOWNLOADED", events.get(0).getAction());
        assertEquals(url, events.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, events.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals(40000, new File(path).length());
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(url, service.getUriForPath(path));
        // Foreground is expected to have stopped once the download finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URL again should be answered from the cache as ALREADY_IN_CACHE.
        startCache("DOWNLOAD", "FROM_URI", url);
        host.runUntil(() -> events.size() == 2);
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", events.get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A text/html reply is refused: status ERROR and no file left at the local path the
        // service assigned.
        audio.stop(0);
        String page = serve("text/html", null);
        startCache("DOWNLOAD", "FROM_URI", page);
        host.runUntil(() -> events.size() == 3);
        assertEquals(CACHE + "broadcast.ERROR", events.get(2).getAction());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getLocalPath(page)).exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = serve("audio/x-wav", gate);

        service.queueDownload(url);
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // The cancel is delivered while the transfer is held; only then is the gate released, so
        // the worker meets the cancel mid-download and no file may remain.
        service.cancelDownload(url);
        host.deliver();
        gate.countDown();
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);

        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void aSavedCacheLoadsBackInANewProcessAndIsNotSavedAgainUnchanged() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> saved = ServiceHost.record(CACHE + "broadcast.SAVED");

        service.setCached(SONG, true);
        service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        // First save of songs; then the same save with ONLY_IF_CHANGED should start no service,
        // since nothing changed in between.
        startCache("SAVE_CACHE", "FILENAME", "songs");
        host.runUntil(() -> !saved.isEmpty());
        context.startService(new Intent(CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.deliver();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A second ServiceHost stands for a new process; the entry queued before selecting songs
        // must survive the load, so loading merges into the current map.
        ServiceHost process = new ServiceHost();
        AudioCacheService next = process.service(AudioCacheService.class);
        List<Intent> loaded = ServiceHost.record(CACHE + "broadcast.LOADED");
        next.setStatus("http://localhost:8080/mine.wav", CacheItem.Status.QUEUED);
        next.selectCache("songs");
        process.runUntil(() -> !loaded.isEmpty());
        assertTrue(next.contains("http://localhost:8080/mine.wav"));
        assertTrue(next.isCached(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getItem(SONG).status);
    }

    @Test
    public void mergeCacheFoldsInAFileOnceAndRemembersAMissingOne() throws Exception {
        // The other file holds one cached SONG, written in the map's own format.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached(SONG, true);
        try (OutputStream out = context.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> loaded = ServiceHost.record(CACHE + "broadcast.LOADED");
        service.setStatus("http://localhost:8080/mine.wav", CacheItem.Status.QUEUED);

        service.mergeCache("other");
        // A successful merge is expected to delete the merged file after loading.
        host.runUntil(() -> !loaded.isEmpty() && !context.getFileStreamPath("other").exists());
        assertTrue(service.isCached(SONG));
        assertTrue(service.contains("http://localhost:8080/mine.wav"));

        // Merging other again starts no service, as its file is gone.
        service.mergeCache("other");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        service.mergeCache("missing");
        // A missing file is remembered in shared preferences under notfound_ plus its name, so the
        // second try starts no service and LOADED stays at one.
        host.runUntil(() -> context.getSharedPreferences("AudioCacheService", 0).contains("notfound_missing"));
        service.mergeCache("missing");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(1, loaded.size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> events = ServiceHost.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.DOWNLOADED");
        String url = serve("audio/x-wav", gate);

        // The download starts under cache file first and is held; selecting second then produces
        // the first event, before the gate is released.
        service.selectCache("first");
        service.queueDownload(url);
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        String path = service.getLocalPath(url);
        service.selectCache("second");
        host.runUntil(() -> events.size() == 1);
        gate.countDown();
        host.runUntil(() -> events.size() == 2);

        // Once released, the finished download goes to first, not to the now selected second map:
        // first holds it cached at the original path with status DOWNLOADED.
        assertEquals(CACHE + "broadcast.DOWNLOADED", events.get(1).getAction());
        assertFalse(service.contains(url));
        try (InputStream in = context.openFileInput("first")) {
            AudioCacheMap first = AudioCacheMap.read(in);
            assertTrue(first.isCached(url));
            assertEquals(path, first.getLocalPath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        }
    }
}
