package abc.score;

/**
 * This class is a wrapper for the tempo.
 */
public class InformationFieldTempo extends AInformationField implements Cloneable{
	/** The length of a choice of notes per minute or second. */
	private Tempo tempo = new Tempo();
	/** Text describing the tempo in natural language. */
	private String text = "";
	
	public InformationFieldTempo(){}
	
	public InformationFieldTempo(Tempo tempo){
		this.tempo = tempo;
	}
	
	/**
	 * The text must not be null, since clone() and toString() use it directly.
	 */
	public InformationFieldTempo(Tempo tempo, String text){
		this.tempo = tempo;
		this.text = text;
	}
	
	public String toString(){
		return "Q:(" + tempo.toString() + " \"" + text + "\")";
	}
	
	/**
	 * The Tempo is deep-copied, while the String is immutable and can be shared.
	 */
	public InformationFieldTempo clone(){
		return new InformationFieldTempo(tempo.clone(), text);
	}

	public void setTempo(Tempo tempo) {
		this.tempo = tempo;
	}

	public Tempo getTempo() {
		return tempo;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
