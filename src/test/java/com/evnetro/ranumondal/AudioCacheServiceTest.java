/*
 * Drives AudioCacheService under Robolectric, both through the LocalBinder from onBind and through
 * started intents, and checks deletion, status broadcasts and least-recently-used eviction. Most
 * tests register an AudioCacheMap under songs, select it, and wait on the host until the expected
 * broadcast has been recorded.
 */
package com.evnetro.ranumondal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's action, broadcast and extra names; AudioCacheWorkersTest imports
     * both, so a change here reaches both suites.
     */
    static final String CACHE = "com.evnetro.ranumondal.AudioCache.";
    static final String EXTRA = "com.evnetro.ranumondal.extra.";
    private static final String SONG = "http://localhost:8080/song.wav";

    private final ServiceHost host = new ServiceHost();
    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService service = host.service(AudioCacheService.class);

        // The cast is unchecked because the type argument is erased at run time.
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    // A cache file "name" whose map holds url as cached at a file that exists.
    private File selectCacheHolding(AudioCacheService service, AudioCacheMap map, String url) throws Exception {
        File file = new File(map.makeLocalPath(url));

        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so a file left over from an earlier
        // test fails here.
        assertTrue(file.createNewFile());
        map.setLocalPath(url, file.getPath());
        map.setCached(url, true);
        AudioCacheService.registerCache("songs", map);
        service.selectCache("songs");
        return file;
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception {
        AudioCacheService service = bind();
        File file = selectCacheHolding(service, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null), SONG);
        List<Intent> deleted = ServiceHost.record(CACHE + "broadcast.DELETED");

        // The unknown URL is sent first; only SONG should produce a DELETED broadcast, and the
        // unknown one should not be added to the cache.
        for (String url : new String[] {"http://localhost:8080/other.wav", SONG}) {
            context.startService(new Intent(CACHE + "action.DELETE", null, context, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", url));
        }
        host.runUntil(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
        // A deleted entry stays in the cache with status READY rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);
        assertEquals(SONG, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, deleted.size());
        assertFalse(service.contains("http://localhost:8080/other.wav"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService service = bind();
        File file = selectCacheHolding(service, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null), SONG);
        List<Intent> deleted = ServiceHost.record(CACHE + "broadcast.DELETED");

        // onDestroy runs while the delete may still be pending; the broadcast and the file removal
        // are still expected after it.
        assertTrue(service.deleteCached(SONG));
        service.onDestroy();
        host.runUntil(() -> !deleted.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void aBoundCallerReadsTheCacheAndHearsEachStatusChangeOnce() {
        AudioCacheService service = bind();
        List<Intent> changes = ServiceHost.record(CACHE + "broadcast.STATUS_CHANGE");

        service.setProgressAndStatus(SONG, 40, CacheItem.Status.DOWNLOADING);
        // The repeated DOWNLOADING and setCached change no status, so exactly one STATUS_CHANGE is
        // expected, though progress came with the first call.
        service.setStatus(SONG, CacheItem.Status.DOWNLOADING);
        service.setCached(SONG, true);
        host.runUntil(() -> !changes.isEmpty());

        assertEquals(1, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isCached(SONG));
        assertEquals(40, service.getItem(SONG).progress);
        // Unknown URLs and paths give an empty string, not null.
        assertEquals("", service.getLocalPath("http://localhost:8080/unknown.wav"));
        assertEquals("", service.getUriForPath("/nowhere.wav"));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheLeastRecentlyUsedEntry() throws Exception {
        AudioCacheService service = bind();
        // A map of size 2 that already holds SONG.
        File file = selectCacheHolding(service, new AudioCacheMap(2, null), SONG);
        List<Intent> deleted = ServiceHost.record(CACHE + "broadcast.DELETED");

        // Trace: SONG, then b; getItem touches SONG so b becomes oldest; adding c makes three
        // entries and b, never cached, is dropped without a DELETED broadcast.
        service.setStatus("http://localhost:8080/b.wav", CacheItem.Status.QUEUED);
        service.getItem(SONG);
        service.setStatus("http://localhost:8080/c.wav", CacheItem.Status.QUEUED);
        host.runUntil(() -> true);
        assertFalse(service.contains("http://localhost:8080/b.wav"));
        assertTrue(deleted.isEmpty());

        // Now c and d are newer than SONG, so SONG is dropped, and being cached its file is
        // deleted and reported.
        service.setStatus("http://localhost:8080/d.wav", CacheItem.Status.QUEUED);
        host.runUntil(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.contains(SONG));
        assertEquals(SONG, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
