/*
 * An item with an identifier, a display label and a file name that can be passed through a Parcel
 * and sorts by file name; toString yields the label for display.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class ElementEntry implements Parcelable, Comparable{
    public String identifier;
    public String fileName;
    public String label;

    public ElementEntry(String identifier, String label, String fileName, int num) {
        this.identifier = identifier;
        this.label = label;
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // A null label is replaced by the empty string and stored, so later reads of label also
        // see "".
        if (label == null)
            label = "";
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(label);
        dest.writeString(fileName);
        // flags is written after the three strings, and the Parcel constructor reads and discards
        // it so that reads stay in step with writes.
        dest.writeInt(flags);
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything other than an ElementEntry, and
        // NullPointerException if either fileName is null.
        ElementEntry entry = (ElementEntry)another;
        return fileName.compareTo(entry.fileName);
    }

    public static final Parcelable.Creator<ElementEntry> CREATOR = new Parcelable.Creator<ElementEntry>() {
        public ElementEntry createFromParcel(Parcel in) {
            return new ElementEntry(in);
        }

        public ElementEntry[] newArray(int size) {
            return new ElementEntry[size];
        }
    };

    private ElementEntry(Parcel in) {
        // same order as writeToParcel
        identifier = in.readString();
        label = in.readString();
        fileName = in.readString();
        in.readInt();
    }
}
