/*
 * Parses a meter string into normalized text and a Fraction length; input that fails to parse
 * leaves the meter none, with both fields null, which isNone, clone and toString check.
 */
package abc.score;

import abc.util.Fraction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Meter
	implements Cloneable {

	private static Pattern PTN_INT = Pattern.compile("^\\s*(\\d+)");
	private static Pattern PTN_PLUS_INT = Pattern.compile("^\\s*\\+\\s*(\\d+)");
	private static Pattern PTN_BRACKET = Pattern.compile("^\\s*\\(+(.*)\\)+$");
	private static Pattern PTN_C = Pattern.compile("C\\|?");

	private String meter;
	private Fraction length;

	public Meter() {
		clear();
	}

	public Meter(String meter) {
		setMeter(meter);
	}

	public void clear() {
		meter = null;
		length = null;
	}

	public boolean isNone() {
		if (meter == null) {
			return true;
		}
		return false;
	}

	public String getMeter() {
		return meter;
	}

	public void setMeter(String meter) {
		// A "C" anywhere wins first: "C|" is kept as "C|" and the length is 1.
		Matcher m = PTN_C.matcher(meter);
		if (m.find()) {
			this.meter = m.group(0);
			this.length = new Fraction(1l);
			return;
		}

		// [2]/[3]
		String[] numden = meter.split("/", 2);
		// Without a "/" nothing parses and the meter becomes none.
		if (numden.length < 2) {
			this.clear();
			return;
		}

		// [3]
		m = PTN_INT.matcher(numden[1]);
		if (m.find() == false) {
			this.clear();
			return;
		}
		int den = Integer.parseInt(m.group(1));

		// [2]
		m = PTN_BRACKET.matcher(numden[0]);
		// Surrounding parentheses are stripped, then a leading integer and any "+ n" terms are
		// summed: "(2+3)/8" yields num 5, den 8 and meter "5/8".
		if (m.find()) {
			numden[0] = m.group(1);
		}

		m = PTN_INT.matcher(numden[0]);
		if (m.find() == false) {
			this.clear();
			return;
		}
		int num = Integer.parseInt(m.group(1));
		numden[0] = numden[0].substring(m.end());
		while (true) {
			m = PTN_PLUS_INT.matcher(numden[0]);
			if (m.find() == false) {
				break;
			}
			num += Integer.parseInt(m.group(1));
			numden[0] = numden[0].substring(m.end());
		}

		// The stored text is normalized, so clone re-parses "5/8" rather than the original input.
		this.meter = num + "/" + den;
		this.length = new Fraction(num, den);
	}

	public Fraction getLength() {
		return length;
	}

	/**
	 * Rebuilt by parsing the string again; a meter that is none gives a new meter that is none.
	 */
	public Meter clone() {
		if (isNone()) {
			return new Meter();
		}
		return new Meter(this.meter);
	}

	/**
	 * A meter that is none prints "none".
	 */
	public String toString() {
		return isNone() ? "none" : this.meter + "=" + length.toString();
	}
}
