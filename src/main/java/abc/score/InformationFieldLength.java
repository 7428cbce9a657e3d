/*
 * Holds the unit note length from an L: field and computes a default length from a meter.
 */
package abc.score;

import abc.util.Fraction;

public class InformationFieldLength extends AInformationField implements Cloneable{
	private Fraction length = new Fraction();
	
	public InformationFieldLength(){}
	public InformationFieldLength(Fraction length){
		this.length = length;
	}
	
	public InformationFieldLength clone(){
		return new InformationFieldLength(length.clone());
	}
	
	public String toString(){
		return "L:(" + length.toString() + ")";
	}

	public Fraction getLength() {
		return length;
	}

	public void setLength(Fraction length) {
		this.length = length;
	}
	
	/**
	 * Returns 1/8 when no meter is given or the meter is at least 3/4, otherwise 1/16; for example
	 * 4/4 gives 1/8 and 2/4 gives 1/16.
	 */
	public static Fraction getDefaultLength(Fraction meterLength){
		if(meterLength == null){
			return new Fraction(1l, 8l);
		}
		return meterLength.compareTo(new Fraction(3l, 4l)) >= 0 ? new Fraction(1l, 8l) : new Fraction(1l, 16l);
	}
}
