/*
 * Fills a horizontal RecyclerView with playlist cards built from ApiResult items and passes the
 * tapped item to a PlaylistClickListener. The constructor only sets up the layout; no adapter
 * exists until the first setPlaylists call, and later calls swap the list and rebind every card.
 * Each bind maps ApiResult fields onto a card: httpCode drives the progress gauge or the complete
 * badge, title and message are loaded as thumbnail and avatar images, and text, detail and status
 * fill the three text views. show only makes the list visible.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrilia.api.helper.ui.CustomGauge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlaylistListController {

    Context context;
    PlaylistClickListener clickListener;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Starts empty; setPlaylists replaces it with the caller's list, which is then shared with the
     * adapter.
     */
    private List<ApiResult> playlists = new ArrayList<>();

    public PlaylistListController(Context context, RecyclerView recyclerView, PlaylistClickListener clickListener) {

        this.context = context;
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;

        // Tells RecyclerView that changes to the items do not change its own size, so it can skip
        // a full layout pass on each change.
        this.recyclerView.setHasFixedSize(true);
        // Scrolls horizontally in normal left-to-right order, since the reverse flag is false.
        this.layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    /**
     * The first call creates and attaches the adapter. Later calls replace the adapter's list
     * reference and notify the adapter that the data changed.
     */
    public final void setPlaylists(List<ApiResult> playlists) {

        // The adapter keeps this same reference, so later edits the caller makes to the list
        // appear at the next rebind.
        this.playlists = playlists;

        if (this.adapter == null) {
            this.adapter = new PlaylistListController.PlaylistAdapter(this.playlists);
            this.recyclerView.setAdapter(this.adapter);
        } else {
            ((PlaylistListController.PlaylistAdapter) this.adapter).playlists = this.playlists;
            // No per-item change is known here, so every visible card is rebound.
            this.adapter.notifyDataSetChanged();
        }

    }

    public final void show() {
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder must cast each holder to PlaylistViewHolder
     * itself.
     */
    public final class PlaylistAdapter extends RecyclerView.Adapter {

        List<ApiResult> playlists = new ArrayList<>();

        public PlaylistAdapter(List<ApiResult> playlists) {
            this.playlists = playlists;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the card to the parent itself;
            // attaching here as well would make it throw.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homepage_playlist_list_card, parent, false);
            return new PlaylistListController.PlaylistAdapter.PlaylistViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            PlaylistListController.PlaylistAdapter.PlaylistViewHolder holder = (PlaylistListController.PlaylistAdapter.PlaylistViewHolder) viewHolder;
            final ApiResult playlist = this.playlists.get(position);

            // Holders are recycled, so both progress views are hidden first; otherwise a card
            // could keep the badge or gauge of the playlist it showed before.
            holder.progressContainer.setVisibility(View.GONE);
            holder.completeBadge.setVisibility(View.GONE);
            // httpCode is read as a percentage: 100 or more shows the complete badge, 1 to 99
            // shows the gauge, and 0 or less shows neither.
            int progress = playlist.httpCode;
            if (progress >= 100.0F) {
                holder.completeBadge.setVisibility(View.VISIBLE);
            } else {
                if (progress > 0) {
                    // The gauge is reconfigured on every bind before its value is set, so a
                    // recycled gauge always starts from the same options.
                    holder.progressGauge.setOptions(
                            PlaylistListController.this.context.getApplicationContext(),
                            10, R.color.playlistProgressTransparent, "ROUND",
                            135, 270, 0, 100, 0, R.color.playlistProgress, R.color.playlistProgress, 0,
                            android.R.color.white, 0, true, true);
                    holder.progressGauge.setValue(progress);
                    // Locale.US keeps ASCII digits whatever the device language; for example, 45
                    // becomes "45%".
                    holder.progressText.setText(String.format(Locale.US, "%d%%", progress));
                    holder.progressContainer.setVisibility(View.VISIBLE);
                }
            }

            ImageRequest request = ImageLoader.with(PlaylistListController.this.context).load(playlist.title);

            MemoryPolicy noCache = MemoryPolicy.NO_CACHE;

            MemoryPolicy[] additionalPolicies = new MemoryPolicy[]{MemoryPolicy.NO_STORE};
            if (noCache == null) {
                throw new IllegalArgumentException("Memory policy cannot be null.");
            } else {
                // Each policy's c bits are OR-ed into request.flags one after another, so the
                // thumbnail request ends up with both NO_CACHE and NO_STORE set.
                int flags = request.flags;
                request.flags = noCache.c | flags;

                for (int index = 0; index < additionalPolicies.length; ++index) {

                    MemoryPolicy policy = additionalPolicies[index];
                    if (policy == null) {
                        throw new IllegalArgumentException("Memory policy cannot be null.");
                    }

                    flags = request.flags;
                    request.flags = policy.c | flags;
                }

                // The placeholder shows until the thumbnail image loads; no callback is passed.
                request.placeholder(R.drawable.playlist_noimage_512).into(holder.thumbnail, null);

                // The avatar is loaded from message, cut to a circle, resized to 72 by 72 pixels
                // and shows the default avatar card until it loads.
                if (this.playlists.get(position).message != null) {
                    ImageLoader.with(PlaylistListController.this.context).load(playlist.message).transform(new CircleTransformation())
                            .placeholder(R.drawable.video_list_default_avatar_card).resize(72, 72).into(holder.avatar, null);
                } else {
                    ImageLoader.with(PlaylistListController.this.context).load(playlist.message).transform(new CircleTransformation())
                            .placeholder(R.drawable.video_list_default_avatar_card).resize(72, 72).into(holder.avatar, null);
                }

                // A new listener is set on each bind so that it captures this position's playlist
                // in place of the one from the holder's previous use.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {

                        // A null clickListener passed to the constructor makes taps do nothing.
                        if (PlaylistListController.this.clickListener != null) {
                            PlaylistListController.this.clickListener.onClick(playlist);
                        }

                    }
                });
                holder.titleView.setText(playlist.text);
                holder.userView.setText(playlist.detail);
                // status is converted to a String first because setText(int) would treat the
                // number as a string resource id.
                holder.countView.setText(String.valueOf(playlist.status));
            }
        }

        @Override
        public final int getItemCount() {
            return this.playlists.size();
        }

        /**
         * Looks up each card's views once when the card is inflated, so binding does not search
         * the view tree again.
         */
        public final class PlaylistViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout progressContainer;
            public CustomGauge progressGauge;
            public TextView progressText;
            public LinearLayout completeBadge;
            public ImageView thumbnail;
            public ImageView avatar;
            public TextView titleView;
            public TextView userView;

            public TextView countView;

            public PlaylistViewHolder(View view) {

                super(view);

                this.progressContainer = (RelativeLayout) view.findViewById(R.id.rlPlaylistProgress);
                this.progressGauge = (CustomGauge) view.findViewById(R.id.cgPlaylistProgress);
                this.progressText = (TextView) view.findViewById(R.id.tvPlaylistProgress);
                this.completeBadge = (LinearLayout) view.findViewById(R.id.llPlaylistComplete);

                this.thumbnail = (ImageView) view.findViewById(R.id.ivPlaylistThumbnail);
                this.avatar = (ImageView) view.findViewById(R.id.ivPlaylistAvatar);
                this.titleView = (TextView) view.findViewById(R.id.tvPlaylistTitle);
                this.userView = (TextView) view.findViewById(R.id.tvPlaylistUsername);
                this.countView = (TextView) view.findViewById(R.id.tvPlaylistVideosCount);
            }
        }
    }

}
