/*
 * Shows a music library read from the device's media store and plays it with one shared
 * MediaPlayer, while a long press on the root layout leads to signup or login instead. onCreate
 * binds views, loads animations and preferences, wires listeners, and then starts LoadSongsTask,
 * which fills the title-sorted songs list off the UI thread. The first song is then cued without
 * playing. playSong, loadSong and updateSelection share currentIndex, songs and mediaPlayer. A
 * Handler loop redraws the elapsed time, duration and seek bar every 100 ms. Users who have not
 * registered see a moving hint bubble, and the playback controls are disabled.
 */
package com.nr.mplayervault.MusicPlayer;

import android.Manifest;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.nr.mplayervault.BaseActivity;
import com.nr.mplayervault.LoginActivity;
import com.nr.mplayervault.R;
import com.nr.mplayervault.SignupActivity;
import com.nr.mplayervault.TimeFormat;
import com.nr.mplayervault.Utils.AppState;
import com.nr.mplayervault.Utils.BubbleLayout;
import com.nr.mplayervault.Utils.Prefs;
import com.nr.mplayervault.Utils.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout rootLayout;
    ArrayList<Song> songs;
    RecyclerView songList;
    SongAdapter adapter;
    MediaPlayer mediaPlayer;
    TextView emptyMessage;
    RelativeLayout playerBar;
    RoundedImageView albumArtImage;
    Animation rotateAnimation, bubbleSlideIn, bubbleSlideOut;
    ImageView playButtonTop;
    TextView songTitle, albumText, tipText;
    ImageView smallAlbumArt;
    RelativeLayout playerPanel, libraryPanel, tipLayout;
    ImageView prevButton, playButton, nextButton, playlistButton;
    Prefs prefs;
    TextView nowPlayingTitle;
    TextView elapsedText, durationText;
    SeekBar seekBar;
    BubbleLayout tipBubble;
    Handler progressHandler = new Handler();
    /**
     * Index into songs of the cued track; it stays -1 until the first playSong call, and
     * updateSelection copies it into each Song's selected flag.
     */
    int currentIndex = -1;

    /**
     * Reads the duration and position, shows both as text, and sets the seek bar, whose max is 100
     * (set in playSong). It then reposts itself 100 ms later, so any exception thrown before the
     * repost ends the loop until startProgressUpdates is called again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            try {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                durationText.setText(TimeFormat.format(totalDuration));
                elapsedText.setText(TimeFormat.format(currentDuration));

                int progress = TimeFormat.progress(currentDuration, totalDuration);
                seekBar.setProgress(progress);
                progressHandler.postDelayed(this, 100);
            } catch (Exception e) {}
        }
    };
    /**
     * Last embedded picture decoded by loadSong; it is replaced on each track change.
     */
    Bitmap albumArtBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        // bindViews must run first, because every later step reads the view fields.
        // initTipAnimations also loads prefs and rotateAnimation, which the long-press listener
        // and loadSong rely on.
        bindViews();
        initTipAnimations();
        setupListeners();
        new LoadSongsTask().execute();
    }

    /**
     * onPreExecute runs on the UI thread: it shows a dialog that can't be cancelled and creates a
     * new songs list. doInBackground fills that list through loadSongs. onPostExecute closes the
     * dialog, builds the list UI, and either shows the empty state or cues the first song.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, Void> {

        AlertDialog.Builder loadingBuilder;
        AlertDialog loadingDialog;

        @Override
        protected Void doInBackground(Void... voids) {

            loadSongs();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception e) {}

            // The adapter is only created here, after loading, so it wraps the filled and sorted
            // list.
            setupRecyclerView();
            setupAdapter();

            // With no songs, the controls are hidden and playSong is never called, so index 0 is
            // never read from an empty list.
            if (songs.size() < 1) {
                emptyMessage.setVisibility(View.VISIBLE);
                nowPlayingTitle.setText("No songs");
                playlistButton.setVisibility(View.GONE);
                elapsedText.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            } else {

                nowPlayingTitle.setText("");
                emptyMessage.setVisibility(View.GONE);
                playlistButton.setVisibility(View.VISIBLE);
                elapsedText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                // true makes playSong prepare the first song in title order and show its art and
                // title without starting playback.
                playSong(0, true);
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingBuilder = new AlertDialog.Builder(MusicPlayerActivity.this, R.style.app_dialogTheme);
            View v = getLayoutInflater().inflate(R.layout.loading_dialog, null);
            loadingBuilder.setView(v);
            loadingDialog = loadingBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            songs = new ArrayList<>();
        }
    }

    /**
     * Called when storage permission is denied and the system would not show a rationale. The
     * Settings button sends the user to this app's details page to grant it by hand.
     */
    private void showPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MusicPlayerActivity.this);
        builder.setTitle("Permission");

        builder.setMessage("Without storage permission can't read or write data on storage." +
                " please turn on it from settings.");

        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });

        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void bindViews() {

        rootLayout = findViewById(R.id.rootLayout);
        songList = findViewById(R.id.songList);

        emptyMessage = findViewById(R.id.emptyMessage);

        playerBar = findViewById(R.id.panelLayout);
        albumArtImage = findViewById(R.id.msAlbumArt);
        playButtonTop = findViewById(R.id.miniPlay);
        songTitle = findViewById(R.id.songTitle);
        smallAlbumArt = findViewById(R.id.miniArt);

        playerPanel = findViewById(R.id.playerPanel);
        prevButton = findViewById(R.id.ms_prev);
        playButton = findViewById(R.id.ms_play);
        nextButton = findViewById(R.id.ms_next);
        playlistButton = findViewById(R.id.ms_playlist);

        nowPlayingTitle = findViewById(R.id.nowPlayingTitle);
        elapsedText = findViewById(R.id.elapsedText);
        durationText = findViewById(R.id.durationText);
        seekBar = findViewById(R.id.seekbar);

        libraryPanel = findViewById(R.id.libraryPanel);
        albumText = findViewById(R.id.albumText);

        tipLayout = findViewById(R.id.tipLayout);
        tipText = findViewById(R.id.tipTextView);
        tipBubble = findViewById(R.id.bubbleLayout);
    }

    /**
     * Does nothing until playSong has created the player. Pausing stops the spinning art and shows
     * play icons. Resuming sets the rotation up again and shows pause icons on both the mini and
     * full player buttons.
     */
    private void togglePlayPause() {

        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                nowPlayingTitle.clearAnimation();
                albumArtImage.clearAnimation();

                playButtonTop.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
                playButton.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
            } else {
                mediaPlayer.start();
                rotateAnimation.setDuration(15000);
                // Advance the rotation in whole-degree steps
                rotateAnimation.setInterpolator(new Interpolator() {
                    @Override
                    public float getInterpolation(float v) {
                        // Rounds progress down to a multiple of 1/360; for example, v = 0.5004
                        // gives floor(180.144) = 180, and 180 / 360 = 0.5.
                        return (float) Math.floor(v * 360f) / 360f;
                    }
                });

                albumArtImage.startAnimation(rotateAnimation);
                playButtonTop.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_pause_black_24dp));
                playButton.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_pause_black_24dp));
            }
        }
    }

    /**
     * Only the item at currentIndex ends up selected, and every other flag is cleared. The whole
     * list is then redrawn so the selected icon moves.
     */
    private void updateSelection() {

        for (int i = 0; i < songs.size(); i++) {

            if (i == currentIndex) songs.get(i).setSelected(true);
            else songs.get(i).setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }

    private void disableControls() {

        prevButton.setEnabled(false);
        playButton.setEnabled(false);
        nextButton.setEnabled(false);
        seekBar.setEnabled(false);
        playlistButton.setEnabled(false);
    }

    /**
     * Exiting clears both AppState flags before closing. finishAndRemoveTask is used above API 21,
     * and finishAffinity on older versions.
     */
    private void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MusicPlayerActivity.this, R.style.AppAlertDialog);
        builder.setMessage("Are you want to exit ?");
        builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppState.loggedIn = false;
                AppState.unlocked = false;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
                else finishAffinity();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void openAppSettings() {

        // The package: URI points the settings screen at this app's own details page; the new-task
        // flag starts it outside this activity's task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivityForResult(intent, 1112);
    }

    /**
     * Loads the shared prefs and all three animations. For users who have not registered, it shows
     * the hint, disables the controls, and starts the bubble loop; registered users get the hint
     * hidden.
     */
    private void initTipAnimations() {

        prefs = Prefs.getInstance(MusicPlayerActivity.this);
        rotateAnimation = AnimationUtils.loadAnimation(MusicPlayerActivity.this, R.anim.rotate);
        bubbleSlideIn = AnimationUtils.loadAnimation(MusicPlayerActivity.this, R.anim.slide_in_left);
        bubbleSlideOut = AnimationUtils.loadAnimation(MusicPlayerActivity.this, R.anim.slide_out_left);

        if (!prefs.getBoolean(Prefs.KEY_REGISTERED, false)) {

            tipLayout.setVisibility(View.VISIBLE);
            tipText.setText("Tap and hold on \"Music Player\" to open vault");
            disableControls();

            // The two animations restart each other so the hint bubble keeps moving
            tipBubble.startAnimation(bubbleSlideIn);
            bubbleSlideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    tipBubble.startAnimation(bubbleSlideOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            bubbleSlideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    tipBubble.startAnimation(bubbleSlideIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Expects playSong to have set currentIndex and prepared the player already. It reads the
     * embedded cover art of that file and shows it in both the full and mini image views, falling
     * back to the unknown-album drawable when there is no picture or it can't be decoded. It then
     * sets the album and title texts and redraws the list selection.
     */
    private void loadSong(boolean appFirstOpen) {

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        Uri songFile = Uri.fromFile(new File(songs.get(currentIndex).getPath()));
        mmr.setDataSource(this, songFile);
        byte[] data = mmr.getEmbeddedPicture();
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (data != null) {

            // The decoded bitmap is compressed back to PNG bytes, and Glide loads those same bytes
            // into both image views, each centre-cropped.
            albumArtBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if (albumArtBitmap != null) {

                albumArtBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                RequestBuilder<Bitmap> fullRequest = Glide.with(MusicPlayerActivity.this).asBitmap().load(bos.toByteArray());
                fullRequest.centerCrop();
                fullRequest.error(R.drawable.unknown_album);
                fullRequest.into(albumArtImage);

                RequestBuilder<Bitmap> mini = Glide.with(MusicPlayerActivity.this).asBitmap().load(bos.toByteArray());
                mini.centerCrop();
                mini.error(R.drawable.unknown_album);
                mini.into(smallAlbumArt);
            } else {
                smallAlbumArt.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.unknown_album));
                albumArtImage.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.unknown_album));
            }
        } else {
            smallAlbumArt.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.unknown_album));
            albumArtImage.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.unknown_album));
        }

        albumText.setText(songs.get(currentIndex).getAlbum());
        songTitle.setText(songs.get(currentIndex).getTitle());
        nowPlayingTitle.setText(songs.get(currentIndex).getTitle());

        rotateAnimation.setDuration(15000);
        rotateAnimation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                return (float) Math.floor(v * 360f) / 360f;
            }
        });

        // On first open the player is prepared but not started, so the art stays still and the
        // play icons set by playSong remain.
        if (!appFirstOpen) {

            albumArtImage.startAnimation(rotateAnimation);
            playButtonTop.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_pause_black_24dp));
            playButton.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_pause_black_24dp));
        }

        updateSelection();
    }

    /**
     * Every button and the mini player bar send clicks to onClick, which tells them apart by view
     * id.
     */
    private void setupListeners() {

        playButtonTop.setOnClickListener(MusicPlayerActivity.this);
        playlistButton.setOnClickListener(MusicPlayerActivity.this);
        nextButton.setOnClickListener(MusicPlayerActivity.this);
        prevButton.setOnClickListener(MusicPlayerActivity.this);
        playButton.setOnClickListener(MusicPlayerActivity.this);
        playerBar.setOnClickListener(MusicPlayerActivity.this);

        // Long press on the root opens the vault (sign up first if not registered)
        rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Playback is paused and its UI reset before another screen may be opened.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    nowPlayingTitle.clearAnimation();
                    albumArtImage.clearAnimation();
                    playButtonTop.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
                    playButton.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
                }

                // Without storage permission it is asked for; onRequestPermissionsResult goes on.
                // Unregistered users go to signup and this screen is finished. Registered users go
                // to login with the player still on the back stack.
                if (ContextCompat.checkSelfPermission(MusicPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 123 is the one checked in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(MusicPlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                } else if (!prefs.getBoolean(Prefs.KEY_REGISTERED, false)) {
                    startActivity(new Intent(MusicPlayerActivity.this, SignupActivity.class));
                    finish();
                } else startActivity(new Intent(MusicPlayerActivity.this, LoginActivity.class));

                return false;
            }
        });
    }

    /**
     * Runs on the background thread. It reads title, path, size, album and album id, in that
     * column order, for media-store entries flagged as music. Entries with a size of zero in the
     * media store, or whose file has length 0, are skipped. The first song added is flagged
     * selected, but after sorting updateSelection resets the flags from currentIndex.
     */
    private void loadSongs() {

        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID};

        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);

        while (cursor.moveToNext()) {

            long size = cursor.getLong(2);
            if (size != 0) {

                File file = new File(cursor.getString(1));

                String album = cursor.getString(3);
                String title = cursor.getString(0);

                int albumId = cursor.getInt(4);
                // The album-art content URI built from the album id is what SongAdapter loads as
                // each row's thumbnail.
                Uri artUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArt = ContentUris.withAppendedId(artUri, albumId);

                if (file.length() > 0) {

                    Song s;

                    if (songs.size() < 1)
                        s = new Song(title, file.getAbsolutePath(), album, true, albumArt);
                    else s = new Song(title, file.getAbsolutePath(), album, false, albumArt);

                    songs.add(s);
                }
            }
        }
        cursor.close();

        // Sorting by title means index 0, cued first in onPostExecute, is the alphabetically first
        // title.
        Collections.sort(songs, new TitleComparator());
    }

    private void setupAdapter() {

        adapter = new SongAdapter(MusicPlayerActivity.this, songs);
        songList.setAdapter(adapter);
    }

    private void setupRecyclerView() {

        // The divider follows the layout manager's orientation, which is vertical by default.
        songList.setHasFixedSize(true);
        LinearLayoutManager mLinearManager = new LinearLayoutManager(getApplicationContext());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, mLinearManager.getOrientation());
        songList.addItemDecoration(dividerItemDecoration);

        songList.setLayoutManager(mLinearManager);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.miniPlay:
            case R.id.ms_play:
                togglePlayPause();
                break;

            case R.id.ms_prev:

                // Before index 0 there is no song, so a message is shown instead of wrapping
                // around to the end.
                if (currentIndex != 0) playSong(currentIndex - 1, false);
                else AppState.showMessage(MusicPlayerActivity.this, "last");
                break;

            case R.id.ms_next:

                // At the last index the list does not wrap, so a message is shown.
                if (currentIndex != songs.size() - 1) playSong(currentIndex + 1, false);
                else AppState.showMessage(MusicPlayerActivity.this, "last");
                break;

            // Tapping the mini player bar switches to the full player panel; the playlist button
            // switches back to the library.
            case R.id.panelLayout:
                libraryPanel.setVisibility(View.GONE);
                playerPanel.setVisibility(View.VISIBLE);
                break;

            case R.id.ms_playlist:
                playerPanel.setVisibility(View.GONE);
                libraryPanel.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Posts one run of progressUpdater; after that it keeps reposting itself.
     */
    public void startProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Sets currentIndex, reuses or creates the player, and prepares the file at pos synchronously.
     * It starts playback unless appFirstOpen is true, restarts the progress loop, and hands off to
     * loadSong for the art and text. If setDataSource or prepare throws an IOException, the error
     * is only logged and loadSong is skipped.
     */
    public void playSong(int pos, boolean appFirstOpen) {

        currentIndex = pos;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            // The progress loop is stopped while the thumb is dragged, so it doesn't keep moving
            // the thumb under the finger.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { progressHandler.removeCallbacks(progressUpdater); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                progressHandler.removeCallbacks(progressUpdater);
                int totalDuration = mediaPlayer.getDuration();
                // TimeFormat.seekPosition turns the thumb position back into a position in
                // milliseconds for seekTo; the loop is then restarted.
                int touchedDuration = TimeFormat.seekPosition(seekBar.getProgress(), totalDuration);
                mediaPlayer.seekTo(touchedDuration);
                startProgressUpdates();
            }
        });

        try {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();

            // reset puts the reused player back into the idle state, which setDataSource needs
            // before a new track can be loaded.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songs.get(currentIndex).getPath());
            mediaPlayer.prepare();

            if (appFirstOpen) {
                playButtonTop.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
                playButton.setImageDrawable(ContextCompat.getDrawable(MusicPlayerActivity.this, R.drawable.ic_play_arrow_black_24dp));
            } else mediaPlayer.start();

            seekBar.setProgress(0);
            seekBar.setMax(100);
            startProgressUpdates();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) { }
            });

            // When a track ends, the next one starts. After the last track, playback simply stops.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (currentIndex != songs.size() - 1)
                        playSong(currentIndex + 1, false);
                }
            });

            loadSong(appFirstOpen);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * From the full player, back returns to the library; from the library it asks whether to exit.
     */
    @Override
    public void onBackPressed() {

        if (playerPanel.getVisibility() == View.VISIBLE) {
            playerPanel.setVisibility(View.GONE);
            libraryPanel.setVisibility(View.VISIBLE);
        } else confirmExit();
    }

    /**
     * Frees the player's native resources. Any exception is ignored so that super.onDestroy still
     * runs.
     */
    @Override
    protected void onDestroy() {

        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Exception e) { }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // After the permission is granted, this sends the user to signup or login like the long
        // press does, but the player stays open in both cases.
        if (requestCode == 123) {

            if (ContextCompat.checkSelfPermission(MusicPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                if (!prefs.getBoolean(Prefs.KEY_REGISTERED, false)) {
                    startActivity(new Intent(MusicPlayerActivity.this, SignupActivity.class));
                } else {
                    startActivity(new Intent(MusicPlayerActivity.this, LoginActivity.class));
                }

            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MusicPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Compares titles without regard to case, so "abc" and "ABC" sort as equal.
     */
    public class TitleComparator implements Comparator<Song> {

        @Override
        public int compare(Song o1, Song o2) {
            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }
    }
}
