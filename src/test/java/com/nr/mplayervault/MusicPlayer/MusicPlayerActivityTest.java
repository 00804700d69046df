/*
 * Drives MusicPlayerActivity under Robolectric, using the fake MediaStore and MediaPlayer from
 * PlayerTestBase. It checks the song list, the play, next and previous buttons, advance on
 * completion, the seek bar, the panels and exit dialog, album art, and how registration enables
 * the controls. Each test adds its rows before startPlayer, since the load run during start reads
 * whatever the library holds at that moment. Small helpers read icons, texts and list rows by view
 * id.
 */
package com.nr.mplayervault.MusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nr.mplayervault.R;
import com.nr.mplayervault.Utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Registration is kept in Prefs, which a fresh Robolectric application starts without. Tests that
 * call register() therefore get the full controls, and the rest see the locked state.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest extends PlayerTestBase {

    /** The embedded picture that every song has, which Robolectric leaves null. */
    @Implements(MediaMetadataRetriever.class)
    public static class ArtRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static so that every shadow instance returns whatever the test last assigned. A test can
         * switch the art between songs by reassigning it.
         */
        static byte[] art;

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // The same bytes come back for every data source, so all songs share one picture.
            return art;
        }
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the view's image was built from, so
        // icons are compared as R.drawable ids rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        // Lets the RecyclerView lay out pending changes first. Until then
        // findViewHolderForAdapterPosition can return null and itemView would fail.
        idleFor(20);
        return ((RecyclerView) activity.findViewById(R.id.songList)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void startListsSongsByTitleAndPreparesTheFirst() throws Exception {
        addSong("beta", "Album B", 3000);
        addSong("Alpha", "Album A", 2000);
        // Of the four rows, only the two added with addSong are expected in the list. "Size 0" has
        // a one-byte file but a MediaStore size of 0, and "Empty file" claims 100 bytes but its
        // file is empty, so both are expected to be dropped.
        File full = folder.newFile("full.mp3");
        Files.write(full.toPath(), new byte[]{1});
        addRow("Size 0", full.getPath(), 0, "Album Z");
        addRow("Empty file", folder.newFile("empty.mp3").getPath(), 100, "Album E");

        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // A dialog is expected while the background load is pending, and expected gone once
        // loadSongs has run it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        loadSongs();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.songList)).getAdapter().getItemCount());
        View first = row(activity, 0);
        // "Alpha" is expected first although it was added after "beta", so the list is sorted
        // rather than kept in MediaStore order.
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Album A", ((TextView) first.findViewById(R.id.subtitle)).getText().toString());
        // Robolectric gives no embedded art here, so the row is expected to show the placeholder
        // drawable.
        assertEquals(R.drawable.music_placeholder, shadowOf(((ImageView) first.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(first, R.id.selectedIcon));
        assertEquals("beta", ((TextView) row(activity, 1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, visibility(row(activity, 1), R.id.selectedIcon));

        // The first song is marked and shown in the mini bar but only prepared: not playing, with
        // the play icon.
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(activity, R.id.miniPlay));
        assertEquals("Alpha", text(activity, R.id.songTitle));
        assertEquals("Album A", text(activity, R.id.albumText));
    }

    @Test
    public void emptyLibraryHidesTheControls() {
        // No rows are added, so the library is empty.
        MusicPlayerActivity activity = startPlayer();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        assertEquals("No songs", text(activity, R.id.nowPlayingTitle));
        // With no songs, the playlist button, seek bar, both time texts and the three transport
        // buttons are all expected to be GONE.
        for (int id : new int[]{R.id.ms_playlist, R.id.seekbar, R.id.elapsedText, R.id.durationText, R.id.ms_prev, R.id.ms_play, R.id.ms_next})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndMovesTheMark() throws Exception {
        addSong("One", "A", 5000);
        addSong("Two", "B", 5000);
        MusicPlayerActivity activity = startPlayer();

        row(activity, 1).performClick();

        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("Two", text(activity, R.id.songTitle));
        assertEquals(R.drawable.ic_pause_black_24dp, icon(activity, R.id.ms_play));
        // Starting playback is expected to attach an animation to the large album art.
        assertNotNull(activity.findViewById(R.id.msAlbumArt).getAnimation());
        assertEquals(View.GONE, visibility(row(activity, 0), R.id.selectedIcon));
        assertEquals(View.VISIBLE, visibility(row(activity, 1), R.id.selectedIcon));
    }

    @Test
    public void bothPlayButtonsToggle() throws Exception {
        addSong("One", "A", 5000);
        // Needed because ms_play stays disabled until the vault is registered (see
        // hintAndDisabledControlsUntilRegistered).
        register();
        MusicPlayerActivity activity = startPlayer();

        // The mini and full play buttons share one state: each click flips playback, and both
        // icons are expected to follow.
        activity.findViewById(R.id.miniPlay).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, icon(activity, R.id.miniPlay));
        assertEquals(R.drawable.ic_pause_black_24dp, icon(activity, R.id.ms_play));

        activity.findViewById(R.id.ms_play).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(activity, R.id.miniPlay));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(activity, R.id.ms_play));
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() throws Exception {
        addSong("One", "A", 5000);
        addSong("Two", "B", 5000);
        register();
        MusicPlayerActivity activity = startPlayer();

        // On the first song, previous is expected to show the toast "last" and not start playback;
        // the same text is expected at the other end.
        activity.findViewById(R.id.ms_prev).performClick();
        assertEquals("last", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mediaPlayer.isPlaying());

        activity.findViewById(R.id.ms_next).performClick();
        assertEquals("Two", text(activity, R.id.songTitle));
        assertTrue(activity.mediaPlayer.isPlaying());

        // Cleared so the next "last" check cannot pass on the earlier toast.
        ShadowToast.reset();
        activity.findViewById(R.id.ms_next).performClick();
        assertEquals("last", ShadowToast.getTextOfLatestToast());
        assertEquals("Two", text(activity, R.id.songTitle));

        // From the second song, previous goes back to the first and plays it.
        activity.findViewById(R.id.ms_prev).performClick();
        assertEquals("One", text(activity, R.id.songTitle));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void completionPlaysTheNextSongAndStopsAfterTheLast() throws Exception {
        // Songs of 1000 ms, so the idles of 1100 ms below each pass one song's end.
        addSong("One", "A", 1000);
        addSong("Two", "B", 1000);
        MusicPlayerActivity activity = startPlayer();

        activity.findViewById(R.id.miniPlay).performClick();
        // After the first song ends, completion is expected to move on to "Two" and keep playing.
        idleFor(1100);
        assertEquals("Two", text(activity, R.id.songTitle));
        assertTrue(activity.mediaPlayer.isPlaying());

        // When the last song ends, playback stops on it rather than wrapping round to "One".
        idleFor(1100);
        assertEquals("Two", text(activity, R.id.songTitle));
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void progressShowsTimesAndSeekingMovesPlayback() throws Exception {
        // With a 65000 ms song, 2000 ms of play should show 0:02 and 1:05. Progress should be 2000
        // × 100 / 65000 = 3.07, truncated to 3.
        addSong("One", "A", 65000);
        register();
        MusicPlayerActivity activity = startPlayer();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        activity.findViewById(R.id.ms_play).performClick();
        idleFor(2000);
        assertEquals("0:02", text(activity, R.id.elapsedText));
        assertEquals("1:05", text(activity, R.id.durationText));
        assertEquals(3, seekBar.getProgress());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Sets the progress between the start and stop callbacks, as a user's drag would, so the
        // stop handler performs the seek.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        drag.onStopTrackingTouch(seekBar);
        idleFor(150);
        // 50 of 100 on a 65000 ms song is 32500 ms. The 150 ms idle after the seek lets playback
        // move on, which the 150 ms tolerance admits, and the elapsed text then reads 0:32.
        assertEquals(32600, activity.mediaPlayer.getCurrentPosition(), 150);
        assertEquals("0:32", text(activity, R.id.elapsedText));
        assertEquals(50, seekBar.getProgress());
    }

    @Test
    public void panelsBackAndExit() throws Exception {
        addSong("One", "A", 5000);
        register();
        MusicPlayerActivity activity = startPlayer();
        View player = activity.findViewById(R.id.playerPanel), library = activity.findViewById(R.id.libraryPanel);

        // Clicking panelLayout is expected to show the player panel and hide the library;
        // ms_playlist reverses that.
        activity.findViewById(R.id.panelLayout).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, library.getVisibility());
        activity.findViewById(R.id.ms_playlist).performClick();
        assertEquals(View.GONE, player.getVisibility());
        assertEquals(View.VISIBLE, library.getVisibility());

        // With the player panel open, back is expected to return to the library without any exit
        // dialog.
        activity.findViewById(R.id.panelLayout).performClick();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, library.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back with the library already showing opens the exit dialog.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you want to exit ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Set to true first, so that the assertions below prove confirming exit clears them,
        // rather than that they were never set.
        AppState.loggedIn = true;
        AppState.unlocked = true;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog button's click run before checking the flags and
        // finishing.
        idleFor(50);
        assertFalse(AppState.loggedIn);
        assertFalse(AppState.unlocked);
        assertTrue(activity.isFinishing());
    }

    private static int center(Activity activity, int id) {
        Drawable shown = ((ImageView) activity.findViewById(id)).getDrawable();
        // Any non-bitmap drawable, such as one not yet replaced by decoded art, counts as 0, so
        // the wait loop below keeps going.
        if (!(shown instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ArtRetriever.class)
    public void embeddedArtShowsElseUnknownAlbum() throws Exception {
        // An 8×8 red PNG, served as the embedded picture of every song.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        ArtRetriever.art = png.toByteArray();
        addSong("One", "A", 5000);
        addSong("Two", "B", 5000);
        register();
        MusicPlayerActivity activity = startPlayer();

        // The art appears only after work that advancing the looper alone does not finish, so each
        // round also sleeps in real time. The loop runs at most 100 rounds of 20 ms sleep plus 10
        // ms of looper time.
        for (int i = 0; i < 100 && center(activity, R.id.miniArt) != Color.RED; i++) {
            Thread.sleep(20);
            idleFor(10);
        }
        assertEquals(Color.RED, center(activity, R.id.msAlbumArt));
        assertEquals(Color.RED, center(activity, R.id.miniArt));

        // Three bytes that do not decode as an image; the next song is expected to show the fixed
        // colour 0xFF757575 in both art views.
        ArtRetriever.art = new byte[]{1, 2, 3};
        activity.findViewById(R.id.ms_next).performClick();
        assertEquals(0xFF757575, center(activity, R.id.msAlbumArt));
        assertEquals(0xFF757575, center(activity, R.id.miniArt));
    }

    @Test
    public void hintAndDisabledControlsUntilRegistered() throws Exception {
        addSong("One", "A", 5000);
        MusicPlayerActivity activity = startPlayer();

        // Without registration, the hint is expected visible with its text and an animation. The
        // transport buttons, seek bar and playlist button are expected disabled, while miniPlay
        // and panelLayout stay usable.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipLayout).getVisibility());
        assertEquals("Tap and hold on \"Music Player\" to open vault", text(activity, R.id.tipTextView));
        assertNotNull(activity.findViewById(R.id.bubbleLayout).getAnimation());
        for (int id : new int[]{R.id.ms_prev, R.id.ms_play, R.id.ms_next, R.id.seekbar, R.id.ms_playlist})
            assertFalse(activity.findViewById(id).isEnabled());
        assertTrue(activity.findViewById(R.id.miniPlay).isEnabled());
        assertTrue(activity.findViewById(R.id.panelLayout).isEnabled());

        // After register(), a new activity is started and checked; the hint is expected gone and
        // the same five controls enabled.
        register();
        activity = startPlayer();
        assertEquals(View.GONE, activity.findViewById(R.id.tipLayout).getVisibility());
        for (int id : new int[]{R.id.ms_prev, R.id.ms_play, R.id.ms_next, R.id.seekbar, R.id.ms_playlist})
            assertTrue(activity.findViewById(id).isEnabled());
    }
}
