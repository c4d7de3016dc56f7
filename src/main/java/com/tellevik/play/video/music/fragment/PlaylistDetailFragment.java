/*
 * Shows one playlist's detail screen: a header with its name and detail text, the default playlist
 * artwork, and a song list fragment for that playlist. The id, name and detail travel in the
 * argument bundle built by newInstance and are read back in onViewCreated, so the fragment has to
 * be created through newInstance.
 */
package com.tellevik.play.video.music.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellevik.play.video.music.R;

public class PlaylistDetailFragment extends DetailFragment {

    private static final String PLAYLIST_ID_KEY = "playlistId";
    private static final String PLAYLIST_NAME_KEY = "playlistName";
    private static final String PLAYLIST_DETAIL_KEY = "playlistDetail";

    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String detail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();

        Bundle args = new Bundle();
        args.putLong(PLAYLIST_ID_KEY, playlistId);
        args.putString(PLAYLIST_NAME_KEY, playlistName);
        args.putString(PLAYLIST_DETAIL_KEY, detail);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is filled only by newInstance; any other construction leaves it null here.
        final String name = getArguments().getString(PLAYLIST_NAME_KEY);
        final long id = getArguments().getLong(PLAYLIST_ID_KEY);
        final String detail = getArguments().getString(PLAYLIST_DETAIL_KEY);

        setupDetail(view, name, detail);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(R.drawable.ic_playlist_default);

        //get all tracks in playlist
        final MusicListFragment trackList = MusicListFragment.newInstance(3, name, id);
        showSongList(trackList);
    }
}
