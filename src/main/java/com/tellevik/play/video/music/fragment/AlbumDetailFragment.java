/*
 * Shows one album's detail screen. onViewCreated reads the album id, name, detail text and artist
 * from the arguments, fills the header through setupDetail, loads the album art in the background
 * into the thumbnail and its backdrop, and attaches a MusicListFragment for the album's songs.
 * setSongCount later rewrites the detail line from the stored artist and the song count it is
 * given. The fragment must be built through newInstance, because onViewCreated reads
 * getArguments() with no null check.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.MediaQueries;

public class AlbumDetailFragment extends DetailFragment {

    private static final String ARG_ALBUM_ID = "albumId";
    private static final String ARG_ALBUM_NAME = "albumName";
    private static final String ARG_ALBUM_DETAIL = "albumDetail";
    private static final String ARG_ALBUM_ARTIST = "albumArtist";

    /**
     * Copied from the arguments in onViewCreated; until that has run it is null, and setSongCount
     * would then print "null" in place of the artist.
     */
    private String artist;

    /**
     * Packs all four values into the arguments Bundle, so a fragment the system re-creates still
     * finds them in onViewCreated.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName, String detail, String artist) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ALBUM_ID, albumId);
        args.putString(ARG_ALBUM_NAME, albumName);
        args.putString(ARG_ALBUM_DETAIL, detail);
        args.putString(ARG_ALBUM_ARTIST, artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String albumName = getArguments().getString(ARG_ALBUM_NAME);
        long albumId = getArguments().getLong(ARG_ALBUM_ID);
        String albumDetail = getArguments().getString(ARG_ALBUM_DETAIL);
        artist = getArguments().getString(ARG_ALBUM_ARTIST);

        setupDetail(view, albumName, albumDetail);
        final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);

        // The art is looked up by a URI built from the album id. On success both image views get
        // the same bitmap and the mask is made visible. On failure only the front thumbnail gets
        // the default drawable, and the backdrop and mask stay as they were.
        ImageLoader.getInstance().loadImage(MediaQueries.getAlbumArtUri(albumId).toString(), new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                thumbnail.setImageBitmap(bitmap);
                thumbnailBackground.setImageBitmap(bitmap);
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                thumbnail.setImageResource(R.drawable.ic_album_default);
            }
        });
        // 5 is the same value AlbumListFragment.shuffleAndPlay passes for albums.
        showSongList(MusicListFragment.newInstance(5, albumName, albumId));
    }

    /**
     * AlbumListFragment.openAlbum builds the first detail text in this same format, so change
     * both together.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void setSongCount(int count) {
        // detail format: [Artist] . [Songs Count] Songs
        detailText.setText(artist + " . " + count + " " + getString(R.string.num_of_songs));
    }
}
