/*
 * Dialog that lists organisation names to pick from; activity, settings, orgs and orgNames are
 * public and set by the caller before the dialog is shown. reorderOrgs prepares the two parallel
 * arrays in place: it prefixes favourite names with a marker, moves favourites to their sort
 * positions and picks a default display name in settings. onCreateDialog shows the names only when
 * orgs is set, and item clicks go to DialogClickListener.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public class OrgSelectDialogFragment extends DialogFragment {
    public BasicViewActivity activity;
    public HymnStore settings;
    /**
     * orgs and orgNames are parallel, index for index; reorderOrgs swaps both together to keep
     * them aligned.
     */
    public OrgEntry[] orgs;
    public CharSequence[] orgNames;
    public int selectedIndex;

    // Marks favourite organisations and moves each one to its sort position, rescanning from there
    public final void reorderOrgs(OrgEntry[] orgs, CharSequence[] elements, Context ctx) {
        // Only the first character of this string is compared, so a name already starting with it
        // is not prefixed twice.
        String originalDelimiter = ctx.getString(R.string.fav_org);
        for (int entry = 0; entry < orgs.length; entry++) {
            boolean hasFavorite = false;
            if (orgs[entry].sortOrder != -1) {
                hasFavorite = true;
            }
            if (hasFavorite) {
                if (elements[entry].length() > 0) {
                    if (elements[entry].charAt(0) != originalDelimiter.charAt(0)) {
                        elements[entry] = originalDelimiter + elements[entry];
                    }
                }
                int newIndex = orgs[entry].sortOrder;
                // The first favourite seen fills an empty default name, and any favourite whose
                // sort order is 0 overwrites it.
                if (this.settings.defaultOrgDisplayName == null || this.settings.defaultOrgDisplayName.length() == 0) {
                    this.settings.defaultOrgDisplayName = orgs[entry].name;
                } else if (newIndex == 0) {
                    this.settings.defaultOrgDisplayName = orgs[entry].name;
                }
                if (entry != newIndex) {
                    // An out of range sort order, or a place already held by its own favourite,
                    // skips the swap and the scan goes on, so every swap settles one entry.
                    if (entry >= 0 && entry < orgs.length && newIndex >= 0 && newIndex < orgs.length
                            && orgs[newIndex].sortOrder != newIndex) {
                        OrgEntry tempOrg = orgs[entry];
                        CharSequence tempName = elements[entry];
                        orgs[entry] = orgs[newIndex];
                        elements[entry] = elements[newIndex];
                        orgs[newIndex] = tempOrg;
                        elements[newIndex] = tempName;
                        // Restarts the scan at the lower swapped slot once the loop increments.
                        // E.g. entry 3 with sortOrder 1: after the swap min(3,1)-1 is 0, the loop
                        // goes to 1, finds that favourite in place, and later rechecks the entry
                        // moved into 3.
                        entry = Math.min(entry, newIndex) - 1;
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity tempActivity = getActivity();
        if (tempActivity == null) {
            tempActivity = new Activity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(tempActivity);
        // Without orgs the dialog has no title and no items.
        if (this.orgs != null) {
            builder.setTitle(R.string.select_org_title).setItems(this.orgNames, new DialogClickListener(this));
        }
        return builder.create();
    }
}
