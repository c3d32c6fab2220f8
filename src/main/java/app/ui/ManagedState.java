/*
 * Immutable pair of flags with value equality. Two instances are equal exactly when both flags
 * match.
 */
package app.ui;

public final class ManagedState {
    public final boolean systemManaged;
    public final boolean lockdown;

    public ManagedState(boolean systemManaged, boolean lockdown) {
        this.systemManaged = systemManaged;
        this.lockdown = lockdown;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ManagedState)) return false;
        ManagedState that = (ManagedState) other;
        if (this.systemManaged != that.systemManaged) {
            return false;
        } else {
            return this.lockdown == that.lockdown;
        }
    }

    @Override
    public final int hashCode() {
        // Uses Boolean.hashCode, which is 1231 for true and 1237 for false. For example, (true,
        // false) gives 1231 × 31 + 1237 = 39398.
        return (Boolean.hashCode(this.systemManaged) * 31 + Boolean.hashCode(this.lockdown));
    }

    @Override
    public final String toString() {
        return "Managed(systemManaged=" + this.systemManaged + ", lockdown=" + this.lockdown + ")";
    }
}
