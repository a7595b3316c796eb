/*
 * Writes a String-keyed map of Parcelables to a Parcel as a string array of keys followed by a
 * Bundle of the values. Both readers take that pair back in the same order, into either a new map
 * or an existing one. Reading must start at the Parcel position where the write began.
 */
package com.mivorio.dev455392.app656479;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides a number of static helpers for Map.
 */
public final class ParcelableMaps {
    private static final String[] EMPTY_STRINGS = new String[]{};

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>(11);
    }

    /*
     * Helpful methods to read and write maps composed of string keyed Parcelables.
     */

    public static <V extends Parcelable> Map<String, V> readParcelableMap(
            android.os.Parcel source,
            Class<? extends V> clazz) {
        Map<String, V> results = new HashMap<>();
        if (source != null) {
            final String[] keys = source.createStringArray();
            // Using the value class's loader lets the Bundle rebuild values of that type.
            final Bundle values = source.readBundle(clazz.getClassLoader());
            for (String key : keys) {
                // clazz.cast lets null through but throws ClassCastException for a stored value of
                // another type.
                results.put(key, clazz.cast(values.getParcelable(key)));
            }
        }
        return results;
    }

    public static void writeParcelableMap(
            Map<String, ? extends Parcelable> map,
            android.os.Parcel dest) {
        // A null or empty map still writes an empty key array and an empty Bundle, so a reader
        // always finds both records.
        if (map != null && map.size() > 0) {
            Bundle values = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                values.putParcelable(entry.getKey(), entry.getValue());
            }
            Set<String> keys = map.keySet();
            dest.writeStringArray(keys.toArray(new String[keys.size()]));
            dest.writeBundle(values);
        } else {
            dest.writeStringArray(EMPTY_STRINGS);
            dest.writeBundle(Bundle.EMPTY);
        }
    }

    public static <V extends Parcelable> void readParcelableMapInto(
            Map<String, V> target,
            android.os.Parcel source,
            Class<V> valueClass) {
        if (target != null) {
            // Clearing first leaves the target with only the parcel's entries; a null source
            // leaves it empty.
            target.clear();
            if (source != null) {
                final String[] keys = source.createStringArray();
                final Bundle values = source.readBundle(valueClass.getClassLoader());
                for (String key : keys) {
                    target.put(key, valueClass.cast(values.getParcelable(key)));
                }
            }
        }
    }

}
