// Stands in for kotlin.text.MatcherMatchResult (package-private in the stdlib): a match read off its Matcher.
package text;

public final class RegexMatch {
    private final java.util.regex.Matcher matcher;

    public RegexMatch(java.util.regex.Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    public String getValue() { return matcher.group(); }

    /** MatchResult.groupValues: each group's text, "" for a group that took no part. */
    public MatchGroups groups() {
        MatchGroups values = new MatchGroups();
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String group = matcher.group(i);
            values.add(group != null ? group : "");
        }
        return values;
    }
}
