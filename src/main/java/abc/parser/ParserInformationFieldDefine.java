/*
 * Parses a U: value that maps a letter from h–w, H–W or ~ to a quoted annotation or !symbol!;
 * group 2 keeps the quotes or bangs. Returns null when nothing matches.
 */
package abc.parser;

import static abc.parser.Constant.STR_ANNOTATION;
import static abc.parser.Constant.STR_SYMBOL;
import static java.util.regex.Pattern.compile;

import abc.score.InformationFieldDefine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserInformationFieldDefine {

	private static final Pattern PTN_TEXT = compile("\\s*([~h-wH-W])\\s*=\\s*(" + STR_ANNOTATION + "|" + STR_SYMBOL + ")");


	public InformationFieldDefine parse(String str) {
		Matcher m = PTN_TEXT.matcher(str);

		if (m.find()) {
			return new InformationFieldDefine(m.group(1), m.group(2));
		}

		return null;
	}
}
