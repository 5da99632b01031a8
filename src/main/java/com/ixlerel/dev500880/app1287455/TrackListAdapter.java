/*
 * RecyclerView adapter that shows a Playlist's items as rows with a title, an optional description
 * and a play-state marker on the current track. Each holder inflates the row layout, and rows are
 * bound by position from playlist data. Clicks and context-menu requests go from each holder to
 * the two listeners given at construction. Swapping the playlist rebinds every row.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class TrackListAdapter extends RecyclerView.Adapter {

    //----------------------  Interfaces ----------------------

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
    //----------------------  Data ----------------------

    private boolean descriptionHtml;

    private final int itemLayoutRes;

    private LayoutInflater inflater;

    private Playlist playlist;

    private OnItemClickListener clickListener;

    private OnItemContextMenuListener contextMenuListener;

    private String trackFormat;

    //----------------------  Live cycle ----------------------

    public TrackListAdapter(final Context context, final OnItemClickListener clickListener,
                            final OnItemContextMenuListener contextMenuListener, final Playlist playlist,
                            final int itemLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.itemLayoutRes = itemLayoutRes;
        // Format for untitled tracks; it is filled with the 1-based position.
        trackFormat = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    //----------------------  Properties ----------------------

    public Object getItem(int position) {
        if (playlist != null){
            return playlist.getItem(position);
        }
        return null;
    }

    //----------------------  Public ----------------------

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since nothing says which ones changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An absent playlist shows as an empty list.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when it moves.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each branch below sets text and visibility explicitly, because holders are recycled and
        // would otherwise keep a previous row's state.
        final TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
        if (playlist != null && trackViewHolder != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (trackViewHolder.titleView != null) {
                    String title = item.title;
                    if (title != null && title.length() > 0) {
                        trackViewHolder.titleView.setText(title);
                    } else {
                        // In a list of several items, an untitled track at position 2 becomes
                        // "Track 3" (or the R.string.track_n format). A single track gets a fixed
                        // default title.
                        if (getItemCount() > 1) {
                            String fmt = "Track %d";
                            if (trackFormat != null)
                                fmt = trackFormat;
                            trackViewHolder.titleView.setText(String.format(fmt, position + 1));
                        } else {
                            trackViewHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }
                if (trackViewHolder.descriptionView != null) {
                    if (descriptionHtml) {
                        if (item.description != null && item.description.length() > 0) {
                            // Html.fromHtml parses the markup and toString drops the styling,
                            // leaving plain text.
                            trackViewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            trackViewHolder.descriptionView.setText("");
                            // GONE removes the empty description from the layout, so the row
                            // closes up.
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            trackViewHolder.descriptionView.setText(item.description);
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (trackViewHolder.playMarkerView != null) {
                    if (playlist.isCurrentIndex(position)) {
                        // The current track's icon follows the playlist's playback state: Stopped
                        // shows stop, Paused shows pause, and any other state shows play.
                        if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        trackViewHolder.playMarkerView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space, so rows stay
                        // aligned.
                        trackViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (trackViewHolder.titleView != null) {
                    // For a null item, the title shows an error naming the position and the
                    // description is emptied.
                    trackViewHolder.titleView.setText("Error: item " + position + " is null");
                }
                if (trackViewHolder.descriptionView != null) {
                    trackViewHolder.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // adds the view itself.
        final View v = layoutInflater.inflate(itemLayoutRes, parent, false);
        return new TrackViewHolder(v);
    }

    //----------------------  Subclass ----------------------

    public final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // A view is null when the row layout lacks the matching id; binding skips null views.
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            playMarkerView = (ImageView) itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while updates are
            // pending; it is passed on unchanged.
            int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The listener fills the menu for the row at this position.
            TrackListAdapter.this.contextMenuListener.onItemContextMenu(menu, position);
        }
    }
}
