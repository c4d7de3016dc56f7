/*
 * Holds one playlist's id, name and song count. Only the name can change after construction,
 * through setName, and nothing here checks the values.
 */
package com.tellevik.play.video.music.model;

/**
 * One playlist of the media store, with the number of songs it held when it was loaded.
 */
public class Playlist {

    private long id;
    private String name;
    private int songCount;
    private long dateAdded;

    public Playlist(long id, String name, int songCount, long dateAdded) {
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

    /**
     * Changes only this object; MediaQueries.renamePlaylist changes the store.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getSongCount() {
        return songCount;
    }
}
