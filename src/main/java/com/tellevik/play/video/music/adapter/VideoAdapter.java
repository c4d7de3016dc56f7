/*
 * Displays video rows and supports title search by keeping two lists. videos is the list on screen
 * and is the caller's own list; allVideos is a private copy that filter searches. filter rebuilds
 * videos from allVideos and refreshes the view. The add, remove, set and clear helpers change one
 * or both lists without calling any notify method, so the caller must notify the adapter itself.
 * Thumbnails come from the video file through Glide, and taps on the row and on the more button go
 * as the current position to a single VideoActionListener.
 */
package com.tellevik.play.video.music.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.model.VideoItem;
import com.tellevik.play.video.music.util.IntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * videos is the list passed to the constructor, held by reference. allVideos is a separate
     * ArrayList, so filtering down videos does not lose any items.
     */
    private List<VideoItem> videos, allVideos;
    private VideoActionListener listener;

    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
        allVideos = new ArrayList<>();
        // The copy is taken once here and is replaced later only through setVideos.
        allVideos.addAll(videos);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    @NonNull
    public VideoViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(itemView);
    }

    public void bindVideo(@NonNull VideoViewHolder holder, int position) {
        VideoItem video = videos.get(position);

        holder.titleText.setText(video.getTitle());
        holder.durationText.setText(IntentHelper.formatDuration(video.getDuration()));

        // A null resolution hides the text, so a recycled holder does not show the value from its
        // previous row.
        if (video.getResolution() == null) {
            holder.resolutionText.setVisibility(View.GONE);
        } else {
            holder.resolutionText.setVisibility(View.VISIBLE);
            holder.resolutionText.setText(video.getResolution());
        }

        // Glide reads an image from the local file and downsizes it to 300 by 300. Calling into on
        // the holder's view replaces any earlier request for it.
        Glide
                .with(context)
                .load(Uri.fromFile(new File(video.getPath())))
                .apply(new RequestOptions().override(300, 300))
                .into(holder.thumbnail);

        // The whole itemView is the tap target here, not a separate container view.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));
    }

    private void onItemClick(@NonNull VideoViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemClick(holder.getAdapterPosition());
        }
    }

    /**
     * The position is read at tap time and may be RecyclerView.NO_POSITION (-1) for a row being
     * removed.
     */
    private void onMoreClick(@NonNull VideoViewHolder holder, View view) {
        if (listener != null) {
            listener.onMoreClick(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView durationText;
        TextView resolutionText;
        ImageView moreButton;

        ImageView thumbnail;

        VideoViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.title);
            durationText = itemView.findViewById(R.id.duration);
            resolutionText = itemView.findViewById(R.id.resolution);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);

        }
    }

    public void filter(String text) {
        // Only a single space is ignored. An empty string matches every title because contains("")
        // is true, so it restores the full list.
        if (text.equals(" ")) {
            return;
        }
        // This also empties the caller's list, because videos is that same object.
        videos.clear();

        String lowerText = text.toLowerCase();

        for (VideoItem video : allVideos) {
            // The match ignores case by lowering both sides. Example: "Cat" becomes "cat" and
            // keeps "My Cat Video" but not "Dog Show".
            if (video.getTitle().toLowerCase().contains(lowerText)) {
                videos.add(video);
            }
        }
        notifyDataSetChanged();
    }

    public void setVideos(List<VideoItem> videos) {
        // Replaces only the search source. The shown list stays as it is until the next call to
        // filter.
        allVideos.clear();
        allVideos.addAll(videos);
    }

    public void removeAt(int position) {
        // remove(int) returns the removed item, which is then removed from allVideos by equals.
        // Example: removeAt(2) drops the third shown video from both lists.
        allVideos.remove(videos.remove(position));
    }

    public void removeVideo(VideoItem video) {
        // Each list removes its first equal element. A list that does not contain the video is
        // left unchanged.
        videos.remove(video);
        allVideos.remove(video);
    }

    public void addVideo(VideoItem video) {
        videos.add(video);
        allVideos.add(video);
    }

    public void updateVideo(int videoPosition, VideoItem video) {
        // Only the shown list changes, so allVideos keeps the old item and the next filter call
        // rebuilds from it.
        videos.set(videoPosition, video);
    }

    public void clear() {
        videos.clear();
        allVideos.clear();
    }

    /**
     * Receives both tap kinds as adapter positions. It is set through setListener, and while it is
     * null, taps do nothing.
     */
    public interface VideoActionListener {
        void onItemClick(int position);
        void onMoreClick(int position);
    }
}
