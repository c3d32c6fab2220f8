// Stands in for kotlin.text.MatchResult.groupValues: the list of group texts.
package text;

public final class MatchGroups extends java.util.ArrayList<String> {
}
