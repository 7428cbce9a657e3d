/*
 * Holds every conversion setting for one run and fills it from command-line arguments. The
 * constructor sets defaults. parseOpt then walks the arguments, overwrites fields and range-checks
 * values, collecting problems into one error string. Last, it opens the input reader, the output
 * writer and, when debugging is on, a debug file. Callers read getError and isHelp after parseOpt,
 * and help() loads the usage text from a resource. The getters for the three track lists return
 * the stored lists themselves, so callers share and can modify them.
 */
package util;

import abc.score.EDynamics;
import abc.util.Fraction;
import abc.util.TrackID;
import abc.util.TrackSrcDstID;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Option {
	/**
	 * Null until setIn or parseOpt assigns it; parseOpt opens a reader only while this is still
	 * null, so a reader given through setIn beforehand takes precedence over the -i option.
	 */
	private Reader in;
	private PrintWriter out;
	/**
	 * Has no setter; only parseOpt creates it, and only when isDebug is true, so it stays null
	 * otherwise.
	 */
	private PrintWriter debug;
	private boolean isKey2None;
	/**
	 * parseOpt accepts only 0, 1 or 2 here; setSlurOutputType does no check.
	 */
	private int slurOutputType;
	private Fraction slurLength;
	private int accentCount;
	private Fraction expressionChangeLength;
	private int expressionChangeAmount;
	private Fraction velocityChangeLength;
	private int velocityChangeAmount;
	private Fraction tempoChangeLength;
	private int tempoChangeAmount;
	private Fraction arpeggioLength;
	private int appoggiaturaNum;
	private int acciaccaturaNum;
	private boolean isRelativeAppoggiatura;
	private boolean isAcciaccaturaBeforNote;
	private Fraction decorationLength;
	private boolean isBarOutput;
	private int  barAccentCount;
	private int  newlineStep;
	private boolean isBarComment;
	/**
	 * A TreeMap keyed by the enum iterates in the enum's declaration order, which fixes the order
	 * these levels appear in toString.
	 */
	private TreeMap<EDynamics, Integer> dynamics;
	private boolean isDynamicsVolume;
	private boolean isHelp;
	private boolean isHelpDetail;
	private boolean isDebug;
	private List<TrackID> outList;
	private List<TrackSrcDstID> combineList;
	private List<TrackSrcDstID> copyInformationList;
	private boolean isFixBugTempoChange;
	/**
	 * Null means parseOpt found no problem; otherwise it holds either the joined validation
	 * messages or the text of the exception that stopped parsing.
	 */
	private String error;
	
	public Option() {
		this.in = null;
		this.out = null;
		this.debug = null;
		this.isKey2None = false;
		this.slurOutputType = 0;
		// Default slur length is one sixteenth; parseOpt requires any replacement to be greater
		// than zero.
		this.slurLength = new Fraction(1L, 16L);
		this.accentCount = 2;
		this.expressionChangeLength = new Fraction(1L, 8L);
		this.expressionChangeAmount = 10;
		this.velocityChangeLength = new Fraction(1L, 8L);
		this.velocityChangeAmount = 10;
		this.tempoChangeLength = new Fraction(1L, 8L);
		this.tempoChangeAmount = 30;
		this.arpeggioLength = new Fraction(1L, 32L);
		this.appoggiaturaNum = 2;
		this.acciaccaturaNum = 4;
		this.isRelativeAppoggiatura = false;
		this.isAcciaccaturaBeforNote = true;
		this.decorationLength = new Fraction(1L, 32L);
		this.isBarOutput = false;
		this.barAccentCount = 0;
		this.newlineStep = 0;
		this.isBarComment = false;
		this.dynamics = new TreeMap<EDynamics, Integer>();
		// Default levels rise from 30 to 127 and stay within the 1..127 range that parseOpt
		// enforces for user-supplied values.
		this.dynamics.put(EDynamics.PPP, 30);
		this.dynamics.put(EDynamics.PP, 45);
		this.dynamics.put(EDynamics.P, 60);
		this.dynamics.put(EDynamics.MP, 70);
		this.dynamics.put(EDynamics.MF, 90);
		this.dynamics.put(EDynamics.F, 105);
		this.dynamics.put(EDynamics.FF, 120);
		this.dynamics.put(EDynamics.FFF, 127);
		this.isDynamicsVolume = true;
		this.isHelp = false;
		this.isHelpDetail = false;
		this.isDebug = false;
		this.outList = new ArrayList<TrackID>();
		this.combineList = new ArrayList<TrackSrcDstID>();
		this.copyInformationList = new ArrayList<TrackSrcDstID>();
		this.isFixBugTempoChange = false;
		this.error = null;
	}
	
	@Override
	public String toString() {
		// Writes one "name=value" line per setting using the platform line separator; the in, out
		// and debug streams are not printed, and each dynamics level appears under its enum name.
		StringBuffer sb = new StringBuffer();
		
		sb.append("isKey2None="+this.isKey2None+NL);
		sb.append("slurOutputType="+this.slurOutputType+NL);
		sb.append("slurLength="+this.slurLength+NL);
		sb.append("accentCount="+this.accentCount+NL);
		sb.append("expressionChangeLength="+this.expressionChangeLength+NL);
		sb.append("expressionChangeAmount="+this.expressionChangeAmount+NL);
		sb.append("velocityChangeLength="+this.velocityChangeLength+NL);
		sb.append("velocityChangeAmount="+this.velocityChangeAmount+NL);		
		sb.append("tempoChangeLength="+this.tempoChangeLength+NL);
		sb.append("tempoChangeAmount="+this.tempoChangeAmount+NL);
		sb.append("arpeggioLength="+this.arpeggioLength+NL);
		sb.append("appoggiaturaNum="+this.appoggiaturaNum+NL);
		sb.append("acciaccaturaNum="+this.acciaccaturaNum+NL);
		sb.append("isRelativeAppoggiatura="+this.isRelativeAppoggiatura+NL);
		sb.append("isAcciaccaturaBeforNote="+this.isAcciaccaturaBeforNote+NL);
		sb.append("decorationLength="+this.decorationLength+NL);
		sb.append("isBarOutput="+this.isBarOutput+NL);
		sb.append("barAccentCount="+this.barAccentCount+NL);
		sb.append("newlineStep="+this.newlineStep+NL);
		sb.append("isBarComment="+this.isBarComment+NL);
		for(Map.Entry<EDynamics, Integer> entry: this.dynamics.entrySet()) {
			sb.append(entry.getKey().toString()+"="+entry.getValue()+NL);
		}
		sb.append("isDynamicsVolume="+this.isDynamicsVolume+NL);
		sb.append("isHelp="+this.isHelp+NL);
		sb.append("isHelpDetail="+this.isHelpDetail+NL);
		sb.append("isDebug="+this.isDebug+NL);
		sb.append("outList="+this.outList.toString()+NL);
		sb.append("combineList="+this.combineList.toString()+NL);
		sb.append("copyInformationList="+this.copyInformationList.toString()+NL);
		sb.append("error="+this.error+NL);
		sb.append("isFixBugTempoChange="+this.isFixBugTempoChange+NL);
		
		return sb.toString();
	}
	
	public Reader getIn() {
		return this.in;
	}
	/**
	 * Must be called before parseOpt to have effect over the -i option, because parseOpt keeps a
	 * non-null reader.
	 */
	public void setIn(Reader in) {
		this.in = in;
	}
	public PrintWriter getOut() {
		return this.out;
	}
	/**
	 * Like setIn, a writer set before parseOpt suppresses opening the -o target or standard
	 * output.
	 */
	public void setOut(PrintWriter out) {
		this.out = out;
	}
	public boolean isKey2None() {
		return this.isKey2None;
	}
	public void setKey2None(boolean isKey2None) {
		this.isKey2None = isKey2None;
	}
	public int getSlurOutputType() {
		return this.slurOutputType;
	}
	public void setSlurOutputType(int slurOutputType) {
		this.slurOutputType = slurOutputType;
	}
	public Fraction getSlurLength() {
		return this.slurLength;
	}
	public void setSlurLength(Fraction slurLength) {
		this.slurLength = slurLength;
	}
	public int getAccentCount() {
		return this.accentCount;
	}
	public void setAccentCount(int accentCount) {
		this.accentCount = accentCount;
	}
	public int getAppoggiaturaNum() {
		return this.appoggiaturaNum;
	}
	public void setAppoggiaturaNum(int appoggiaturaNum) {
		this.appoggiaturaNum = appoggiaturaNum;
	}
	public int getAcciaccaturaNum() {
		return this.acciaccaturaNum;
	}
	public void setAcciaccaturaNum(int acciaccaturaNum) {
		this.acciaccaturaNum = acciaccaturaNum;
	}
	public boolean isRelativeAppoggiatura() {
		return this.isRelativeAppoggiatura;
	}
	public void setRelativeAppoggiatura(boolean isRelativeAppoggiatura) {
		this.isRelativeAppoggiatura = isRelativeAppoggiatura;
	}
	public boolean isAcciaccaturaBeforNote() {
		return this.isAcciaccaturaBeforNote;
	}
	public void setAcciaccaturaBeforNote(boolean isAcciaccaturaBeforNote) {
		this.isAcciaccaturaBeforNote = isAcciaccaturaBeforNote;
	}
	public Fraction getDecorationLength() {
		return this.decorationLength;
	}
	public void setDecorationLength(Fraction decorationLength) {
		this.decorationLength = decorationLength;
	}
	public boolean isDynamicsVolume() {
		return this.isDynamicsVolume;
	}
	public void setDynamicsVolume(boolean isDynamicsVolume) {
		this.isDynamicsVolume = isDynamicsVolume;
	}
	public boolean isBarOutput() {
		return this.isBarOutput;
	}
	public void setBarOutput(boolean isBarOutput) {
		this.isBarOutput = isBarOutput;
	}
	public int getBarAccentCount() {
		return this.barAccentCount;
	}
	public void setBarAccentCount(int barAccentCount) {
		this.barAccentCount = barAccentCount;
	}
	public int getNewlineStep() {
		return this.newlineStep;
	}
	public void setNewlineStep(int newlineStep) {
		this.newlineStep = newlineStep;
	}
	public boolean isBarComment() {
		return this.isBarComment;
	}
	public void setBarComment(boolean isBarComment) {
		this.isBarComment = isBarComment;
	}
	public Fraction getExpressionChangeLength() {
		return this.expressionChangeLength;
	}
	public void setExpressionChangeLength(Fraction expressionChangeLength) {
		this.expressionChangeLength = expressionChangeLength;
	}
	public int getExpressionChangeAmount() {
		return this.expressionChangeAmount;
	}
	public void setExpressionChangeAmount(int expressionChangeAmount) {
		this.expressionChangeAmount = expressionChangeAmount;
	}
	public Fraction getVelocityChangeLength() {
		return this.velocityChangeLength;
	}
	public void setVelocityChangeLength(Fraction velocityChangeLength) {
		this.velocityChangeLength = velocityChangeLength;
	}
	public int getVelocityChangeAmount() {
		return this.velocityChangeAmount;
	}
	public void setVelocityChangeAmount(int velocityChangeAmount) {
		this.velocityChangeAmount = velocityChangeAmount;
	}
	public Fraction getTempoChangeLength() {
		return this.tempoChangeLength;
	}
	public void setTempoChangeLength(Fraction tempoChangeLength) {
		this.tempoChangeLength = tempoChangeLength;
	}
	public int getTempoChangeAmount() {
		return this.tempoChangeAmount;
	}
	public void setTempoChangeAmount(int tempoChangeAmount) {
		this.tempoChangeAmount = tempoChangeAmount;
	}
	public Fraction getArpeggioLength() {
		return this.arpeggioLength;
	}
	public void setArpeggioLength(Fraction arpeggioLength) {
		this.arpeggioLength = arpeggioLength;
	}
	/**
	 * The map value is unboxed, so a level with no entry would throw NullPointerException; the
	 * constructor puts an entry for each of the eight levels it lists.
	 */
	public int getExpression(EDynamics dynamic) {
		return this.dynamics.get(dynamic);
	}
	/**
	 * Unlike the -ppp..-fff options in parseOpt, this applies no 1..127 range check.
	 */
	public void setExpression(EDynamics dynamic, int expression) {
		this.dynamics.put(dynamic, expression);
	}
	public boolean isHelp() {
		return this.isHelp;
	}
	public void setHelp(boolean isHelp) {
		this.isHelp = isHelp;
	}
	public boolean isHelpDetail() {
		return this.isHelpDetail;
	}
	public void setHelpDetail(boolean isHelpDetail) {
		this.isHelpDetail = isHelpDetail;
	}
	/**
	 * Returns the field itself, so entries the caller adds become part of these options.
	 */
	public List<TrackID> getOutList() {
		return this.outList;
	}
	public List<TrackSrcDstID> getCombineList() {
		return this.combineList;
	}
	public List<TrackSrcDstID> getCopyInformationList() {
		return this.copyInformationList;
	}
	public boolean isFixBugTempoChange() {
		return this.isFixBugTempoChange;
	}
	public void setFixBugTempoChange(boolean isFixBugTempoChange) {
		this.isFixBugTempoChange = isFixBugTempoChange;
	}
	public boolean isDebug() {
		return this.isDebug;
	}
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
	/**
	 * Null unless parseOpt ran with -d or --debug and the debug file opened successfully.
	 */
	public PrintWriter getDebug() {
		return this.debug;
	}
	public String getError() {
		return this.error;
	}
	/**
	 * Parsing does not stop at a bad value: out-of-range values are still stored, a message is
	 * appended and both help flags are set, so the caller shows detailed help. Only exceptions
	 * abort the loop, and they also skip opening the streams.
	 */
	public void parseOpt(String [] args) {
		// Declared outside the try so the NumberFormatException handler can name the option that
		// was being processed.
		String arg = "";
		try {
			// "-" selects standard input or output; any other name is opened as a file after the
			// loop.
			String input = DEFAULT_INPUT_FILENAME;
			String output = DEFAULT_OUTPUT_FILENAME;
			// Local buffer that shadows the error field; it is copied to the field only at the end
			// and only if non-empty.
			StringBuffer error = new StringBuffer();
			
			for(int i = 0; i < args.length; i++) {
				arg = args[i];
				switch (arg) {
					
				case "-i":
				case "--input":
					// Advancing i consumes the option's value; if the option is the last argument,
					// args[i] throws ArrayIndexOutOfBoundsException, which the catch below turns
					// into the error.
					i++;
					input = args[i];
					break;
					
				case "-o":
				case "--output":
					i++;
					output = args[i];
					break;
					
				case "-k":
				case "--key":
					this.isKey2None = false;
					break;
					
				case "-nk":
				case "--no-key":
					this.isKey2None = true;
					break;
					
				case "-s":
				case "--slur":
					i++;
					// Integer.parseInt throws NumberFormatException on non-numeric text; the field
					// is assigned before the range check, so "-s 5" leaves 5 stored alongside the
					// error message.
					this.slurOutputType = Integer.parseInt(args[i]);
					if(this.slurOutputType < 0 || this.slurOutputType > 2) {
						error.append(arg+"は0, 1, 2を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-sl":
				case "--slur-length":
					i++;
					this.slurLength = Fraction.parseFraction(args[i]);
					// The slur length only has to be strictly positive, whereas the other lengths
					// below must be at least MIN_LENGTH.
					if(this.slurLength.compareTo(Fraction.ZERO) <= 0) {
						error.append(arg+"は0より大きい数を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-a":
				case "--accent-count":
					i++;
					this.accentCount = Integer.parseInt(args[i]);
					if(this.accentCount < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-Va":
				case "--volume-change-amount":
					i++;
					this.expressionChangeAmount = Integer.parseInt(args[i]);
					if(this.expressionChangeAmount < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-Vl":
				case "--volume-change-length":
					i++;
					this.expressionChangeLength = Fraction.parseFraction(args[i]);
					// Lengths are compared as fractions: one sixty-fourth passes, while anything
					// smaller, such as one hundred-twenty-eighth, is stored but reported.
					if(this.expressionChangeLength.compareTo(MIN_LENGTH) < 0) {
						error.append(arg+"は"+MIN_LENGTH+"以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-va":
				case "--velocity-change-amount":
					i++;
					this.velocityChangeAmount = Integer.parseInt(args[i]);
					if(this.velocityChangeAmount < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-vl":
				case "--velocity-change-length":
					i++;
					this.velocityChangeLength = Fraction.parseFraction(args[i]);
					if(this.velocityChangeLength.compareTo(MIN_LENGTH) < 0) {
						error.append(arg+"は"+MIN_LENGTH+"以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-ta":
				case "--tempo-change-amount":
					i++;
					this.tempoChangeAmount = Integer.parseInt(args[i]);
					if(this.tempoChangeAmount < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-tl":
				case "--tempo-change-length":
					i++;
					this.tempoChangeLength = Fraction.parseFraction(args[i]);
					if(this.tempoChangeLength.compareTo(MIN_LENGTH) < 0) {
						error.append(arg+"は"+MIN_LENGTH+"以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-Al":
				case "--arpeggio-length":
					i++;
					this.arpeggioLength = Fraction.parseFraction(args[i]);
					if(this.arpeggioLength.compareTo(MIN_LENGTH) < 0) {
						error.append(arg+"は"+MIN_LENGTH+"以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-ap":
				case "--appo-num":
					i++;
					this.appoggiaturaNum = Integer.parseInt(args[i]);
					if(this.appoggiaturaNum < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-aan":
				case "--acci-after-note":
					// The acciaccatura flag pairs with -abn; when both appear, the later one wins
					// because each simply overwrites the field.
					this.isAcciaccaturaBeforNote = false;
					break;
					
				case "-abn":
				case "--acci-before-note":
					this.isAcciaccaturaBeforNote = true;
					break;
					
				case "-ac":
				case "--acci-num":
					i++;
					this.acciaccaturaNum = Integer.parseInt(args[i]);
					if(this.acciaccaturaNum < 1) {
						error.append(arg+"は1以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-ar":
				case "--appo-relative":
					this.isRelativeAppoggiatura = true;
					break;
					
				case "-nar":
				case "--no-appo-relative":
					this.isRelativeAppoggiatura = false;
					break;
					
				case "-dl":
				case "--decoration-length":
					i++;
					this.decorationLength = Fraction.parseFraction(args[i]);
					if(this.decorationLength.compareTo(MIN_LENGTH) < 0) {
						error.append(arg+"は"+MIN_LENGTH+"以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-ppp":
				case "-pp":
				case "-p":
				case "-mp":
				case "-mf":
				case "-f":
				case "-ff":
				case "-fff":
					// The enum constant is derived from the option text: "-mf" loses its leading
					// dash to give "mf", upper-casing gives "MF", and valueOf returns
					// EDynamics.MF. The value is read only after this, from the next argument.
					EDynamics dyn = EDynamics.valueOf(args[i].substring(1).toUpperCase());
					i++;
					int val = Integer.parseInt(args[i]);
					// The level is stored before the range check, so "-f 200" keeps 200 in the map
					// while also recording an error.
					dynamics.put(dyn, val);
					if(val < 1 || val > 127) {
						error.append(arg+"は1以上127以下を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-dV":
				case "--dynamics-Volume":
					this.isDynamicsVolume = true;
					break;

				case "-dv":
				case "--dynamics-velocity":
					this.isDynamicsVolume = false;
					break;

				case "-b":
				case "--bar":
					this.isBarOutput = true;
					break;
					
				case "-nb":
				case "--no-bar":
					this.isBarOutput = false;
					break;
					
				case "-ba":
				case "--bar-accent":
					i++;
					this.barAccentCount = Integer.parseInt(args[i]);
					if(this.barAccentCount < 0) {
						error.append(arg+"は0以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-bnl":
				case "--bar-new-line":
					i++;
					this.newlineStep = Integer.parseInt(args[i]);
					if(this.newlineStep < 0) {
						error.append(arg+"は0以上を設定して下さい"+NL);
						this.isHelp = true;
						this.isHelpDetail = true;
					}
					break;
					
				case "-bc":
				case "--bar-comment":
					this.isBarComment = true;
					break;
					
				case "-nbc":
				case "--no-bar-comment":
					this.isBarComment = false;
					break;
					
				case "-h":
				case "--help":
					this.isHelp = true;
					break;
					
				case "-hd":
				case "--help-detail":
					this.isHelp = true;
					this.isHelpDetail = true;
					break;
					
				case "-d":
				case "--debug":
					this.isDebug = true;
					break;
					
				case "--fix-bug-tempo-change":
				case "-fb-tc":
					this.isFixBugTempoChange = true;
					break;

				case "-t":
				case "--track":
					i++;
					// The limit of 2 splits only at the first colon, so "a:b:c" yields "a" and
					// "b:c". Text without a colon gives a one-element array, and index 1 throws
					// ArrayIndexOutOfBoundsException, which is caught below.
					String [] idTuneTrack = args[i].split(":", 2);
					this.outList.add(new TrackID(idTuneTrack[0], idTuneTrack[1]));
					break;
					
				case "-c":
				case "--combine":
					i++;
					// Expects "src,dst" with each side as "tune:track"; for example "1:2,3:4"
					// gives source ("1","2") and destination ("3","4"). A missing comma or colon
					// ends parsing through ArrayIndexOutOfBoundsException.
					String[] tracks = args[i].split(",", 2);
					String[] idTuneTrackSrc = tracks[0].split(":", 2);
					String[] idTuneTrackDst = tracks[1].split(":", 2);
					this.combineList.add(new TrackSrcDstID(idTuneTrackSrc[0], idTuneTrackSrc[1], idTuneTrackDst[0], idTuneTrackDst[1]));
					break;
					
				case "-ci":
				case "--copy-information":
					i++;
					// Reuses the variables declared in the -c case, which share the switch block's
					// scope.
					tracks = args[i].split(",", 2);
					idTuneTrackSrc = tracks[0].split(":", 2);
					idTuneTrackDst = tracks[1].split(":", 2);
					this.copyInformationList.add(new TrackSrcDstID(idTuneTrackSrc[0], idTuneTrackSrc[1], idTuneTrackDst[0], idTuneTrackDst[1]));
					break;
					
				default:
					// Unknown arguments, including stray values, are reported and parsing
					// continues with the next argument.
					error.append("無効なオプションです: \""+args[i]+"\""+NL);
					this.isHelp = true;
					this.isHelpDetail = true;
				}
			}
			
			if(this.in == null) {
				// Compares by string value, so "-i -" explicitly also selects standard input;
				// FileReader uses the platform default charset.
				if(input.equals(DEFAULT_INPUT_FILENAME)) {
					this.in = new InputStreamReader(System.in);
				} else {
					this.in = new FileReader(input);
				}
			}
			
			if(this.out == null) {
				if(output.equals(DEFAULT_OUTPUT_FILENAME)) {
					// Wraps System.out without auto-flush, so output appears only once the caller
					// flushes or closes this writer.
					this.out = new PrintWriter(System.out);
				} else {
					this.out = new PrintWriter(new FileWriter(output));
				}
			}
			
			if(this.debug == null && this.isDebug) {
				// The debug file has a fixed name and is created in the working directory,
				// replacing any existing file.
				this.debug = new PrintWriter(new FileWriter(DEFAULT_DEBUG_FILENAME));
			}
			
			// When nothing was appended, the error field keeps its prior value, which is null
			// after construction.
			if (error.length() > 0) {
				this.error = error.toString();
			}
			
		} catch (ArrayIndexOutOfBoundsException e) {
			// Any exception message replaces the validation messages gathered so far, because the
			// local buffer is never copied on this path.
			this.error = e.getMessage();
		} catch (FileNotFoundException e) {
			// Must stay ahead of the IOException handler, since FileNotFoundException is a
			// subclass and would otherwise be unreachable.
			this.error = e.getMessage();
		} catch (IOException e) {
			this.error = e.getMessage();
		} catch (NumberFormatException e) {
			// arg holds the option name, not the bad value: for "-a x" the message quotes "-a"
			// followed by the parser's message.
			this.error = "\""+arg+"\""+"に無効な数字が与えられました: "+e.getMessage();
		}
}
	
	/**
	 * Reads the help text as UTF-8 and, when isHelpDetail is set, appends the detailed help after
	 * a blank line. A missing file throws FileNotFoundException, an IOException, to the caller.
	 */
	public String help() throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(RES_HELP_FILENAME);
		// Looks on the classpath first and falls back to the same relative path in the working
		// directory when no resource is found.
		BufferedReader br = new BufferedReader(new InputStreamReader((is != null)?is:new FileInputStream(RES_HELP_FILENAME), "utf-8"));
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append(NL);
		}
		br.close();
		
		if (this.isHelpDetail) {
			is = this.getClass().getClassLoader().getResourceAsStream(RES_HELPDETAIL_FILENAME);
			br = new BufferedReader(new InputStreamReader((is != null)?is:new FileInputStream(RES_HELPDETAIL_FILENAME), "utf-8"));
			// The blank line separates the short help from the detailed help.
			sb.append(NL);
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(NL);
			}
			br.close();
		}

		return sb.toString();
	}
	
	/**
	 * The "-" sentinel for input and output is compared with equals in parseOpt.
	 */
	private static final String DEFAULT_INPUT_FILENAME = "-";
	private static final String DEFAULT_OUTPUT_FILENAME = "-";
	/**
	 * Relative name, so the debug file lands in the process's current working directory.
	 */
	private static final String DEFAULT_DEBUG_FILENAME = "debug.txt";
	private static final String RES_HELP_FILENAME = "res/help.txt";
	private static final String RES_HELPDETAIL_FILENAME = "res/help_detail.txt";
	
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Lower bound for the volume, velocity, tempo, arpeggio and decoration lengths; the bound
	 * itself is accepted.
	 */
	private static final Fraction MIN_LENGTH = new Fraction(1L, 64L);
}
