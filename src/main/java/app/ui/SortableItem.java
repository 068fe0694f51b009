/*
 * Parcelable pair of a title and a loaded flag, ordered with unloaded items before loaded ones,
 * then by title. CREATOR and writeToParcel use the same field order: the title string, then the
 * flag as an int.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class SortableItem implements Parcelable, Comparable<SortableItem> {
    public static final Parcelable.Creator<SortableItem> CREATOR = new Parcelable.Creator<SortableItem>() {

        @Override
        public SortableItem createFromParcel(Parcel in) {
            return new SortableItem(in);
        }

        @Override
        public SortableItem[] newArray(int size) {
            return new SortableItem[size];
        }
    };
    public String title;
    public boolean loaded;

    public SortableItem(Parcel in) {
        this.title = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
        this.loaded = in.readInt() != 0;
    }

    public SortableItem(String titleArg, boolean loadedArg) {
        this.title = titleArg;
        this.loaded = loadedArg;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object otherValue) {
        // Equality goes through compareTo, so two items are equal when both flag and title match.
        return otherValue instanceof SortableItem && ((SortableItem) otherValue).compareTo(this) == 0;
    }

    public int compareTo(SortableItem arg) {
        // Example: (false, "B") against (true, "A") gives -1, so the unloaded "B" sorts first
        // despite its title.
        int compareValue = this.loaded == arg.loaded ? 0 : !this.loaded ? -1 : 1;
        if (compareValue != 0) {
            return compareValue;
        }
        return this.title.compareTo(arg.title);
    }

    public String toString() {
        // A null title prints only the flag, e.g. "false"; otherwise the form is "Title, load:
        // true".
        return (this.title == null ? "" : this.title + ", load: ") + this.loaded;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeInt(this.loaded ? 1 : 0);
    }
}
