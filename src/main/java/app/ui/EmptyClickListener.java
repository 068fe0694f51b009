/*
 * A shared do-nothing dialog click handler for buttons that need a listener but no action.
 */
package app.ui;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    public static final EmptyClickListener instance = new EmptyClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
