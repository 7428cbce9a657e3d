/*
 * Shared regex pieces and compiled patterns for the abc tokenizer. Every Pattern except the
 * repeat-marker ones is anchored with ^, so each one matches only at the current front of the
 * remaining text. The STR_ fragments are composed into several patterns, so changing one changes
 * all patterns built from it.
 */
package abc.parser;

import static java.util.regex.Pattern.compile;

import java.util.regex.Pattern;

/**
 * Constants in abc.parser package.
 *
 */
public final class Constant {

	public static final String INFO_FIELD_KEY_SEP = ":";
	public static final String INFO_FIELD_KEY_CLEF = "clef";

	/**
	 * Length suffix: optional digits, then an optional slash followed by more slashes or by
	 * digits. For example, "3/2" gives group 1 "3" and group 2 "/2", and "//" gives only group 2
	 * "//".
	 */
	public static final String STR_LENGTH = "(\\d+)?(/(?:/+|\\d+)?)?";

	/**
	 * Quoted-string body that accepts backslash escapes, so \" does not end the string.
	 */
	public static final String STR_STRING = "((?:\\\\.|[^\"])*)";

	public static final String STR_OVERLAY_SEP = "\t";

	public static final String STR_ANNOTATION = "\"(\\^|_|<|>|@)" + STR_STRING + "\"";

	public static final String STR_SYMBOL = "!([^!]+)!";

	public static final Pattern PTN_INFO_FIELD = compile("^([a-zA-Z])" + INFO_FIELD_KEY_SEP + "\\s*(.*)$");

	/**
	 * Like PTN_INFO_FIELD, but the value stops before the first unescaped ']' so it works for
	 * inline fields inside brackets.
	 */
	public static final Pattern PTN_INLINE_INFO_FIELD = compile("^([a-zA-Z])" + INFO_FIELD_KEY_SEP + "\\s*((?:\\\\.|[^\\]])*)");

	public static final Pattern PTN_SKIP = compile("^\\s+");

	public static final Pattern PTN_SYMBOL = compile("^" + STR_SYMBOL);

	public static final Pattern PTN_ANNOTATION = compile("^" + STR_ANNOTATION);

	public static final Pattern PTN_STRING = compile("^" + "\"" + STR_STRING + "\"");

	public static final Pattern PTN_LENGTH = compile("^" + STR_LENGTH);

	public static final Pattern PTN_CHORD_STRING = compile("^\"([A-G](?:b|#)?)(m|min|maj|dim|aug|\\+|sus|\\d+)?(/[A-G](?:b|#)?)?\"");

	public static final Pattern PTN_LENGTH_DEN = compile("^/(\\d+)");

	public static final Pattern PTN_REST = compile("^(x|z)" + STR_LENGTH);

	public static final Pattern PTN_MEASURE_REST = compile("^(X|Z)(\\d+)?");

	/**
	 * Note: an optional accidental (one or two ^ or _, or =), a pitch letter, octave marks made of
	 * apostrophes or commas, then the length groups; "^c'3/2" matches fully.
	 */
	public static final Pattern PTN_NOTE = compile("^(\\^{1,2}|=|_{1,2})?([a-gA-G])('+|,+)?" + STR_LENGTH);

	public static final Pattern PTN_BAR = compile("^(\\.)?(\\||\\[|\\]|:+)");

	/**
	 * Repeat number list such as "1", "1-2" or "1,3-4".
	 */
	public static final Pattern PTN_REPEAT = compile("^(\\d+(?:\\s*-\\s*\\d+)?)(?:\\s*,\\s*\\d+(?:\\s*-\\s*\\d+)?)*");

	/**
	 * The three repeat-marker patterns are unanchored and need whitespace or a line edge beside
	 * the colons: after bar characters for a start, before them for an end, or a run of at least
	 * two colons on its own.
	 */
	public static final Pattern PTN_REPEAT_START = compile("[\\|\\[\\]]+(:+)(?:$|\\s+)");

	public static final Pattern PTN_REPEAT_END = compile("(?:^|\\s+)(:+)[\\|\\[\\]]+");

	public static final Pattern PTN_REPEAT_START_END = compile("(?:^|\\s+)(:{2,})(?:$|\\s+)");

	public static final Pattern PTN_BROKEN = compile("^(<+|>+)");

	public static final Pattern PTN_TIE = compile("^-");

	/**
	 * Tuplet prefix "(p:q:r" with p from 2 to 9 and optional positive q and r; "(3::2" gives p=3,
	 * no q and r=2.
	 */
	public static final Pattern PTN_GROUP_NOTES = compile("^\\(([2-9])(?::([1-9][0-9]*)?)?(?::([1-9][0-9]*)?)?");

	public static final Pattern PTN_VOICE_OVERLAY = compile("^(&+)");

	public static final Pattern PTN_GRACE_START = compile("^\\{(/)?");

	public static final Pattern PTN_GRACE_END = compile("^\\}");

	public static final Pattern PTN_VELOCITY = compile("^v:\\s*(\\d+)");

	public static final Pattern PTN_EXPRESSION = compile("^V:\\s*(\\d+)");

	public static final Pattern PTN_SLUR_START = compile("^\\.?(\\()");

	public static final Pattern PTN_SLUR_END = compile("^\\.?(\\))");

	public static final Pattern PTN_DECORATION = compile("^([\\.])");

	public static final Pattern PTN_SPACE = compile("^y");

}
