/*
 * Holds an ordered list of hymn elements that can be iterated and passed through a Parcel.
 * writeToParcel stores the count followed by five fields per element. The private Parcel
 * constructor reads the count and builds each element with ListElement's Parcel constructor. That
 * constructor therefore has to read title, resourceKey, altKey, type and flags in this same order.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.LinkedList;

public class HymnList implements Iterable<ListElement>, Parcelable {
    public LinkedList<ListElement> items;

    public HymnList() {
        items = new LinkedList<>();
    }

    public int size() {
        return items.size();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so the reader knows how many elements follow; an empty list writes
        // only 0.
        out.writeInt(items.size());
        Iterator<ListElement> i = items.iterator();
        while (i.hasNext()) {
            ListElement next = i.next();
            out.writeString(next.title);
            out.writeString(next.resourceKey);
            out.writeString(next.altKey);
            out.writeInt(next.type);
            out.writeInt(next.flags);
        }
    }

    private HymnList(Parcel p) {
        int count = p.readInt();
        items = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            items.add(new ListElement(p));
        }
    }

    public static final Creator<HymnList> CREATOR = new Creator<HymnList>() {
        public HymnList createFromParcel(Parcel in) {
            return new HymnList(in);
        }

        public HymnList[] newArray(int size) {
            return new HymnList[size];
        }
    };

    @Override
    public Iterator<ListElement> iterator() {
        return items.iterator();
    }
}
