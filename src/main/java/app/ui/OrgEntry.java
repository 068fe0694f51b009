/*
 * Plain holder for one organisation; text fields other than the name start empty and sortOrder
 * starts at -1, which reorderOrgs reads as not a favourite.
 */
package app.ui;

public class OrgEntry {
    public String name;
    public String subtitle;
    public String description;
    public String path;
    public int sortOrder;

    public OrgEntry(String name) {
        this.name = name;
        this.subtitle = "";
        this.description = "";
        this.path = "";
        this.sortOrder = -1;
    }
}
