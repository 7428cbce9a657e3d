package abc.score;

/**
 * Shared clef access, so the key, voice and clef fields can be used interchangeably.
 */
public interface IInformationFieldClef {
	public Integer getClefOctave();
	public void setClefOctave(Integer clefOctave);
	public Integer getOctave();
	public void setOctave(Integer octave);
	public Integer getTransposition();
	public void setTransposition(Integer transposition);
	/** Returns the total of the clef and the normal octave */
	public Integer getOctaveTotal();
}
