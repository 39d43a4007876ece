/*
 * Tests Playlist navigation, shuffling, lookups and the Parcel round trip of AudioItem, on fresh
 * copies of the three-track resource playlist.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new playlist, so tests never share an index or an order.
     */
    private Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist p = PlaylistManagerTest.resourcePlaylist(app);
        p.repeatMode = repeat;
        return p;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // A new playlist sits before its first track: the first manual next lands on 0, and
        // previous from 0 returns false.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // With OFF, completing the last track returns false and leaves the index at 2.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 on completion, and previous goes from 0 back to
        // 2.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion; a manual next still moves from 1 to 2.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffledOrderIsFollowedAndCompared() {
        Playlist a = playlist(Playlist.RepeatMode.OFF);
        Playlist b = playlist(Playlist.RepeatMode.OFF);
        assertTrue(a.hasSameOrder(b));
        a.setCurrentIndex(1);
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean differs = false;
        // Up to 20 tries, because a shuffle can give the original order by chance.
        for (int i = 0; i < 20 && !differs; i++) {
            a.shuffle();
            differs = !a.hasSameOrder(b);
        }
        assertTrue(differs);
        // The current track leads the new order, and each track comes once.
        boolean[] seen = new boolean[3];
        seen[1] = true;
        // Index 1 is pre-marked because the current track leads the shuffled order. The loop ends
        // when next returns false at the end of that order, and each step must bring an index not
        // seen before.
        while (a.next(Playlist.AdvanceReason.MANUAL)) {
            assertFalse(seen[a.getCurrentIndex()]);
            seen[a.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[2]);
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist a = playlist(Playlist.RepeatMode.OFF);
        Playlist b = playlist(Playlist.RepeatMode.OFF);
        assertTrue(a.hasSameTracks(b));
        assertFalse(a.hasSameTracks(null));
        // Separately built playlists hold the same tracks, yet isSameAs is false for them.
        assertFalse(a.isSameAs(b));
        assertEquals(2, a.indexOf(b.getItem(2)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        // Matches the stored file name: "tone2.ogg" is index 1.
        assertEquals(1, a.indexOfUri("tone2.ogg"));
        assertEquals(-1, a.indexOfUri("other.ogg"));
        // Indexes outside 0..2 give null instead of throwing.
        assertNull(a.getItem(3));
        assertNull(a.getItem(-1));
        assertFalse(AudioItem.areSame(null, a.getItem(0)));
        assertFalse(a.getItem(0).matches(null));
        assertFalse(Playlist.isExpandable(app, R.array.Audio316482_track_types, R.array.Audio316482_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("T", "D", "http://example.invalid/a.mp3", AudioItem.TrackType.URL);
        item.artist = "B";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("T", copy.title);
        assertEquals("B", copy.artist);
        // A URL track reports that it can be cached, shares its URI and is not an asset.
        assertTrue(copy.isCacheable() && copy.shouldShareUri() && !copy.isAsset());
    }
}
