/*
 * Pairs a parsed key with the clef settings from the same K: field. Each IInformationFieldClef
 * call is forwarded to the held clef, so octave and transposition can be read and set directly on
 * this object. Cloning copies both parts.
 */
package abc.score;

/**
 * This class is a wrapper for the key of the current section and it's clef info.
 */
public class InformationFieldKey extends AInformationField implements Cloneable, IInformationFieldClef{
	/** The key of the current section. */
	private Key key = new Key();
	/** The clef info. */
	private InformationFieldClef clef = new InformationFieldClef();
	/**
	 * Defaults to a fresh Key and an empty clef whose values are all null.
	 */
	public InformationFieldKey(){}
	public InformationFieldKey(Key key, InformationFieldClef clef){
		this.key = key;
		this.clef = clef;
	}
	public Key getKey() {
		return key;
	}
	public void setKey(Key key) {
		this.key = key;
	}
	public InformationFieldClef getClef() {
		return clef;
	}
	public void setClef(InformationFieldClef clef) {
		this.clef = clef;
	}
	/**
	 * The clef copy is a new object, so clef setters on the clone do not affect this one.
	 */
	public InformationFieldKey clone(){
		return new InformationFieldKey(key.clone(), clef.clone());
	}
	public String toString(){
		return "K:(" + key.toString() + ")[" + clef.toString() + "]";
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
