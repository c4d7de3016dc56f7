/*
 * Holds one artist's id, name and song count for the music screens; the values are fixed at
 * construction, since nothing changes them afterwards.
 */
package com.tellevik.play.video.music.model;

/**
 * One row of the media store's artist table.
 */
public class Artist {

    private long id;
    private String name;
    private int songCount;
    private long dateAdded;

    public Artist(long id, String name, int songCount, long dateAdded) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
