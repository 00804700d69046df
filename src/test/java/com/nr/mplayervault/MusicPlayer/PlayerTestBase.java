package com.nr.mplayervault.MusicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.nr.mplayervault.Utils.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device around the player under Robolectric: a MediaStore of the rows a test adds, playable
 * files, and the song load run to its end.
 */
public abstract class PlayerTestBase {

    /** Serves the added rows, in the order of the player's columns, for MediaStore's authority. */
    public static class MusicLibrary extends ContentProvider {

        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUpDevice() {
        MusicLibrary.rows.clear();
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Frames come only as the clock is moved, so the endless hint and art animations end idle()
        ShadowChoreographer.setPaused(true);
    }

    protected static void addRow(String title, String path, long size, String album) {
        MusicLibrary.rows.add(new Object[]{title, path, size, album, MusicLibrary.rows.size()});
    }

    /** A MediaStore row for file, whose MediaPlayer length is ms. */
    protected static void addSong(String title, File file, String album, int ms) {
        addRow(title, file.getAbsolutePath(), file.length(), album);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    protected void addSong(String title, String album, int ms) throws IOException {
        File file = folder.newFile(title + ".mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        addSong(title, file, album, ms);
    }

    protected static void register() {
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean(Prefs.KEY_REGISTERED, true);
    }

    /** Runs the main looper for ms; a frame must run before the messages queued behind it. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the song load, started by onCreate, finish. */
    protected void loadSongs() {
        background.runAll();
        idleFor(50);
    }

    protected MusicPlayerActivity startPlayer() {
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        loadSongs();
        return activity;
    }
}
