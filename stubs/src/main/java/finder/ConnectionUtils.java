package finder;

/**
 * Stands in for the comparator object that ZXing's FinderPatternFinder keeps as a static
 * (PatternFinder.helper). Nothing uses a member of it.
 */
public final class ConnectionUtils {
}
