/*
 * Builds the four-track playlist of screen 250042 from its resource arrays and steps through it
 * with next and previous under each shuffle and repeat mode. build is the only setup, and walk
 * collects the indices next visits until it reports the end. Before any move the current index is
 * -1, so the first next lands on the first track of the order.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Building a screen's playlist, and moving through it under the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // Set before fromResources; the id check below shows the name survives that call.
        builder.name = "Audio250042/playlist_731021_450419_250042";
        builder = builder.fromResources(context, R.array.Audio250042_track_files, R.array.Audio250042_track_titles,
                R.array.Audio250042_track_descriptions, R.array.Audio250042_track_types);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        // Each call builds a new playlist, so two builds give separate instances with equal
        // content.
        return builder.build();
    }

    @Test
    public void buildsAScreenPlaylistFromItsArrays() {
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(4, playlist.size());
        assertEquals("Audio250042/playlist_731021_450419_250042", playlist.id);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals("http://127.0.0.1:8642/stream", playlist.getUri(3));
        // Past the last index, getItem returns null instead of throwing.
        assertNull(playlist.getItem(4));
        assertEquals(-1, playlist.getCurrentIndex());
        // The arrays of 250042 cannot be expanded, while those of 250116 can; PlaylistManagerTest
        // expands the latter.
        assertFalse(Playlist.isExpandable(context, R.array.Audio250042_track_types, R.array.Audio250042_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio250116_track_types, R.array.Audio250116_track_files));
    }

    @Test
    public void sequentialStopsAtTheEndsWithoutRepeat() {
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Starting from index -1, AUTOMATIC advances visit each index once and stop after 3.
        assertEquals(Arrays.asList(0, 1, 2, 3), walk(playlist, Playlist.AdvanceReason.AUTOMATIC));
        // At the last track with repeat OFF, next returns false and the index does not move.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(3);
        // From the last index next wraps to 0, and previous from 0 wraps back to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAtTrackEndButSkipsOnRequest() {
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // AUTOMATIC is the end-of-track case, so ONE_TRACK keeps index 1, while MANUAL moves on to
        // 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        // ONE_TRACK does not wrap a manual next from the last track.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // Shuffling after choosing index 2 makes 2 the start of the order, so walk returns the
        // other three.
        playlist.shuffle();
        List<Integer> order = new ArrayList<Integer>(Arrays.asList(2));
        order.addAll(walk(playlist, Playlist.AdvanceReason.MANUAL));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(order));
        // Four entries forming a set of four means each track was played once.
        assertEquals(4, order.size());
        // previous walks the same order back, and the displayed list keeps its order
        assertTrue(playlist.previous());
        // The order has four entries and order.get(3) is current, so previous returns to
        // order.get(2).
        assertEquals((int) order.get(2), playlist.getCurrentIndex());
        // Item 0 is still the asset, so shuffling leaves item indices as they were built.
        assertTrue(playlist.getItem(0).isAsset());
    }

    @Test
    public void itemsAndPlaylistsCompareBySource() {
        Playlist a = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameInstance(b));
        assertFalse(a.isSameAs(null));
        // areSame matches items taken from different builds, but two nulls do not count as the
        // same.
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(a.getItem(1).isSameTrack(AudioItem.empty()));
        // indexOf does not find an equal item taken from another playlist, while indexOfUri finds
        // it by URI at index 1.
        assertEquals(-1, b.indexOf(a.getItem(1)));
        assertEquals(1, b.indexOfUri(a.getItem(1).uri));
        assertFalse(a.getItem(0).hasShareableUri());
        // The asset at 0 has no shareable URI; the live stream at 3 has one but is not cacheable.
        assertTrue(a.getItem(3).hasShareableUri());
        assertFalse(a.getItem(3).isCacheable());
    }

    /** Advances until next() reports the end, returning the indices visited. */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason) {
        List<Integer> visited = new ArrayList<Integer>();
        // ALL_TRACKS wraps from the last index, and ONE_TRACK repeats under AUTOMATIC, so under
        // either mode this loop would not end; callers use OFF.
        while (playlist.next(reason)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }
}
