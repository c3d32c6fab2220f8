// Adapter: kotlin.Unit under the name Result (INSTANCE = Unit.INSTANCE).
package core;

public final class Result {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;
}
