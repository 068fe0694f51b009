/*
 * Describes a named item with a title and an expiry time in epoch milliseconds that can be sorted,
 * compared and passed through a Parcel. Equality and ordering use only the name, so the title and
 * expiry are ignored. The expiry is set by parsing date text and is checked against the current
 * clock.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduledItem implements Comparable, Parcelable {
    public final String name;
    public String title;
    /**
     * Zero means no valid expiry was set; since the current time is not below zero, such an item
     * counts as expired.
     */
    public long expiresAt;
    
    @Override
    public boolean equals(Object o) {
    	if (o instanceof ScheduledItem)
    		return ((ScheduledItem)o).name.equals(this.name);
    	return false;
    }

    public int compareTo(Object o) {
        ScheduledItem item = (ScheduledItem) o;
        return name.compareTo(item.name);
    }

    public ScheduledItem(String name) {
        this.name = name;
        expiresAt = 0;
    }

    public int describeContents() {
        return 0;
    }

    public ScheduledItem(Parcel in) {
        name = in.readString();
        title = in.readString();
        expiresAt = in.readLong();
    }

    public void writeToParcel(Parcel out, int i) {
        out.writeString(name);
        out.writeString(title);
        out.writeLong(expiresAt);
    }

    public static final Creator<ScheduledItem> CREATOR = new Creator() {
        public ScheduledItem createFromParcel(Parcel in) {
            return new ScheduledItem(in);
        }

        public ScheduledItem[] newArray(int i) {
            return new ScheduledItem[i];
        }
    };

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        return now >= expiresAt;
    }

    public void setExpiry(String date) {
        try {
            // Expects a date, a space, a time and a numeric zone offset such as -0500. Any text
            // that fails to parse resets the expiry to zero, which makes the item count as
            // expired.
            DateFormat iso860 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssZ", Locale.US);
            iso860.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            Date parsed = iso860.parse(date);
            if (parsed != null) {
                expiresAt = parsed.getTime();
            } else {
                expiresAt = 0;
            }
        } catch (ParseException e) {
            expiresAt = 0;
        }
    }
}
