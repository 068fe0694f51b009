package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class which keeps the most significant information specifying an element in
 * an hymn list.
 */
public class ListElement
        implements Parcelable,
        Comparable<ListElement> {

    public String resourceKey;
    public String altKey;
    public String title;
    public int type;
    public int flags;
    public String sortTitle;
    public boolean isElement;
    public int startIndex;
    public int endIndex;
    public boolean isList;
    public boolean isCrossRef;
    public int order;


    /**
     * Initialization constructor establishes a list element.
     * @param title of the element.
     * @param fileName of the element.
     * @param altName for the optional parameter.
     * @param flags of the element.
     * @param order of the element.
     * @param startIndex of the element.
     * @param endIndex of the element.
     * @param type of the element.
     */
    public ListElement(String title, String fileName, String altName, int flags,
                       int order, int startIndex, int endIndex, int type) {
        // setResourceKey also derives isElement, isList and isCrossRef, so fileName must not be
        // null.
        setResourceKey(fileName);
        this.altKey    = altName;
        this.flags      = flags;
        this.type       = type;
        this.startIndex = startIndex;
        this.endIndex   = endIndex;
        this.order      = order;
        this.title = title;
        // Upper case makes sorting and equality ignore letter case.
        this.sortTitle = (title != null ? title : "").toUpperCase();
    }

    /** Default list element. */
    public ListElement() {
        this("O For a Thousand Tongues",
                "O_For_A_Thousand_Tongues",
                "O_For_A_Thousand_Tongues",
                0,
                0,
                -1,
                -1,
                -1);
    }


    /** Read a list element from a parcel. */
    public ListElement(Parcel in) {
        setTitle(in.readString());
        // The parcel order must match writeToParcel: title, key, alt key, type, flags.
        setResourceKey(in.readString());
        altKey = in.readString();
        type = in.readInt();
        flags = in.readInt();
        // Indices and order are not written to the parcel and come back as -1, -1 and 0.
        startIndex = -1;
        endIndex = -1;
        order = 0;
    }

    /**
     * Initialization without flags, using the file name as the alternate key
     * too.
     * @param title of the element
     * @param fileName of the element
     * @param type of the element
     */
    @SuppressWarnings("SameParameterValue")
    public ListElement(String title, String fileName, int type) {
        this(title, fileName, fileName, 0, 0, -1, -1, type);
    }


    public ListElement(ListElement element) {
        copyFrom(element);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListElement)) {
            return false;
        }
        ListElement element = (ListElement) o;
        // Equality uses the compare order, so two elements with the same upper-case title and key
        // are equal; hashCode is not overridden to match.
        int cmp = this.compareTo(element);
        return (cmp == 0);
    }


    @Override
    public int compareTo(ListElement b) {
        // Sort by upper-case title first, then by key to break ties.
        int res = sortTitle.compareTo(b.sortTitle);
        if (res == 0) {
            res = resourceKey.compareTo(b.resourceKey);
        }
        return res;
    }


    @Override
    public String toString() {
        if (title == null) {
            title = "";
        }
        return title;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(resourceKey);
        dest.writeString(altKey);
        dest.writeInt(type);
        dest.writeInt(this.flags);
    }



    /**
     * Without flags there is no alternate key, so null is returned.
     */
    public String getAltKey() {
        if (flags != 0) {
            return altKey;
        } else {
            return null;
        }
    }

    /**
     * Get the key for the query. Elements give "element" unless the query is
     * 16; otherwise the main key is given when all bits of the query are in
     * the flags, else the alternate key.
     *
     * @param query that indicated what kind of key is wanted.
     * @return the key as a string
     */
    public String getKey(int query) {
        if (resourceKey == null) {
            resourceKey = "";
        }
        if (altKey == null) {
            altKey = "";
        }
        // Query 16 is the only query that gets a real key from an element.
        if (isElement && query != 16) {
            return "element";
        } else if ((this.flags | query) == this.flags) {
            return resourceKey;
        } else {
            return altKey;
        }
    }


    /**
     * Change the title of the item and update the upper case title used for
     * sorting.
     * @param title to update with.
     */
    public void setTitle(String title) {
        this.title = title;
        this.sortTitle = (title != null ? title : "").toUpperCase();
    }

    public final void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
        // Any key containing "element" is treated as an element, and a list when it also contains
        // "List".
        this.isElement = this.resourceKey.contains("element");
        this.isList = this.isElement && this.resourceKey.contains("List");
        this.isCrossRef = this.resourceKey.startsWith("_cr_");
    }

    public void copyFrom(ListElement source) {
        title       = source.title;
        resourceKey = source.resourceKey;
        sortTitle   = source.sortTitle;
        type        = source.type;
        order       = source.order;
        startIndex  = source.startIndex;
        endIndex    = source.endIndex;
        isElement   = source.isElement;
        isList      = source.isList;
        isCrossRef  = source.isCrossRef;
        altKey      = source.altKey;
        flags       = source.flags;
    }

    public static final Parcelable.Creator<ListElement> CREATOR = new Parcelable.Creator() {
        @Override
        public ListElement createFromParcel(Parcel in) {
            return new ListElement(in);
        }
        @Override
        public ListElement[] newArray(int size) {
            return new ListElement[size];
        }
    };

}
