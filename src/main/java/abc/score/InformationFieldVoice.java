/*
 * Holds a voice's id and its clef settings, as built from a V: field, and forwards each clef
 * getter and setter to the held clef object.
 */
package abc.score;

/**
 * This class is a wrapper for the clef of the voice / part.
 */
public class InformationFieldVoice extends AInformationField implements Cloneable, IInformationFieldClef{
	/**
	 * Default id for instances built with the no-argument constructor; as a mutable static,
	 * reassigning it affects only instances created afterwards.
	 */
	public static String DEFAULT_ID = "defaultTrack";
	private String id = DEFAULT_ID;
	private InformationFieldClef clef = new InformationFieldClef();
	
	public InformationFieldVoice(){}
	
	public InformationFieldVoice(String id, InformationFieldClef clef){
		this.id = id;
		this.clef = clef;
	}
	
	/**
	 * The id string is shared while the clef is a new copy, so clef setters on the result leave
	 * this voice unchanged.
	 */
	public InformationFieldVoice clone(){
		return new InformationFieldVoice(id, clef.clone());
	}
	
	public String toString(){
		return "V:(" + id + ")[" + clef.toString() + "]";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public InformationFieldClef getClef() {
		return clef;
	}

	public void setClef(InformationFieldClef clef) {
		this.clef = clef;
	}

	@Override
	public Integer getClefOctave() {
		return clef.getClefOctave();
	}

	@Override
	public void setClefOctave(Integer clefOctave) {
		clef.setClefOctave(clefOctave);
	}

	@Override
	public Integer getOctave() {
		return clef.getOctave();
	}

	@Override
	public void setOctave(Integer octave) {
		clef.setOctave(octave);
	}

	@Override
	public Integer getTransposition() {
		return clef.getTransposition();
	}

	@Override
	public void setTransposition(Integer transposition) {
		clef.setTransposition(transposition);
	}
	
	public Integer getOctaveTotal(){
		return clef.getOctaveTotal();
	}
	
	
}
