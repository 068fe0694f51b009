/*
 * Handles a choice in the organisation picker dialog. The chosen index is stored on the dialog,
 * and the choice's path is matched against the titles in the dialog settings' list. A match, or a
 * path equal to bju ignoring case (which is then appended to the list), becomes the current
 * organisation, stores its display name and calls the activity's selectOrg. Otherwise the current
 * organisation is cleared and a confirmation screen is started for result with request code 5. It
 * carries the path as its action and the description and subtitle as extras q1 and q2.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import org.velnolor.litehymns.OrgConfirmationActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final OrgSelectDialogFragment dialog;

    public DialogClickListener(OrgSelectDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.selectedIndex = which;

        final OrgEntry choice;
        boolean orgOnBJU = false;
        // A click is ignored when the dialog has no activity or the index falls outside the
        // organisation array.
        if (this.dialog.activity != null && which < this.dialog.orgs.length) {
            choice = this.dialog.orgs[which];

            for (SortableItem org : this.dialog.settings.orgList) {
                if (choice.path != null && org.title.compareTo(choice.path) == 0) {
                    orgOnBJU = true;
                    break;
                }
            }
            if (!orgOnBJU) {
                // "bju" is added to the list when it is missing
                if (choice.path.equalsIgnoreCase("bju")) {
                    this.dialog.settings.orgList.add(new SortableItem("bju", true));
                    orgOnBJU = true;
                }
            }
            if (!orgOnBJU) {
                this.dialog.settings.currentListOrg = "";
            } else {
                this.dialog.settings.currentListOrg = choice.path;
            }

            if (!orgOnBJU) {
                // Unknown organisation: ask for confirmation first
                OrgEntry entry = this.dialog.orgs[this.dialog.selectedIndex];
                Intent intent = new Intent(this.dialog.activity, OrgConfirmationActivity.class);
                intent.setAction(entry.path);
                intent.putExtra("q1", entry.description);
                intent.putExtra("q2", entry.subtitle);
                this.dialog.activity.startActivityForResult(intent, 5);
            } else {
                this.dialog.settings.defaultOrgDisplayName = this.dialog.orgNames[this.dialog.selectedIndex].toString();
                this.dialog.activity.selectOrg(this.dialog.orgs[this.dialog.selectedIndex].path);
            }
        }
    }
}
