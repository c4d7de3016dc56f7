/*
 * Holds one album's id, title, artist and song count for the music screens; every value is fixed
 * by the constructor, since the class has no setters.
 */
package com.tellevik.play.video.music.model;

/**
 * One row of the media store's album table.
 */
public class Album {

    private long id;
    private String title;
    private String artist;
    private String albumArt;
    private int songCount;
    private long dateAdded;

    /**
     * Values are stored as given; nothing is checked or derived.
     */
    public Album(long id, String title, String artist, String albumArt, int songCount, long dateAdded) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumArt = albumArt;
        this.songCount = songCount;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songCount;
    }
}
