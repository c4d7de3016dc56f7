/*
 * RecyclerView adapter for artist rows that show a name, a song count and a thumbnail. The
 * thumbnail is the art of an album found by artist name in MediaQueries.artistAlbumIds. The
 * framework callbacks delegate to createHolder and bindArtist. bindArtist loads the art through
 * Glide with caching off, or shows the default artist image when the map has no album id for the
 * name. Taps on the row and on the more button pass the holder's current position to the item
 * listener and to the optional more listener.
 */
package com.tellevik.play.video.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.listener.OnItemClickListener;
import com.tellevik.play.video.music.listener.OnMoreClickListener;
import com.tellevik.play.video.music.model.Artist;
import com.tellevik.play.video.music.util.MediaQueries;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<Artist> artists;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener listener) {
        this.context = context;
        this.artists = artists;
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder always returns an ArtistViewHolder.
        bindArtist((ArtistViewHolder) holder, position);
    }

    @NonNull
    public ArtistViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    public void bindArtist(@NonNull ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);

        holder.nameText.setText(artist.getName());
        // Example: 12 songs shows "12 " followed by the num_of_songs string. This concatenation is
        // why SetTextI18n is suppressed.
        holder.trackCountText.setText(artist.getSongCount() + " " + context.getString(R.string.num_of_songs));

        // The key is the exact artist name. The value is a boxed Long, so a missing key gives null
        // instead of a default id.
        Long albumId = MediaQueries.artistAlbumIds.get(artist.getName());

        // When the map has no entry for this name, no image request is made, and the row's pending
        // request is cancelled and the default image shown.
        if (albumId != null) {
            // The application context ties the request to the application lifecycle rather than to
            // the hosting screen. With DiskCacheStrategy.NONE and skipMemoryCache, the art is
            // fetched again on each bind. Calling into on the same ImageView replaces any earlier
            // request for it, so a recycled row does not end up with the previous artist's art.
            Glide
                    .with(context.getApplicationContext())
                    .load(MediaQueries.getAlbumArtUri(albumId))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(holder.thumbnail);
        } else {
            Glide.with(context.getApplicationContext()).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_artist_default);
        }

        holder.container.setOnClickListener(v -> onItemClick(holder, v));
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));
    }

    /**
     * The position is read at tap time, so it follows list changes since the bind. It may be
     * RecyclerView.NO_POSITION (-1) while the row is being removed.
     */
    private void onItemClick(@NonNull ArtistViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void onMoreClick(@NonNull ArtistViewHolder holder, View view) {
        if (moreListener != null) {
            moreListener.onClick(holder.getAdapterPosition());
        }
    }

    /**
     * Optional. While it is null, taps on the more button do nothing.
     */
    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Finds the views once per inflated row. The row container's id is item_artist.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder {

        View container;
        View moreButton;
        TextView nameText;
        TextView trackCountText;
        ImageView thumbnail;

        ArtistViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_artist);
            nameText = itemView.findViewById(R.id.artist_title);
            trackCountText = itemView.findViewById(R.id.num_of_track);
            thumbnail = itemView.findViewById(R.id.artist_thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
