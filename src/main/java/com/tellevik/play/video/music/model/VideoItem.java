/*
 * Carries one video's id, title, path, duration and resolution for the video lists and the player.
 * Title and path can be changed after construction; the other values cannot.
 */
package com.tellevik.play.video.music.model;

/**
 * One video row of the media store. The title is the file name with its extension, and the
 * resolution is a label such as "1280x720", or null when the store has no size for the video.
 */
public class VideoItem {

    private long id;
    private String title;
    private String path;
    private long duration;
    private String resolution;

    public VideoItem(long id, String title, String path, long duration, String resolution) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
}
