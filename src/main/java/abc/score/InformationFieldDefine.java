package abc.score;

/**
 * This class is a wrapper for a U: definition, which maps a letter to a !symbol! or an
 * annotation.
 */
public class InformationFieldDefine extends AInformationField implements Cloneable{
	/** The defined letter. */
	private String key;
	/** The whole !symbol! or quoted annotation that the letter stands for. */
	private String value;
	
	public InformationFieldDefine(String key, String value){
		this.key = key;
		this.value = value;
	}
	/**
	 * The copy is a new wrapper over the same two strings. Strings are immutable, so sharing them
	 * between copies changes nothing.
	 */
	public InformationFieldDefine clone(){
		return new InformationFieldDefine(key, value);
	}
	public String toString(){
		return "U:(" + key + "=" + value + ")";
	}
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
}
