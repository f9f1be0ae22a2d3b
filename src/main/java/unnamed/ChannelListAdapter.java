/*
 * Shows a list of ListItem name and value pairs in a RecyclerView, one row per item inflated from
 * the connectionz layout; each ChannelViewHolder looks up its two text views once, and
 * onBindViewHolder fills them from the item at the given position.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ayo.ngebrik.R;

public final class ChannelListAdapter extends RecyclerView.Adapter{
    /**
     * The adapter keeps the list it was given, so later changes to that list reach the screen only
     * after the adapter is notified.
     */
    private final List<ListItem> items;

    public ChannelListAdapter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.connectionz, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // This cast holds because onCreateViewHolder only creates ChannelViewHolder.
        ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
        ListItem item = this.items.get(position);
        holder.titleView.setText(item.name);
        holder.detailView.setText(item.value);
    }

    public final class ChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView detailView;

        ChannelViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.connectionName);
            this.detailView = view.findViewById(R.id.connectionValue);
        }
    }
}
