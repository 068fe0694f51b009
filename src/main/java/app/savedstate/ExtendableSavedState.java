/*
 * Carries a parent view state plus a map of named Bundles through a Parcel, so several separate
 * pieces of state can be saved under one view. writeToParcel writes the parent state first, then
 * the entry count, then all keys, then all Bundles in the same index order. The Parcel constructor
 * reads them back in exactly that order and pairs keys[i] with states[i]. Both CREATOR paths route
 * to that constructor; the one without a class loader passes null.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    public final SimpleArrayMap<String, Bundle> stateMap;

    public ExtendableSavedState(Parcelable parcelable) {
        super(parcelable);
        this.stateMap = new SimpleArrayMap<>();
    }

    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count sizes both arrays before they are read, and readStringArray and readTypedArray
        // need arrays whose length equals the length stored in the parcel. writeToParcel keeps
        // this by writing N keys and N bundles; a map with entries a and b reads 2, then [a, b],
        // then the two Bundles.
        int N = source.readInt();
        String[] keys = new String[N];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[N];
        source.readTypedArray(states, Bundle.CREATOR);
        this.stateMap = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            this.stateMap.put(keys[i], states[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int N = this.stateMap.size();
        dest.writeInt(N);
        String[] keys = new String[N];
        Bundle[] states = new Bundle[N];
        for (int i = 0; i < N; i++) {
            keys[i] = this.stateMap.keyAt(i);
            states[i] = this.stateMap.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ExtendableSavedState{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" states=");
        builder.append(this.stateMap);
        builder.append("}");
        return builder.toString();
    }

    public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new ExtendableSavedState(source, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source) {
            return new ExtendableSavedState(source, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
}
