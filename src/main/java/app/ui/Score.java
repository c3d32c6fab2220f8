/*
 * Immutable value of an id and three ints, with equality, hash and text form over all four fields,
 * so equal values are interchangeable as map keys or set members.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Score {
    public final String id;
    public final int index;
    public final int tier;
    public final int cost;

    public Score(String id, int index, int tier, int cost) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.index = index;
        this.tier = tier;
        this.cost = cost;
    }

    @Override public String toString() {
        return "Score(id=" + id + ", index=" + index + ", tier=" + tier + ", cost=" + cost + ")";
    }

    /**
     * The hash folds the fields in the same order that equals compares them, multiplying by 31 at
     * each step, so equal instances hash alike.
     */
    @Override public int hashCode() {
        int result = id.hashCode();
        result = result * 31 + Integer.hashCode(index);
        result = result * 31 + Integer.hashCode(tier);
        result = result * 31 + Integer.hashCode(cost);
        return result;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Score)) return false;
        Score that = (Score) other;
        if (!Intrinsics.areEqual(this.id, that.id)) return false;
        if (this.index != that.index) return false;
        if (this.tier != that.tier) return false;
        if (this.cost != that.cost) return false;
        return true;
    }
}
