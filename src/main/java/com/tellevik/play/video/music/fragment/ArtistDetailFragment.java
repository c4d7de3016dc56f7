/*
 * Shows one artist's detail screen from three arguments: an id, a name and a detail line.
 * onViewCreated reads them and fills the header through setupDetail. It picks artwork by looking
 * up an album id for the artist's name in MediaQueries.artistAlbumIds and loading that album's art
 * asynchronously. It then hands a MusicListFragment built from the name and id to showSongList.
 * Instances must come from newInstance, because onViewCreated reads the arguments bundle without a
 * null check.
 */
package com.tellevik.play.video.music.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.MediaQueries;

public class ArtistDetailFragment extends DetailFragment {
    private static final String ARG_ARTIST_NAME = "artistName";
    private static final String ARG_ARTIST_ID = "artistId";
    private static final String ARG_ARTIST_DETAIL = "artistDetail";

    public static ArtistDetailFragment newInstance(long id, String name, String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTIST_ID, id);
        args.putString(ARG_ARTIST_NAME, name);
        args.putString(ARG_ARTIST_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The name and id come from the bundle set in newInstance; a missing long key reads as 0.
        final String artistName = getArguments().getString(ARG_ARTIST_NAME);
        final long artistId = getArguments().getLong(ARG_ARTIST_ID);
        setupDetail(view, artistName, getArguments().getString(ARG_ARTIST_DETAIL));
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final ImageView background = view.findViewById(R.id.thumbnail_background);
        final View mask = view.findViewById(R.id.mask);

        // The artwork is keyed by artist name, not by id. With no entry the default icon is shown
        // and nothing is loaded.
        Long albumId = MediaQueries.artistAlbumIds.get(artistName);
        if (albumId == null) {
            thumbnail.setImageResource(R.drawable.ic_artist_default);
        } else {
            ImageLoader.getInstance().loadImage(MediaQueries.getAlbumArtUri(albumId).toString(), new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);
                    background.setImageBitmap(loadedImage);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    thumbnail.setImageResource(R.drawable.ic_artist_default);
                }
            });
        }

        showSongList(MusicListFragment.newInstance(4, artistName, artistId));
    }
}
