/*
 * Shows the shared songs list as rows with an album-art thumbnail, the title and the album, plus
 * an icon on the selected row. The list is the same instance the activity keeps, so the activity's
 * notifyDataSetChanged shows its selection changes. Tapping a row calls back into the activity's
 * playSong.
 */
package com.nr.mplayervault.MusicPlayer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.nr.mplayervault.R;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    ArrayList<Song> songs;
    MusicPlayerActivity activity;

    public SongAdapter(MusicPlayerActivity activity, ArrayList<Song> songs) {
        this.songs = songs;
        this.activity = activity;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        View v = activity.getLayoutInflater().inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, final int position) {

        // The thumbnail comes from the album-art URI built in loadSongs, with a placeholder shown
        // while it loads or when there is none.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity).load(songs.get(position).getAlbumArt());
        thumbnailRequest.placeholder(R.drawable.music_placeholder);
        thumbnailRequest.centerCrop();
        thumbnailRequest.into(holder.thumbnail);

        holder.subtitleText.setText(songs.get(position).getAlbum());
        holder.titleText.setText(songs.get(position).getTitle());

        // The bound position is captured in the click listener, so a tap starts playback of that
        // index with full playback rather than first-open mode.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSong(position, false);
            }
        });

        // The icon mirrors the flag that updateSelection sets, and it is set both ways because row
        // views are recycled.
        if (songs.get(position).isSelected()) holder.selectedIcon.setVisibility(View.VISIBLE);
        else holder.selectedIcon.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail, selectedIcon;
        TextView titleText, subtitleText;
        RelativeLayout itemRoot;

        public SongViewHolder(View v) {

            super(v);

            titleText = v.findViewById(R.id.title);
            itemRoot = v.findViewById(R.id.itemRoot);
            thumbnail = v.findViewById(R.id.thumbnail);
            subtitleText = v.findViewById(R.id.subtitle);
            selectedIcon = v.findViewById(R.id.selectedIcon);
        }
    }
}
