/*
 * Feeds K:, Q:, V: and clef field text into their parsers and checks the fields they build: key
 * signature, tempo text and beat, voice id, octave and transposition.
 */
package abc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import abc.score.EAccidental;
import abc.score.InformationFieldClef;
import abc.score.InformationFieldKey;
import abc.score.InformationFieldVoice;
import abc.score.Key;

import org.junit.jupiter.api.Test;

public class InformationFieldParserTest {

	@Test
	public void keyWithModeExplicitAccidentalsAndClef() {
		// The exp mode uses only the listed accidentals, so C stays natural even in D. The bass
		// clef text with octave=-1 leaves clefOctave at 0.
		InformationFieldKey field = new ParserInformationFieldKey().parse("D exp _b ^f bass octave=-1");
		Key key = field.getKey();
		assertEquals("D", key.getKeyString());
		assertEquals(EAccidental.FLAT, key.getAccidental("B"));
		assertEquals(EAccidental.SHARP, key.getAccidental("F"));
		assertEquals(EAccidental.NATURAL, key.getAccidental("C"));
		assertEquals("(clefOctave=0, octave=-1, transpose=null)", field.getClef().toString());
		assertEquals("Bbmin", new ParserInformationFieldKey().parse("Bb minor").getKey().getKeyString());
	}

	@Test
	public void tempoForms() {
		ParserInformationFieldTempo parser = new ParserInformationFieldTempo();
		// The beat parts are summed, 1/4 + 1/8 = 3/8, and the quoted text is kept.
		assertEquals("Q:(3/8=120 \"Allegro 90\")", parser.parse("\"Allegro 90\" 1/4 1/8=120").toString());
		// A bare number gets a 1/4 beat and empty text.
		assertEquals("Q:(1/4=96 \"\")", parser.parse("96").toString());
	}

	@Test
	public void voiceAndClef() {
		InformationFieldVoice voice = new ParserInformationFieldVoice().parse("T1 clef=treble-8 t=-2");
		assertEquals("T1", voice.getId());
		// treble-8 brings the octave total to -1.
		assertEquals(Integer.valueOf(-1), voice.getOctaveTotal());
		assertEquals(Integer.valueOf(-2), voice.getTransposition());
		InformationFieldClef clef = new ParserInformationFieldClef().parse("transpose=3");
		// Clef text with only transpose leaves the octave total null.
		assertNull(clef.getOctaveTotal());
		assertEquals(Integer.valueOf(3), clef.getTransposition());
	}
}
