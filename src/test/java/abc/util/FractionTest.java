/*
 * Checks that Fraction reduces results and keeps the sign on the numerator. It covers the static
 * arithmetic forms, comparison by value, and text parsing with its error message.
 */
package abc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class FractionTest {

	@Test
	public void arithmeticReducesAndKeepsTheSignOnTheNumerator() {
		Fraction quarter = new Fraction(1, 4);
		Fraction sixth = new Fraction(1, 6);
		// 3/-6 reduces to 1/2 and the minus moves to the numerator.
		assertEquals("-1/2", new Fraction(3, -6).toString());
		// 1/4 + 1/6 = 3/12 + 2/12 = 5/12.
		assertEquals("5/12", Fraction.add(quarter, sixth).toString());
		assertEquals("1/12", Fraction.sub(quarter, sixth).toString());
		assertEquals("1/24", Fraction.mul(quarter, sixth).toString());
		// (1/4)/(1/6) = 6/4, reduced to 3/2.
		assertEquals("3/2", Fraction.div(quarter, sixth).toString());
		assertEquals("-3/2", Fraction.inverse(new Fraction(-2, 3)).toString());
		Fraction negative = Fraction.div(new Fraction(1, 2), new Fraction(-1, 3));
		assertEquals("-3/2", negative.toShortString());
		assertTrue(negative.compareTo(Fraction.ZERO) < 0);
		// the static forms leave their arguments alone
		assertEquals("1/4", quarter.toString());
		assertTrue(new Fraction(-1, 2).compareTo(Fraction.ZERO) < 0);
		// compareTo goes by value, so unreduced 2/6 equals 1/3.
		assertTrue(new Fraction(2, 6).compareTo(new Fraction(1, 3)) == 0);
	}

	@Test
	public void parseFraction() {
		assertEquals("3/4", Fraction.parseFraction("6/8").toString());
		// A whole number parses with denominator 1.
		assertEquals("2/1", Fraction.parseFraction("2").toString());
		NumberFormatException e = assertThrows(NumberFormatException.class, () -> Fraction.parseFraction("1/x"));
		// A bad part fails with NumberFormatException, quoting the whole input text.
		assertEquals("For input string : \"1/x\"", e.getMessage());
	}
}
