package abc.parser;

import abc.score.EKeySignature;
import abc.score.InformationFieldClef;
import abc.score.InformationFieldKey;
import abc.score.Key;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This parser parses a string containing a K: section. 
 * 
 * TODO implement correct parsing: [1 CEG]K:"Cm"[2 C_EG]K:"Cm"exp[2 C_EG][M:C]K:Dm exp =a
 */
public class ParserInformationFieldKey {
	/** p1: key 1 ##, p2: key 2 m{aj,in} */
	private static final Pattern PTN_KEY = Pattern.compile("(?:^\\s*|\\s+)([A-G][b#]?)\\s*(?i)(?:(maj|min|mix|m|ion|aeo|dor|phr|lyd|loc)[a-z]*)?");
	/** explicit key (starts with 'exp...') */
    private static final Pattern PTN_EXP = Pattern.compile("(?i)(?:^\\s*|\\s+)(exp)[a-z]*");
	/** p1: ^=_ accidentals, p2: key */
    private static final Pattern PTN_EXP_KEY = Pattern.compile("(?i)(?<=^\\s*|\\s+|[\\^_=][a-g])([\\^_=])([a-g])(?=[\\^_=][a-g]|\\s|$)");
    
	/**
	 * Parsers a string containing an K: section. 
	 * @param cmd
	 * 		The K: contents.
	 * @return
	 * 		The InformationFieldKey.
	 */
	public InformationFieldKey parse(String cmd){
		// The key text, then an optional "exp" marker, then explicit accidentals are each removed
		// from cmd as they are read, so whatever is left is handed to the clef parser.
		Key k = new Key();
		Matcher mtc = PTN_KEY.matcher(cmd);
		// replace if parse success
		if(mtc.find()){
			String base = mtc.group(1);
			String mode = mtc.group(2);
			mode = mode == null ? "" : mode;
			k.setKey(base, mode);
			// Removing the matched key keeps its letter from being read again as a clef word or as
			// an accidental.
			cmd = mtc.replaceFirst("");
		}
		
		// set all keys in k to natural if there is an explicit section
		mtc = PTN_EXP.matcher(cmd);
		// "exp" resets all seven letters to natural before any explicit accidentals are applied,
		// so only the listed accidentals remain in effect.
		if(mtc.find()){
			String KEYS = "ABCDEFG";
			for(int i = 0; i < KEYS.length(); i++){
				k.setKeySign(KEYS.substring(i, i + 1), EKeySignature.NATURAL);
			}
			cmd = mtc.replaceFirst("");
		}
		
		// set remaining accidentals in k
		while(true){
			// The matcher is rebuilt on each pass because cmd shrinks, and the lookbehind needs
			// the new start of the string to match the next accidental.
			mtc = PTN_EXP_KEY.matcher(cmd);
			if(!mtc.find()){
				break;
			}
			EKeySignature sign = null;
			switch(mtc.group(1)){
				case("^"):{
					sign = EKeySignature.SHARP;
					break;
				}
				case("_"):{
					sign = EKeySignature.FLAT;
					break;
				}
				case("="):{
					sign = EKeySignature.NATURAL;
					break;
				}
			}
			// If group(1) matches none of the cases, sign stays null and is passed on as null.
			k.setKeySign(mtc.group(2), sign);
			cmd = mtc.replaceFirst("");
		}
		
		// get clef from the rest
		InformationFieldClef clef = new ParserInformationFieldClef().parse(cmd);
		
		return new InformationFieldKey(k, clef);
	}
}
