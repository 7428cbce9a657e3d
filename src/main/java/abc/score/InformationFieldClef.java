package abc.score;

/**
 * A simple class containing all information needed to use a clef.<br />
 * <br />
 * Fields:
 * <ul>
 * <li>clef: the octave sign (+1, 0, -1, ...) applied to the clef base</li>
 * <li>octave: the normal octave sign (+1, 0, -1, ...)</li>
 * <li>transpose: the transposition foe the midi output</li>
 * </ul>
 */
public class InformationFieldClef extends AInformationField  implements Cloneable, IInformationFieldClef{
	/** The octave sign for adjusting the clef. */
	private Integer clefOctave = null;
	/** The octave sign for move all notes to the correct octave. */
	private Integer octave = null;
	/** The number of semitones for the transposition of the midi output */
	private Integer transposition;
	
	/**
	 * Every field starts as null, meaning it is unset.
	 */
	public InformationFieldClef(){}
	
	/**
	 * Null values are allowed and mean the field was not given.
	 */
	public InformationFieldClef(Integer clefOctave, Integer octave, Integer transposition){
		this.clefOctave = clefOctave;
		this.octave = octave;
		this.transposition = transposition;
	}
	
	public String toString(){
		return "(clefOctave=" + clefOctave + ", octave=" + octave + ", transpose=" + transposition + ")";
	}
	
	@Override
	public InformationFieldClef clone(){
		// Integer values are immutable, so copying the references is enough for a clone.
		return new InformationFieldClef(clefOctave, octave, transposition);
	}

	public Integer getClefOctave() {
		return clefOctave;
	}

	public void setClefOctave(Integer clefOctave) {
		this.clefOctave = clefOctave;
	}

	public Integer getOctave() {
		return octave;
	}

	public void setOctave(Integer octave) {
		this.octave = octave;
	}
	
	public Integer getTransposition() {
		return transposition;
	}
	
	public void setTransposition(Integer transposition) {
		this.transposition = transposition;
	}
	
	public Integer getOctaveTotal(){
		// Null is returned only when both parts are unset. Otherwise an unset part counts as 0,
		// for example clef +1 with octave null gives 1.
		if(clefOctave == null && octave == null){
			return null;
		}
		Integer r = 0;
		if(clefOctave != null){
			r += clefOctave;
		}
		if(octave != null){
			r += octave;
		}
		return r;
	}
	
}
