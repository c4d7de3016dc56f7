/*
 * RecyclerView adapter that shows playlists in one of two layouts chosen at construction: full
 * rows with name, song count and more button, or rows with only the title. The viewType given to
 * the constructor picks the holder class in onCreateViewHolder, not the framework's viewType
 * argument. onBindViewHolder then fills whichever holder it receives, using instanceof checks.
 * Taps on either kind of row report the current adapter position to the item listener. Only full
 * rows have a more button, which reports to the listener set with setOnMoreClickListener.
 */
package com.tellevik.play.video.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.listener.OnItemClickListener;
import com.tellevik.play.video.music.listener.OnMoreClickListener;
import com.tellevik.play.video.music.model.Playlist;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_PLAYLIST = 1;
    public static final int TYPE_TITLE = 2;

    private Context context;

    private List<Playlist> playlists;

    /**
     * Only TYPE_PLAYLIST selects the full row. TYPE_TITLE, or any other value, selects the
     * title-only layout.
     */
    private int viewType = TYPE_PLAYLIST;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int viewType, OnItemClickListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so the viewType parameter is always 0. The field
        // decides instead, so every row in one adapter uses the same layout.
        if (this.viewType == TYPE_PLAYLIST) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            return new PlaylistViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            return new PlaylistTitleViewHolder(itemView);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Read before the type checks because both row kinds show the playlist name.
        Playlist playlist = playlists.get(position);

        if (holder instanceof PlaylistViewHolder) {
            PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;

            viewHolder.titleText.setText(playlist.getName());
            // Example: a playlist with 3 songs shows "3 " followed by the num_of_songs string.
            viewHolder.songCountText.setText(playlist.getSongCount() + " " + context.getString(R.string.num_of_songs));

            viewHolder.container.setOnClickListener(v -> onItemClick(holder, v));
            viewHolder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));

        } else if (holder instanceof PlaylistTitleViewHolder) {
            PlaylistTitleViewHolder viewHolder = (PlaylistTitleViewHolder) holder;

            viewHolder.titleText.setText(playlist.getName());
            // Title rows have no more button, so only the container gets a listener.
            viewHolder.container.setOnClickListener(v -> onTitleClick(holder, v));
        }
    }

    /**
     * The position is read at tap time and can be RecyclerView.NO_POSITION (-1) for a row being
     * removed.
     */
    private void onItemClick(@NonNull RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void onMoreClick(@NonNull RecyclerView.ViewHolder holder, View view) {
        if (moreListener != null) {
            moreListener.onClick(holder.getAdapterPosition());
        }
    }

    /**
     * Forwards exactly as onItemClick does, so the listener receives taps from title rows and full
     * rows alike and cannot tell which kind was tapped.
     */
    private void onTitleClick(@NonNull RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Looks up the same R.id.item_playlist and R.id.playlist_title ids as the full holder, so both
     * layouts must define them.
     */
    private class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView titleText;

        PlaylistTitleViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_playlist);
            titleText = itemView.findViewById(R.id.playlist_title);
        }
    }

    /**
     * Finds the four views once per inflated full row.
     */
    private class PlaylistViewHolder extends RecyclerView.ViewHolder {

        View container;
        View moreButton;
        TextView titleText;
        TextView songCountText;

        PlaylistViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_playlist);
            titleText = itemView.findViewById(R.id.playlist_title);
            songCountText = itemView.findViewById(R.id.num_of_song);
            moreButton = itemView.findViewById(R.id.btn_more);
        }

    }

}
