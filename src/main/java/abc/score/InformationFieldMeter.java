/*
 * Wraps a meter from an M: field, defaulting to 4/4 when built without one.
 */
package abc.score;

import abc.util.Fraction;

public class InformationFieldMeter extends AInformationField implements Cloneable{
	private Meter meter = new Meter("4/4");
	
	public InformationFieldMeter(){}
	public InformationFieldMeter(Meter meter){
		this.meter = meter;
	}
	
	public InformationFieldMeter clone(){
		return new InformationFieldMeter(meter.clone());
	}
	
	public String toString(){
		return "M:(" + meter.toString() + ")";
	}

	public Meter getMeter() {
		return meter;
	}

	public void setMeter(Meter meter) {
		this.meter = meter;
	}
	
	/**
	 * Always returns a whole (1) as the default length, with no meter involved.
	 */
	public static Fraction getDefaultLength(){
		return new Fraction(1l);
	}
}
