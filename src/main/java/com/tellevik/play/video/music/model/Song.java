/*
 * Carries one song's store fields for the lists, the queue and the player. Ordering depends on the
 * two static switches, so every sort reads whatever they hold at that moment. Equality and hashing
 * rest on the id alone, independent of the sort.
 */
package com.tellevik.play.video.music.model;

/**
 * One audio row of the media store. Lists of songs are sorted with Collections.sort, which reads
 * the static sortBy and sortOrder that MediaQueries and MusicListFragment set from preferences.
 */
public class Song implements Comparable<Song> {

    /**
     * 0 sorts by title, 1 by the date the song was added.
     */
    public static int sortBy = 0;

    /**
     * 0 sorts ascending, 1 descending.
     */
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long duration;
    private long dateAdded;

    /**
     * Arguments follow the field order; nothing is checked.
     */
    public Song(long id, String title, String album, String artist, String path, long albumId,
                long artistId, long duration, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Titles compare without regard to case, so "abc" sorts before "Abd". Equal keys keep their
     * order, because Collections.sort is stable.
     */
    @Override
    public int compareTo(Song other) {
        int result;
        if (sortBy == 1) {
            result = Long.compare(dateAdded, other.dateAdded);
        } else {
            // A null title sorts as an empty one, so it comes first in ascending order.
            String a = title == null ? "" : title;
            String b = other.title == null ? "" : other.title;
            result = a.compareToIgnoreCase(b);
        }
        // Descending flips the sign: "b" against "a" compares positive, and with sortOrder 1 the
        // result turns negative, so "b" comes first.
        return sortOrder == 1 ? -result : result;
    }

    /**
     * Songs are the same song when their media store ids match, so a song loaded by one screen
     * can be removed from a list that another screen or the queue loaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Song)) {
            return false;
        }
        return id == ((Song) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int as Long.hashCode does, so songs that are equal by id
        // also hash alike.
        return (int) (id ^ (id >>> 32));
    }
}
