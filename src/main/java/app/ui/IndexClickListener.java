/*
 * Reports a clicked row to the adapter's selection listener, passing the element the row holds at
 * click time; nothing happens when the adapter was built without a listener.
 */
package app.ui;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {

    public final HymnIndexAdapter adapter;
    public final HymnIndexAdapter.HymnIndexHolder holder;

    public IndexClickListener(HymnIndexAdapter adapter, HymnIndexAdapter.HymnIndexHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        if (null != adapter.listener) {
            adapter.listener.onItemSelected(holder.item);
        }
    }
}
