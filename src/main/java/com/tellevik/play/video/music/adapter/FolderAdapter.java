/*
 * RecyclerView adapter for folder rows that show each folder's name and video count.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindFolder, which inflate
 * item_folder and read from the caller's list. Only the whole row responds to taps. A tap passes
 * the holder's current adapter position to the listener given at construction, or does nothing
 * when that listener is null.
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
import com.tellevik.play.video.music.model.Folder;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * This is the caller's list, held by reference, so getItemCount and binds reflect its current
     * contents.
     */
    private List<Folder> folders;
    private OnItemClickListener itemClickListener;

    public FolderAdapter(Context context, List<Folder> folders, OnItemClickListener listener) {
        this.context = context;
        this.folders = folders;
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder always returns a FolderViewHolder.
        bindFolder((FolderViewHolder) holder, position);
    }

    @NonNull
    public FolderViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(itemView);
    }


    @SuppressLint("SetTextI18n")
    public void bindFolder(@NonNull FolderViewHolder holder, int position) {
        Folder folder = folders.get(position);

        holder.nameText.setText(folder.getName());
        // Example: a folder with 5 videos shows "5 " followed by the num_of_videos string. The
        // context field is kept for this string lookup.
        holder.detailText.setText(folder.getVideoCount() + " " + context.getString(R.string.num_of_videos));
        // The listener is set again on every bind, so a recycled holder reports its new row.
        holder.container.setOnClickListener(v -> onItemClick(holder, v));
    }

    private void onItemClick(@NonNull FolderViewHolder holder, View view) {
        if (itemClickListener != null) {
            // getAdapterPosition is read when the tap happens, so it stays correct after list
            // changes. For a row being removed it returns RecyclerView.NO_POSITION (-1), which is
            // forwarded unchanged.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Holds the row container and the two text views, each found once when the row is inflated.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView nameText;
        TextView detailText;

        FolderViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_folder);
            nameText = itemView.findViewById(R.id.folder_name);
            detailText = itemView.findViewById(R.id.folder_detail);
        }
    }

}
