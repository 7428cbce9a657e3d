/*
 * Key-signature signs, each with a half and a full spelling; only natural differs, empty in half
 * form and "=" in full.
 */
package abc.score;

public enum EKeySignature {
	FLAT("b", "b"), SHARP("#", "#"), NATURAL("", "=");
	private String signHalf = null;
	private String signFull = null;
	private EKeySignature(String signHalf, String signFull){
		this.signHalf = signHalf;
		this.signFull = signFull;
	}
	public String toString(){
		return getFullString();
	}
	/** No "=" binds to natural*/
	public String getHalfString(){
		return signHalf;
	}
	public String getFullString(){
		return signFull;
	}
}
