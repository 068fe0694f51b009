/*
 * Binds entries from a HymnStore into a RecyclerView list. The item count and each row's element
 * come from the store by position. Every bound row gets a fresh IndexClickListener that reports
 * the holder's current element to the selection listener.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velnolor.litehymns.R;

public class HymnIndexAdapter extends RecyclerView.Adapter<HymnIndexAdapter.HymnIndexHolder> {
    public HymnStore store;
    public final HymnListFragment.OnItemSelectListener listener;

    public HymnIndexAdapter(HymnStore store, HymnListFragment.OnItemSelectListener listener) {
        this.store = store;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(HymnIndexHolder holder, int position) {
        holder.item = store.getItemAt(position);
        String content = holder.item.toString();
        // A positive order is appended in brackets, so an element whose text is Psalm with order 3
        // shows as Psalm (3); an order of zero or less shows the text alone.
        if (holder.item.order > 0) {
            content = new StringBuilder().append(content).append(" (").append(holder.item.order).append(")").toString();
        }
        holder.label.setText(content);
        // A new listener is set on each bind, replacing the one left from the row's previous
        // element.
        holder.itemView.setOnClickListener(new IndexClickListener(this, holder));
    }

    @Override
    public HymnIndexHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_indexedhymn, parent, false);
        return new HymnIndexHolder(view);
    }

    @Override
    public int getItemCount() {
        return store.getListSize();
    }

    public class HymnIndexHolder extends RecyclerView.ViewHolder {

        public ListElement item;
        public final TextView label;
        public final View itemView;

        public HymnIndexHolder(View view) {
            super(view);
            itemView = view;
            label = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + label.getText() + "'";
        }
    }
}
