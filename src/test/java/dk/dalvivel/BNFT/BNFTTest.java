/*
 * Tests the BNFT grammar transformer end to end by starting it as a separate JVM in a per-test
 * temporary directory and checking what it writes. The helpers write the grammar and input files
 * into that directory. `run` then launches the child and returns its standard output and standard
 * error. Every run reuses the same stdin, stdout and stderr files, so `run` reads each result
 * before the next call can overwrite it. The tests cover the usage text, file and stream I/O,
 * indentation, includes, error reports and the grammar notation.
 */
package dk.dalvivel.BNFT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs BNFT as users do, as a child java process, since it ends in System.exit on its error paths.
 */
class BNFTTest {
  /**
   * Each pair rewrites a line such as "width=80\n" to "width: 80\n", and list repeats pair over
   * the whole input.
   */
  static final String PAIRS = "letter = 'a'..'z'\ndigit = \"0\"..\"9\"\nname = letter {letter}\n"
      + "number = digit {digit}\npair = name \"=\" number \"\\n\" -> name \": \" number \"\\n\"\n"
      + "list = {pair}\n";

  /**
   * The directory is also the child's working directory, so relative names such as g.bnft or
   * part.txt resolve inside it.
   */
  @TempDir
  Path dir;

  void write(String _name, String _text) throws Exception {
    Files.writeString(dir.resolve(_name), _text);
  }

  /**
   * Runs the program in dir with the given standard input and arguments; returns its standard
   * output and standard error.
   */
  String[] run(String _input, String... _args) throws Exception {
    // The path goes through toURI so that percent-escaped characters in the code-source location
    // are decoded into a real file path.
    String classes = Path.of(BNFT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // Using java.home makes the child run on the same Java installation as the tests.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classes, "dk.dalvivel.BNFT.BNFT"));
    command.addAll(List.of(_args));
    // The input file is written even when the input is empty, because redirectInput needs an
    // existing file to open.
    write("stdin", _input);
    // Redirecting to files rather than pipes means a child that writes a lot cannot block on a
    // full pipe while the test waits.
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectInput(dir.resolve("stdin").toFile())
        .redirectOutput(dir.resolve("stdout").toFile()).redirectError(dir.resolve("stderr").toFile()).start();
    boolean ended = process.waitFor(20, TimeUnit.SECONDS);
    // The child is killed before the assertion, so a hung process is not left running when the
    // test fails.
    process.destroyForcibly();
    assertTrue(ended, "BNFT did not end");
    return new String[] { Files.readString(dir.resolve("stdout")), Files.readString(dir.resolve("stderr")) };
  }

  /**
   * Transforms input from standard input with the grammar.
   */
  String[] bnft(String _grammar, String _input) throws Exception {
    write("g.bnft", _grammar);
    return run(_input, "g.bnft");
  }

  @Test
  void helpPrintsTheUsage() throws Exception {
    String usage = "BNFT <BNFTfile> <-i inputfile> <-o ouputfile> <-h>\nExample:\n"
        + "BNFT Example.BNFT -i source.src -o transformed.out\n-i, -o will use stdin/stdout if not specified\n";
    assertEquals(usage, run("", "-h")[0]);
    // Running with no arguments also prints the usage.
    assertEquals(usage, run("")[0]);
  }

  @Test
  void transformsFileToFileAndStandardInputToStandardOutput() throws Exception {
    write("g.bnft", PAIRS);
    write("in.txt", "width=80\nheight=24\n");
    run("", "g.bnft", "-i", "in.txt", "-o", "out.txt");
    assertEquals("width: 80\nheight: 24\n", Files.readString(dir.resolve("out.txt")));
    assertEquals("width: 80\nheight: 24\n", run("width=80\nheight=24\n", "g.bnft")[0]);
  }

  @Test
  void blockRaisesTheIndentation() throws Exception {
    String grammar = "letter = 'a'..'z'\nname = letter {letter}\nws = {\" \" | \"\\n\"}\n"
        + "item = name ws -> #indent name \"\\n\"\nelem = item | list\n"
        + "list = \"(\" ws {elem} \")\" ws -> #block #indent \"list\\n\" elem\n";
    // Each nesting level adds one space: the outer list, ab and gh get one space, and the inner
    // list, cd and ef get two.
    assertEquals(" list\n ab\n  list\n  cd\n  ef\n gh\n", bnft(grammar, "(ab (cd ef) gh)")[0]);
  }

  @Test
  void grammarIncludeReadsTheNamedFile() throws Exception {
    write("common.bnft", "letter = 'a'..'z'\nword = letter {letter}\n");
    assertEquals("<hello>", bnft("#include \"common.bnft\"\ntext = word -> \"<\" word \">\"\n", "hello")[0]);
  }

  @Test
  void inputIncludeSplicesTheNamedFileIntoTheInput() throws Exception {
    write("part.txt", "abc");
    String grammar = "letter = 'a'..'z' | \".\"\nfname = letter {letter}\ninc = \"use \" fname \";\" -> #include fname\n"
        + "word = letter {letter} [\" \" | \"\\n\"]\n";
    assertEquals("x abc\ny", bnft(grammar + "stmt = inc | word\nall = {stmt} -> stmt\n", "x use part.txt;y")[0]);
    // The include is placed differently in the two grammars, but both splice "abc" where "use
    // part.txt;" stood.
    assertEquals("x abc\ny", bnft(grammar + "all = {word} inc {word} -> word\n", "x use part.txt;y")[0]);
  }

  @Test
  void errorsAreReportedOnStandardError() throws Exception {
    // The caret sits under column 8, the stray ']', after 8 spaces.
    assertEquals("BNFT Source parse fail\na = \"x\" ]\n        ^\nnewline expected\n", bnft("a = \"x\" ]\n", "x")[1]);
    assertEquals("BNFT parse fail\ny\n^\nUnknown error\n", bnft("a = \"x\"\n", "y")[1]);
    // Only "x" is consumed, so the caret points at column 1, under the leftover y.
    assertEquals("BNFT parse fail\nxy\n ^\nUnknown error\n", bnft("a = \"x\"\n", "xy")[1]);
    assertEquals("Missing identifier: b\n", bnft("a = b\n", "x")[1]);
    assertEquals("missing.bnft caused an error\n", run("", "missing.bnft")[1]);
  }

  @Test
  void notationRules() throws Exception {
    String quotes = "a = \"Ab\" 'cd' \"\\0x0041\" -> \"<\" \"\\\\\\r\\n\\\"\\'\\0x0042\" \">\"\n";
    assertEquals("<\\\r\n\"'B>", bnft(quotes, "AbCDA")[0]);
    // Lowercase "ab" fails, so double quotes match case-sensitively, while 'cd' matched "CD"
    // above.
    assertTrue(bnft(quotes, "abCDA")[1].startsWith("BNFT parse fail"));
    String items = "r = \"A\"..\"C\"\na = r (\"1\" | \"2\") [\"e\"] {\"f\"} \"!\" -> r \"ok\"\n";
    assertEquals("Bok", bnft(items, "B2ff!")[0]);
    assertEquals("Cok", bnft(items, "C1e!")[0]);
    assertTrue(bnft(items, "D1!")[1].startsWith("BNFT parse fail"));
    // A semicolon separates two rules on one line.
    assertEquals("z", bnft("a = \"x\";b = a \"y\" -> \"z\"\n", "xy")[0]);
    String alternatives = "a:\n  \"x\" \"z\" -> \"first\"\n  \"x\" [\"y\"] -> \"second\"\n  \"x\" \"y\" -> \"third\"\n";
    // Alternatives are tried in order: the first fails at "z", the second matches "xy", and the
    // third is never reached.
    assertEquals("second", bnft(alternatives, "xy")[0]);
  }

  @Test
  void optionalSequenceThatMatchedNothingLetsTheNextAlternativeStartInPlace() throws Exception {
    String grammar = "letter = 'a'..'z'\nword = letter {letter}\nsp = {\" \"} -> \"_\"\nline:\n  word sp \"!\"\n  word\n";
    assertEquals("abc", bnft(grammar, "abc")[0]);
    assertEquals("abc_!", bnft(grammar, "abc  !")[0]);
  }

  @Test
  void repetitionFollowedByOptionalPartStopsAtTheRequiredElementAfterThem() throws Exception {
    String grammar = "letter = 'a'..'z'\nword = letter {letter} {\" \"}\n"
        + "block = \"begin \" {word} [\".\"] \"end\" -> \"words:\" word\n";
    assertEquals("words:foo bar ", bnft(grammar, "begin foo bar end")[0]);
    assertEquals("words:foo bar ", bnft(grammar, "begin foo bar .end")[0]);
  }

  @Test
  void grammarMistakesAreReportedWhereTheyAre() throws Exception {
    for (String unterminated : new String[] { "a = \"x\n", "a = \"x\"..\"z\n", "a = \"q\" -> \"y\n", "#include \"common.bnft\n" }) {
      String report = bnft(unterminated, "x")[1];
      // An unterminated string anywhere, including an #include name, is reported as a missing
      // closing quote.
      assertTrue(report.startsWith("BNFT Source parse fail\n") && report.endsWith("\" expected\n"), unterminated);
    }
    assertEquals("BNFT Source parse fail\nb = {\"z\"} ]\n          ^\nnewline expected\n",
        bnft("a = \"x\" -> \"y\"\nb = {\"z\"} ]\n", "x")[1]);
    // After "b:", the alternatives must start on the following lines, so text on the same line
    // fails at column 3.
    assertEquals("BNFT Source parse fail\nb: \"x\"\n   ^\nnewline expected\n", bnft("a = \"x\" -> \"y\"\nb: \"x\"\n", "x")[1]);
  }
}
