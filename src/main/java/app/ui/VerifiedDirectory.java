/*
 * Value object pairing three JSON objects (an envelope, an authority and a directory); getOrigins
 * reads the directory's "origins" array as strings. Equality and hashing delegate to JSONObject,
 * which does not override equals or hashCode, so two instances are equal only when they hold the
 * very same JSONObject references.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class VerifiedDirectory {
    public final JSONObject authority;
    public final JSONObject directory;
    public final JSONObject envelope;

    public VerifiedDirectory(JSONObject envelope, JSONObject authority, JSONObject directory) {
        this.envelope = envelope;
        this.authority = authority;
        this.directory = directory;
    }

    public final ArrayList getOrigins() throws JSONException {
        // Throws JSONException if "origins" is missing or is not an array. An empty array gives an
        // empty list, and order is kept.
        JSONArray origins = this.directory.getJSONArray("origins");
        kotlin.ranges.IntRange range = RangesKt.until(0, origins.length());
        // IntRange is not a Collection, so this initial capacity is always the default 10; the
        // list grows as needed.
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator iterator = range.iterator();
        while (true) {
            kotlin.ranges.IntProgressionIterator progressionIterator = (kotlin.ranges.IntProgressionIterator) iterator;
            if (!progressionIterator.hasNext()) {
                return list;
            }
            list.add(origins.getString(progressionIterator.nextInt()));
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifiedDirectory)) {
            return false;
        }
        VerifiedDirectory verifiedDirectory = (VerifiedDirectory) obj;
        if (!Intrinsics.areEqual(this.envelope, verifiedDirectory.envelope) || !Intrinsics.areEqual(this.authority, verifiedDirectory.authority) || !Intrinsics.areEqual(this.directory, verifiedDirectory.directory)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines envelope, authority and directory with the 31 multiplier. All three must be
        // non-null, or this throws NullPointerException.
        return this.directory.hashCode() + ((this.authority.hashCode() + (this.envelope.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Verified(envelope=" + this.envelope + ", authority=" + this.authority + ", directory=" + this.directory + ")";
    }
}
