/*
 * Holds one song's title, path, album and art Uri, all fixed at construction, plus a selected flag
 * that the setter can change, so a list can move its mark between songs without rebuilding them.
 */
package com.nr.mplayervault.MusicPlayer;

import android.net.Uri;

/**
 * One row of the song list. selected marks the song that is current.
 */
public class Song {

    private String title, path, album;
    /**
     * Given to the constructor as well as the setter, so a list can be built with its current song
     * already marked.
     */
    private boolean selected;
    private Uri albumArt;

    public Song(String title, String path, String album, boolean selected, Uri albumArt) {
        this.title = title;
        this.path = path;
        this.album = album;
        this.selected = selected;
        this.albumArt = albumArt;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }

    public Uri getAlbumArt() {
        return albumArt;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
