/*
 * Binds song rows from the caller's list and keeps the now-playing marker in step with the shared
 * PlaybackQueue state. On every bind, bindSong compares the song with PlaybackQueue.playingSongId
 * and PlaybackQueue.paused and records a match in its own playingSongId. updatePlaying later uses
 * that record to refresh the old playing row together with the new one. A stored duration under
 * one second is replaced by a value read from the file through MediaMetadataRetriever,
 * synchronously during the bind. Taps go to the item listener and to the optional more listener as
 * the holder's current adapter position.
 */
package com.tellevik.play.video.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.listener.OnItemClickListener;
import com.tellevik.play.video.music.listener.OnMoreClickListener;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.view.WaveBar;

import java.util.List;

/**
 * Lists songs with a number and a duration. A wave bar marks the song whose id equals
 * PlaybackQueue.playingSongId.
 */
public class SongAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<Song> songs;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;
    /**
     * Id of the last bound row that matched PlaybackQueue.playingSongId. It stays 0 until such a
     * row is bound.
     */
    private long playingSongId = 0;

    public SongAdapter(Context context, List<Song> songs, OnItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder always returns a SongViewHolder.
        bindSong((SongViewHolder) holder, position);
    }

    @NonNull
    public SongViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(itemView);
    }


    @SuppressLint("SetTextI18n")
    public void bindSong(final SongViewHolder holder, int position) {
        Song song = songs.get(position);

        // The numbers shown start at 1: position 0 displays "1.".
        holder.positionText.setText(position + 1 + ".");
        holder.titleText.setText(song.getTitle());
        holder.artistText.setText(song.getArtist());

        long duration = song.getDuration();

        // Read the duration from the file when the stored value is missing.
        if (duration < 1000) {
            // Any stored value below 1000 ms counts as missing. For example, 0 or 500 triggers a
            // file read, and a failed read gives 0.
            duration = getMediaDuration(song.getPath());
        }
        holder.durationText.setText(IntentHelper.formatDuration(duration));

        // Both ids are compared only when the row is bound, so a row's marker changes only after
        // it is rebound, for example through updatePlaying.
        if (song.getId() == PlaybackQueue.playingSongId) {
            playingSongId = song.getId();
            // The wave animates unless playback is paused, and the position number is hidden so
            // the bar takes its place.
            holder.waveBar.setPlaying(!PlaybackQueue.paused);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.positionText.setVisibility(View.GONE);
        } else {
            // All three properties are reset because a recycled holder may have shown the playing
            // state for another song.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
            holder.positionText.setVisibility(View.VISIBLE);
        }
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));
        holder.container.setOnClickListener(v -> onItemClick(holder, v));
    }

    /**
     * The position is read at tap time and can be RecyclerView.NO_POSITION (-1) for a row being
     * removed.
     */
    private void onMoreClick(SongViewHolder holder, View view) {
        if (moreListener != null) {
            moreListener.onClick(holder.getAdapterPosition());
        }
    }

    private void onItemClick(SongViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    /**
     * Calls notifyItemChanged for the row whose id equals playingSongId, then for newPlayingPosition. If no row
     * has that id, only the new position gets the call. playingSongId itself changes only when
     * bindSong binds the current song.
     */
    public void updatePlaying(int newPlayingPosition) {
        // A linear scan finds the previous row, and only the first row with a matching id is
        // refreshed. Example: the previous song at index 4 and a new position of 7 rebind rows 4
        // and 7. Row 7's bind then stores its id if it matches PlaybackQueue.playingSongId.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingSongId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(newPlayingPosition);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Finds all eight views once per inflated row.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        View container;
        View moreButton;
        TextView titleText;
        TextView artistText;
        TextView positionText;
        WaveBar waveBar;
        View background;
        TextView durationText;

        SongViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_song);
            moreButton = itemView.findViewById(R.id.more_action);
            titleText = itemView.findViewById(R.id.song_title);
            artistText = itemView.findViewById(R.id.song_artist);
            positionText = itemView.findViewById(R.id.text_position);
            waveBar = itemView.findViewById(R.id.ic_selected);
            background = itemView.findViewById(R.id.song_background);
            durationText = itemView.findViewById(R.id.song_duration);
        }
    }

    /**
     * Returns the METADATA_KEY_DURATION value in milliseconds. It returns 0 when the path cannot
     * be opened or the value is missing or not a number, because Long.parseLong throws on null and
     * the exception is caught.
     */
    public long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration;

        try {
            retriever.setDataSource(path);

            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(time);

        } catch (Exception e) {
            duration = 0;
            e.printStackTrace();
        } finally {
            try {
                // Released in finally, so the retriever is freed whether the read succeeded or
                // failed. An error during release is only printed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return duration;
    }
}
