/*
 * Lets a list hand taps on a row's more button, by row position, to its owner.
 */
package com.tellevik.play.video.music.listener;

/**
 * Told which row's more button was tapped.
 */
public interface OnMoreClickListener {
    void onClick(int position);
}
