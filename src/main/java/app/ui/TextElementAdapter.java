/*
 * Shows a list of key and value pairs as RecyclerView rows, each displaying the pair's value. The
 * count is the list size. Binding stores the pair on the holder and attaches a new
 * TextClickListener, so a click reports that pair to the selection listener.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velnolor.litehymns.R;

public class TextElementAdapter extends RecyclerView.Adapter<TextElementAdapter.TextElementHolder> {
    /**
     * The list is not copied, so changes the caller makes to it change what this adapter reports.
     */
    public final List<KeyValue> items;
    public final TextElementListFragment.OnElementSelectedListener listener;

    public TextElementAdapter(List<KeyValue> items, TextElementListFragment.OnElementSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TextElementHolder holder, int position) {
        // Out-of-range positions leave the holder unchanged, keeping its earlier text and
        // listener.
        if (position < items.size()) {
            holder.item = items.get(position);
            holder.label.setText(items.get(position).value);
            holder.itemView.setOnClickListener(new TextClickListener(this, holder));
        }
    }

    @Override
    public TextElementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_textelement, parent, false);
        return new TextElementHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TextElementHolder extends RecyclerView.ViewHolder {

        public KeyValue item;
        public final TextView label;
        public final View itemView;

        public TextElementHolder(View view) {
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
