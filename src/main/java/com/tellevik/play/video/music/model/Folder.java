/*
 * Holds a folder's name, path and video count exactly as the constructor receives them; the class
 * only stores and returns them.
 */
package com.tellevik.play.video.music.model;

/**
 * A folder that holds videos: its name (the last part of the path), its full path and the number
 * of videos directly inside it.
 */
public class Folder {

    private String name;
    private String path;
    private int videoCount;

    public Folder(String name, String path, int videoCount) {
        this.name = name;
        this.path = path;
        this.videoCount = videoCount;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
