package abc.score;

/**
 * This class is a wrapper for the title of the current section.
 */
public class InformationFieldTitle extends AInformationField implements Cloneable{
	/** The title of the current section. */
	private String title = "";
	public InformationFieldTitle(){}
	public InformationFieldTitle(String title){
		this.title = title;
	}
	/**
	 * Strings are immutable, so sharing the title in a copy is enough.
	 */
	public InformationFieldTitle clone(){
		return new InformationFieldTitle(title);
	}
	public String toString(){
		return "T:(" + title + ")";
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
}
