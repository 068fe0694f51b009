/*
 * Reports a clicked text row to the adapter's selection listener with the key and value pair its
 * holder has at click time; when the adapter was given no listener, clicks do nothing.
 */
package app.ui;

import android.view.View;

public final class TextClickListener implements View.OnClickListener {

    public final TextElementAdapter adapter;
    public final TextElementAdapter.TextElementHolder holder;

    public TextClickListener(TextElementAdapter adapter, TextElementAdapter.TextElementHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        if (null != adapter.listener) {
            adapter.listener.onElementSelected(holder.item);
        }
    }
}
