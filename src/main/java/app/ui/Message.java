/*
 * Value holder for a message resource id with an optional error and a list of places; equality and
 * hashing use all three fields.
 */
package app.ui;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Message {
    public final int id;
    public final Exception error;
    public final List places;

    public Message(int id, Exception error, List places) {
        Intrinsics.checkNotNullParameter(places, "places");
        this.id = id;
        this.error = error;
        this.places = places;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Message)) {
            return false;
        }
        Message message = (Message) obj;
        // Exception equality is identity unless the exception class overrides equals, so two
        // separate but identical errors make the messages unequal.
        if (this.id == message.id && Intrinsics.areEqual(this.error, message.error) && Intrinsics.areEqual(this.places, message.places)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = Integer.hashCode(this.id) * 31;
        Exception exc = this.error;
        // Standard 31-based fold: id 1, no error and an empty places list (hash 1) give (31 + 0) *
        // 31 + 1 = 962.
        return this.places.hashCode() + ((hashCode + (exc == null ? 0 : exc.hashCode())) * 31);
    }

    /**
     * When mask has bit 4 set, the places argument is ignored and CollectionsKt.emptyList() is used. error is always
     * null here.
     */
    public Message(int id, List places, int mask) {
        // Only the 4 bit matters: mask 6 also swaps places for the empty list, while mask 2 keeps
        // them.
        this(id, null, (mask & 4) != 0 ? CollectionsKt.emptyList() : places);
    }

    public final String toString() {
        return "Message(id=" + this.id + ", error=" + this.error + ", places=" + this.places + ")";
    }
}
