/*
 * Feeds a RecyclerView from a drawable id array. Each row is an ImageView inflated from item_thumb
 * and bound to the id at its position, and a tap reports the row to the single listener given at
 * construction.
 */
package bb;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordevex.pip.pipcamera.R;

/**
 * A picker list: item n shows the drawable ids[n] as a square thumbnail, and a tap on it calls
 * onItemClick(itemView, n).
 */
public class OverlayAdapter extends RecyclerView.Adapter<OverlayAdapter.Holder> {
    private final Context context;
    private final int[] ids;
    private final ItemClickListener listener;

    public OverlayAdapter(Context context, int[] ids, ItemClickListener listener) {
        this.context = context;
        this.ids = ids;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The layout's root
        // must be an ImageView, since onBindViewHolder casts the row to one.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(ids[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // right if rows shift after binding.
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
