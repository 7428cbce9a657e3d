package abc.score;

/**
 * This class is a wrapper for the reference number of a song..
 */
public class InformationFieldReferenceNumber extends AInformationField implements Cloneable{
	/** The id of the section. */
	private int refNum = -1;
	
	/**
	 * A reference number of -1 means none was given.
	 */
	public InformationFieldReferenceNumber(){}
	
	public InformationFieldReferenceNumber(int refNum){
		this.refNum = refNum;
	}
	public InformationFieldReferenceNumber clone(){
		return new InformationFieldReferenceNumber(refNum);
	}
	public String toString(){
		return "X:(" + refNum + ")";
	}
	public int getRefNum() {
		return refNum;
	}
	public void setRefNum(int refNum) {
		this.refNum = refNum;
	}
}
