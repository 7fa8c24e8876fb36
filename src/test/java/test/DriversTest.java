/*
 * Runs each driver class in a child JVM through run, which builds the command line from the
 * patch.classes and main.classes system properties, collects stdout and stderr in one temp file,
 * and fails the test on timeout or a nonzero exit. The test methods then check the captured text:
 * count gives exact whole-line tallies, and assertPrints searches for a regex within a single
 * line.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs each driver program in a JVM of its own, as the README starts it: assertions on and the
 * project's AbstractSet patched into java.base. Each run must end normally and print its lines,
 * with a total running time no longer than the run's time limit.
 */
public class DriversTest {

	private static String run(String... args) throws Exception {
		// The first six slots hold the java binary, -ea, the two patch-module words and the two
		// classpath words, and the driver's class and arguments are copied in from index 6;
		// run("X", "3") gives an eight-element command.
		String[] command = new String[args.length + 6];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-ea";
		command[2] = "--patch-module";
		command[3] = "java.base=" + System.getProperty("patch.classes");
		command[4] = "-cp";
		command[5] = System.getProperty("main.classes");
		System.arraycopy(args, 0, command, 6, args.length);

		File out = File.createTempFile("driver", ".txt");
		out.deleteOnExit();
		// Merging stderr means a driver's assertion errors and stack traces land in the captured
		// text, and writing to a file rather than a pipe keeps the child from blocking on a full
		// pipe buffer while this thread waits.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// waitFor returns false if the child is still running after five minutes, which fails the
		// test with "timed out".
		assertTrue("timed out", p.waitFor(5, TimeUnit.MINUTES));
		String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The printed output is the failure message, so a nonzero exit shows what the driver wrote
		// before it ended.
		assertEquals(printed, 0, p.exitValue());
		return printed;
	}

	private static void assertPrints(String printed, String regex){
		// MULTILINE makes ^ and $ match at each line break, so a pattern must fit inside one line,
		// and find accepts a match on any line.
		assertTrue(regex + " in:\n" + printed, Pattern.compile(regex, Pattern.MULTILINE).matcher(printed).find());
	}

	private static long count(String printed, String line){
		// A line counts only if it equals the text exactly, so a copy with trailing spaces is not
		// counted.
		return printed.lines().filter(line::equals).count();
	}

	@Test
	public void arrayListToHashArrayList() throws Exception {
		String printed = run("test.TestArrayListToHashArrayList", "3");
		assertEquals(100, count(printed, "Optimized ArrayList"));
		assertPrints(printed, "^time: [0-9.]+ ms$");
	}

	@Test
	public void arrayListToLinkedList() throws Exception {
		String printed = run("test.TestArrayListToLinkedList", "true", "2");
		assertPrints(printed, "^Optimized LinkedList$");
		assertPrints(printed, "^Total time elapsed \\d+ ms$");
		assertPrints(printed, "^Time spent on remove: \\d+ ms$");
		assertPrints(printed, "^# LinkedList Objects Optimized: 2$");
		assertPrints(printed, "^LinkedList --> ArrayList, 2$");
		assertPrints(printed, "^# ArrayList shrinks: [1-9]\\d*$");
		assertPrints(printed, "^#Switches: 2$");
		// \d{1,6} allows at most six digits, which caps the total at 999999 ms.
		assertPrints(printed, "^Total Running Time \\d{1,6} ms$");
	}

	@Test
	public void linkedListToArrayList() throws Exception {
		String printed = run("test.TestLinkedListToArrayList", "true", "0");
		assertEquals(10, count(printed, "Optimized LinkedList"));
		assertPrints(printed, "^Time eclapsed \\d+ ms$");
		assertPrints(printed, "^# LinkedList Objects Optimized: 20$");
		assertPrints(printed, "^LinkedList --> ArrayList, 20$");
		assertPrints(printed, "^#Switches: 20$");
		assertPrints(printed, "^Total Running Time \\d{1,6} ms$");
	}

	@Test
	public void singletonList() throws Exception {
		String printed = run("test.TestSingletonList", "true", "0");
		assertPrints(printed, "^Time eclapsed \\d+ ms$");
		assertPrints(printed, "^# ArrayList Objects Optimized: 10000$");
		assertPrints(printed, "^#Switches: 0$");
		assertPrints(printed, "^Total Running Time \\d{1,6} ms$");
	}

	@Test
	public void hashMapToArrayMap() throws Exception {
		String printed = run("test.TestHashMapToArrayMap", "true", "2");
		assertPrints(printed, "^ArrayMap unoptimized$");
		assertPrints(printed, "^Space used: \\d+ bytes$");
		assertPrints(printed, "^Program finished in \\d+ ms$");
		assertPrints(printed, "^# HashMap Objects Optimized: 2000$");
		assertPrints(printed, "^ArrayMap --> HashMap, 2000$");
		assertPrints(printed, "^Total Running Time \\d{1,6} ms$");
	}

	@Test
	public void hashSetToArraySet() throws Exception {
		String printed = run("test.TestHashSetToArraySet", "true", "1");
		assertPrints(printed, "^version 9.7$");
		assertPrints(printed, "^Optimized HashSet$");
		assertPrints(printed, "^Memory space: \\d+bytes$");
		assertPrints(printed, "^# HashSet Objects Optimized: 0$");
		assertPrints(printed, "^Total Running Time \\d{1,6} ms$");
	}
}
