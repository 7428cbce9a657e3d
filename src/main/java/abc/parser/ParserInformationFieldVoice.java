package abc.parser;

import abc.score.InformationFieldClef;
import abc.score.InformationFieldVoice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This parser parses a string containing a V: section. 
 */
public class ParserInformationFieldVoice {
    /**
     * Matches the first token that is not whitespace, and only when whitespace or the end of the
     * string follows it.
     */
    private static final Pattern PTN_TEXT = Pattern.compile("\\s*([^\\s]+)(?=\\s|$)");
    
	/**
	 * The first token becomes the voice id and the rest is parsed as a clef. Empty input gives an
	 * id of "" rather than DEFAULT_ID.
	 */
	public InformationFieldVoice parse(String cmd){
		String id = "";
		
		// load the track's id
		Matcher mtc = PTN_TEXT.matcher(cmd);
		if(mtc.find()){
			id = mtc.group(1);
			cmd = mtc.replaceFirst("");
		}
		
		// get clef from the command
		InformationFieldClef clef = new ParserInformationFieldClef().parse(cmd);
		
		return new InformationFieldVoice(id, clef);
	}

}
