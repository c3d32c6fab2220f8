/*
 * Wraps a non-null item id. Two PickedItems are equal exactly when their ids are, and the hash is
 * the id's, so it works as a map key or set element.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class PickedItem {
	public final String id;

	public PickedItem(String id) {
		Intrinsics.checkNotNullParameter(id, "id");
		this.id = id;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PickedItem)) {
			return false;
		}
		PickedItem other = (PickedItem) obj;
		if (Intrinsics.areEqual(this.id, other.id)) {
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public final String toString() {
		return "Picked(id=" + this.id + ")";
	}
}
