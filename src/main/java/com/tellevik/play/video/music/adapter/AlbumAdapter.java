/*
 * RecyclerView adapter that shows album rows with title, artist and album art loaded through the
 * ImageLoader singleton configured at application start. The framework callbacks delegate to
 * createHolder and bindAlbum, which inflate item_album and fill a holder from the caller's list.
 * Taps on the row and on the more button are forwarded as the holder's current adapter position.
 * The row tap goes to the listener given to the constructor, and the more tap goes to the listener
 * set later with setOnMoreClickListener; when either is null its taps are ignored.
 */
package com.tellevik.play.video.music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.listener.OnItemClickListener;
import com.tellevik.play.video.music.listener.OnMoreClickListener;
import com.tellevik.play.video.music.model.Album;
import com.tellevik.play.video.music.util.MediaQueries;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * This is the caller's list itself, not a copy, so getItemCount and each bind read its current
     * contents.
     */
    private List<Album> albums;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    public AlbumAdapter(Context context, List<Album> albums, OnItemClickListener listener) {
        this.context = context;
        this.albums = albums;
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and always returns an
        // AlbumViewHolder.
        bindAlbum((AlbumViewHolder) holder, position);
    }

    @NonNull
    public AlbumViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(itemView);
    }

    public void bindAlbum(@NonNull AlbumViewHolder holder, int position) {
        final Album album = albums.get(position);

        holder.titleText.setText(album.getTitle());
        holder.artistText.setText(album.getArtist());
        // The art URI is built from the album id. The row shows the default art until the success
        // callback, which sets the thumbnail only while the row still shows this album.
        String artUri = MediaQueries.getAlbumArtUri(album.getId()).toString();
        holder.thumbnail.setImageResource(R.drawable.ic_album_default);
        // The tag records which URI this holder now expects. Rebinding a recycled holder to
        // another album overwrites the tag, so a late callback for the old URI fails the equals
        // check.
        holder.thumbnail.setTag(artUri);
        ImageLoader.getInstance().loadImage(artUri, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            // Left empty, so a failed load keeps the default album art.
            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(holder.thumbnail.getTag())) {
                    holder.thumbnail.setImageBitmap(loadedImage);
                }
            }
        });

        // Each bind sets both listeners again, replacing the ones left by an earlier bind of this
        // recycled holder.
        holder.container.setOnClickListener(v -> onItemClick(holder, v));
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));
    }

    /**
     * The position is read when the tap happens rather than captured at bind time, so it follows
     * later insertions and removals. It can be RecyclerView.NO_POSITION (-1) for a row that is
     * being removed, and that value is passed on as is.
     */
    private void onItemClick(@NonNull AlbumViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void onMoreClick(@NonNull AlbumViewHolder holder, View view) {
        if (moreListener != null) {
            moreListener.onClick(holder.getAdapterPosition());
        }
    }

    /**
     * Taps read this field when they happen, so a listener set after the rows are bound still
     * receives them.
     */
    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Looks up the five child views once per inflated row, so binds do not repeat findViewById.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView titleText;
        TextView artistText;
        ImageView thumbnail;
        View moreButton;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_album);
            titleText = itemView.findViewById(R.id.album_title);
            artistText = itemView.findViewById(R.id.album_artist);
            thumbnail = itemView.findViewById(R.id.album_thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
