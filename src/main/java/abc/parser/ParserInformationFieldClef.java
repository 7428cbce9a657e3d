/*
 * Parses clef settings from a field value: a clef name with optional +8 or -8, then octave=, then
 * transpose= or t=. Each match is removed with replaceFirst, so later patterns search only what is
 * left.
 */
package abc.parser;

import static java.util.regex.Pattern.compile;

import abc.score.InformationFieldClef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserInformationFieldClef {
	/** Clef */
	private static final Pattern PTN_CLEF_NAME = compile(
			"\\s*(?:clef\\s*=)?\\s*(treble|alto|tenor|bass|perc|none)([\\+\\-]8)?");

	private static final Pattern PTN_OCTAVE = compile(
			"\\s*octave\\s*=\\s*([\\+\\-]?[0-9]+)");

	private static final Pattern PTN_TRANSPOSE = compile(
			"\\s*t(?:ranspose)?\\s*=\\s*([\\+\\-]?[0-9]+)");

	public InformationFieldClef parse(String str) {

		InformationFieldClef clef = new InformationFieldClef();
		Matcher m;

		m = PTN_CLEF_NAME.matcher(str);
		if (m.find()) {
			// Once a clef name is found, clef octave and octave reset to 0; transposition is set
			// only when t= is present.
			clef.setClefOctave(0);
			clef.setOctave(0);
			if (m.group(2) != null) {
				// "+8" gives 1 and "-8" gives -1, because parseInt accepts a leading sign.
				clef.setClefOctave(Integer.parseInt(m.group(2)) / 8);
			}
			str = m.replaceFirst("");
		}

		m = PTN_OCTAVE.matcher(str);
		if (m.find()) {
			clef.setOctave(Integer.parseInt(m.group(1)));
			str = m.replaceFirst("");
		}

		m = PTN_TRANSPOSE.matcher(str);
		if (m.find()) {
			clef.setTransposition(Integer.parseInt(m.group(1)));
			str = m.replaceFirst("");
		}

		return clef;
	}
}
