package abc.parser;

import abc.score.InformationFieldTempo;
import abc.score.Tempo;
import abc.util.Fraction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This parser parses a string containing an Q: section.
 */
public class ParserInformationFieldTempo {
	/** text */
	private static final Pattern PTN_TEXT = Pattern.compile("\"((?:\\\\.|[^\"])*)\""); 
	/** "C" or ".../..." or ".../... .../..." followed by "... = ..." */
	private static final Pattern PTN_TEMPO1 = Pattern.compile("(C|\\d+\\s*/\\s*\\d+(?:\\s+\\d+\\s*/\\s*\\d+)*)\\s*=\\s*(\\d+)");
	/** a plain number "..." */
	private static final Pattern PTN_TEMPO2 = Pattern.compile("\\d+");
	/** ".../..." */
	private static final Pattern PTN_TEMPO_BASE = Pattern.compile("\\d+\\s*/\\s*\\d+");
	
	/**
	 * Parsers a string containing a Q: section.
	 * @param cmd The Q: contents.
	 * @return The InformationFieldTempo.
	 */
	public InformationFieldTempo parse(String cmd){
		// With no tempo numbers, the returned Tempo keeps its defaults and note stays empty.
		Tempo t = new Tempo();
		String note = "";
		
		// load the quoted text and remove it
		Matcher mtc = PTN_TEXT.matcher(cmd);
		if(mtc.find()){
			note = mtc.group(1);
			// Quoted text is removed first so that digits inside it cannot be read as a tempo.
			cmd = mtc.replaceAll("");
		}
		
		// get Q: numbers and set if found
		mtc = PTN_TEMPO1.matcher(cmd);
		if(mtc.find()){
			t.setCount(Integer.parseInt(mtc.group(2)));
			cmd = mtc.group(1); // keep only the base part for the next matches
			// A "C" base leaves the Tempo's default base untouched; only numeric fractions are
			// summed.
			if(cmd.indexOf("C") < 0){
				Fraction base = new Fraction(0L);
				// Each base fraction is summed, for example "1/4 1/8=120" gives a base of 3/8 with
				// a count of 120.
				while((mtc = PTN_TEMPO_BASE.matcher(cmd)).find()){
					base.add(mtc.group(0).indexOf("C") >= 0 ? new Fraction(1L) : Fraction.parseFraction(mtc.group(0)));
					// Cutting off the consumed prefix moves the next find past the fraction just
					// added.
					cmd = cmd.substring(mtc.end());
				}
				t.setBase(base);
			}
		}
		else{
			// A bare number sets only the count, for example "Q:120".
			mtc = PTN_TEMPO2.matcher(cmd);
			if(mtc.find()){
				t.setCount(Integer.parseInt(mtc.group(0)));
			}
		}
		
		// set note and tempo
		return new InformationFieldTempo(t, note);
	}

}
