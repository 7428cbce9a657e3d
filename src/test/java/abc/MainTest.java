package abc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

	@TempDir
	Path dir;

	/** Runs abc.Main on the tune with -i and -o, and returns the text written. */
	String convert(String abc, String... options) throws Exception {
		Path in = dir.resolve("tune.abc");
		Path out = dir.resolve("tune.txt");
		Files.write(in, abc.getBytes(StandardCharsets.UTF_8));
		String[] args = new String[options.length + 4];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "-i";
		args[options.length + 1] = in.toString();
		args[options.length + 2] = "-o";
		args[options.length + 3] = out.toString();
		Main.main(args);
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void convertsTuneWithDefinitionRepeatAndDynamic() throws Exception {
		String abc = "X:1\nT:Test\nM:4/4\nL:1/8\nK:C\nU:W=!mordent!\n|:!mf!C2 DE WF4:|\n";
		assertEquals("%%Tune:1: Test\n%Track:defaultTrack\n"
				+ "{<K:C><L:/8><V:90>C2DEF/4E/4F7/2C2DEF/4E/4F7/2}\n", convert(abc));
	}

	@Test
	public void keyModeMixolydianIsNotMinor() throws Exception {
		assertEquals("%%Tune:1\n%Track:defaultTrack\n{<K:C>FGAB}\n", convert("X:1\nL:1/4\nK:G mix\nF G A B|\n"));
	}

	@Test
	public void firstVoiceKeepsItsHeaderClef() throws Exception {
		String abc = "X:1\nL:1/4\nV:S octave=-1\nV:B octave=-1\nK:C\nV:S\nc d e f |\nV:B\nc d e f |\n";
		assertEquals("%%Tune:1\n%Track:S\n{<K:C>CDEF}\n%%Tune:1\n%Track:B\n{<K:C>CDEF}\n", convert(abc));
	}

	/** Runs abc.Main and returns what it printed on standard output. */
	String stdout(String... args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			System.setOut(saved);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void helpAndDetailedHelp() throws Exception {
		String help = stdout("-h");
		assertTrue(help.startsWith("使い方: java -jar abc2moeabc.jar [オプション]"), help);
		assertTrue(help.contains("-fb-tc, --fix-bug-tempo-change"), help);
		String defaults = "既定は 30, 45, 60, 70, 90, 105, 120, 127";
		assertFalse(help.contains(defaults), help);
		String detail = stdout("-hd");
		assertTrue(detail.startsWith(help), detail);
		assertTrue(detail.substring(help.length()).contains(defaults), detail);
	}
}
