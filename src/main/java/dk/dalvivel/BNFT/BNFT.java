/*
 * Reads a grammar written in a BNF-like notation, builds a tree of parsing expressions from it,
 * then parses an input text with that tree and writes out the text assembled from the output
 * specifications attached to the rules. The grammar is read by hand-written recursive descent: the
 * underscore-prefixed methods consume text through the shared tokenizer and pass what they built
 * back through the last* fields, chiefly lastExpression. Each rule becomes a named OrExpression
 * registered in entry, and after reading, the last rule read is the start rule. fold then replaces
 * Identifier nodes by the rules they name, and the same tokenizer field is pointed at the input.
 * Both phases rely on peek and unPeek for trial parses.
 */
package dk.dalvivel.BNFT;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Stack;

/**
 * One instance reads one grammar: the constructor loads it into tokenizer, and parse later swaps
 * tokenizer for the input text, so every Expression reads whatever tokenizer currently holds.
 */
public class BNFT {

  /**
   * A cursor over a string whose text can be replaced by insertFrom; nextIs advances only on a
   * match, while next and nextChar always advance.
   */
  public class Tokenizer {
    String source;
    int position;
    /**
     * Parallel stacks: each peek pushes one entry on both, and unPeek or a successful
     * AndExpression pops one from each, so their sizes stay equal.
     */
    Stack<Integer> peekPosition = new Stack<Integer>();
    Stack<String> peekSource = new Stack<String>();

    public Tokenizer(String _source) {
      source = _source;
      position = 0;
    }

    boolean endOfScript() {
      if (position >= source.length())
        return true;
      return false;
    }

    String nextChar() {
      String result = currentChar();
      next();
      return result;
    }

    void next() {
      position++;
    }

    /**
     * Past the end this returns a single space rather than throwing, so the letter and digit tests
     * simply fail there.
     */
    String currentChar() {
      if (position >= source.length()) {
        return (" ");
      }
      return source.substring(position, position + 1);
    }

    boolean peeking() {
      if (peekPosition.size() != 0)
        return true;
      return false;
    }

    /**
     * Saves the position and the text on a stack, and unPeek pops and restores them, undoing any
     * #include spliced in since. While any position is saved, grammar building creates no
     * expressions and error() records nothing, so a trial parse can run and then be repeated for
     * real.
     */
    void peek() {
      peekPosition.add(position);
      peekSource.add(source);
    }

    void unPeek() {
      if (peeking()) {
        position = peekPosition.pop();
        source = peekSource.pop();
      }
    }

    boolean nextIs(String s) {
      return nextIs(s, true);
    }

    /**
     * Matches s at the cursor and advances past it only on a match; with source "->x" at 0,
     * nextIs("->") returns true and leaves position at 2.
     */
    boolean nextIs(String s, boolean caseSensitive) {
      if (peekNextIs(s, caseSensitive)) {
        position += s.length();
        return true;
      } else
        return false;
    }

    boolean peekNextIs(String s) {
      return peekNextIs(s, true);
    }

    /**
     * Returns false instead of throwing when fewer than s.length() characters remain; the cursor
     * never moves.
     */
    boolean peekNextIs(String s, boolean caseSensitive) {
      if ((position + s.length()) > source.length())
        return false;
      String candidate = source.substring(position, position + s.length());
      if (caseSensitive)
        return (candidate.equals(s));
      else
        return (candidate.equalsIgnoreCase(s));
    }

    /**
     * Replaces the text between mark and the current position with stringToInsert plus a newline
     * and rewinds to mark, so the inserted text is read next; for source "ab#x\ncd" with mark 2
     * and position 5, inserting "Q" gives "abQ\ncd" with position 2.
     */
    void insertFrom(int mark, String stringToInsert) {
      source = source.substring(0, mark) + stringToInsert + "\n" + source.substring(position);
      position = mark;
    }
  }

  /**
   * A node of a singly linked list of matched text pieces, each tagged with the name of the rule
   * that produced it, or with the empty string for untagged pieces.
   */
  public class Result {
    String identifier = "";
    String result = "";

    Result(String _identifier, String _result) {
      identifier = _identifier;
      result = _result;
    }

    Result next = null;

    /**
     * Appends item at the tail by recursion; item may itself be a list, and all of its nodes then
     * follow.
     */
    void add(Result item) {
      if (next == null) {
        next = item;
      } else
        next.add(item);
    }

    /**
     * Walks the list for the first node tagged _identifier and appends the whole text of item to
     * that node; if no node matches, item is linked at the tail. A null item changes nothing.
     */
    void addTo(String _identifier, Result item) {
      if (item == null)
        return;

      if (identifier.equals(_identifier)) {
        result = result + item.result();
        return;
      } else if (next == null) {
        next = item;
      } else {
        next.addTo(_identifier, item);
      }

    }

    String find(String _identifier) {
      return find(_identifier, -1);
    }

    /**
     * With -1, as passed by the one-argument form, the text of every node tagged _identifier is
     * concatenated in list order; for the list ("",""), ("digit","1"), ("","+"), ("digit","2"),
     * find("digit") yields "12". Returns "" when no node has the tag.
     */
    String find(String _identifier, int number) {
      if (identifier.equals(_identifier)) {
        if (number != 0 && next != null) {
          return result + next.find(_identifier, number--);
        } else {
          return result;
        }
      } else if (next != null) {
        return next.find(_identifier, number);
      } else {
        return "";
      }
    }

    /**
     * Concatenates the text of this node and all nodes after it.
     */
    String result() {
      if (next != null) {
        return result + next.result();
      }
      return result;
    }
  }

  /**
   * A node of the grammar tree whose parse reads from the current tokenizer and returns null on no
   * match. A failed parse leaves the cursor where it was: the leaf matchers advance only on a
   * match, AndExpression rewinds on failure, and the optional forms rewind after their trial.
   */
  public abstract class Expression {
    /**
     * Set on the first fold call so that recursive rules, which lead back to the same node, are
     * folded only once.
     */
    boolean folded = false;

    public Result parse() {
      return parse(null);
    }

    /**
     * terminator is an expression that, once it would match, makes a repetition stop;
     * OptionalExpressions tests it, AndExpression chooses it for its optional elements, and the
     * other nodes pass it on or ignore it.
     */
    public abstract Result parse(Expression terminator);

    public boolean isOptional() {
      return false;
    }

    /**
     * Returns the rule an Identifier stands for; every other node answers null, which fold uses to
     * tell what to replace.
     */
    public Expression isIdentifier() {
      return (null);
    }

    public void fold() {
    }
  }

  /**
   * Named rules in the order they were read; Identifier lookups scan it from the start.
   */
  private Stack<Expression> entry = new Stack<Expression>();

  /**
   * Matches the exact text; a grammar literal in double quotes is case sensitive, one in single
   * quotes is not.
   */
  public class Literal extends Expression {
    String literal;
    boolean caseSensitive;

    Literal(String _literal, boolean _caseSensitive) {
      literal = _literal;
      caseSensitive = _caseSensitive;
    }

    public Result parse(Expression _terminator) {
      if (tokenizer.endOfScript())
        return null;
      if (tokenizer.nextIs(literal, caseSensitive))
        return new Result("", literal);
      return null;
    }
  }

  public class Range extends Expression {
    String char1, char2;
    boolean caseSensitive;

    Range(String _char1, String _char2, boolean _caseSensitive) {
      char1 = _char1;
      char2 = _char2;
      caseSensitive = _caseSensitive;
    }

    /**
     * Consumes one character when it lies between char1 and char2 inclusive by string comparison;
     * for 'a'..'f' in single quotes, "C" matches because it compares as "c".
     */
    public Result parse(Expression _terminator) {
      if (tokenizer.endOfScript())
        return null;
      int result1, result2;
      String currentChar = tokenizer.currentChar();

      if (caseSensitive) {
        result1 = currentChar.compareTo(char1);
        result2 = currentChar.compareTo(char2);
      } else {
        result1 = currentChar.compareToIgnoreCase(char1);
        result2 = currentChar.compareToIgnoreCase(char2);
      }

      if (result1 >= 0 && result2 <= 0) {
        tokenizer.next();
        return new Result("", currentChar);
      }
      return null;
    }

  }

  /**
   * Matches its operand zero or one time.
   */
  public class OptionalExpression extends Expression {
    Expression operand;

    OptionalExpression(Expression _operand) {
      operand = _operand;
    }

    public boolean isOptional() {
      return true;
    }

    /**
     * Replaces an Identifier operand by the rule it names, then folds whatever the operand now is.
     */
    public void fold() {
      if (folded)
        return;
      folded = true;

      if (operand.isIdentifier() != null)
        operand = operand.isIdentifier();
      operand.fold();
    }

    /**
     * Parses once as a trial under peek, rewinds, and on success parses again for real; because
     * the trial runs under peek, any #include it performs is undone by unPeek.
     */
    public Result parse(Expression terminator) {
      tokenizer.peek();
      if (operand.parse(terminator) != null) {
        tokenizer.unPeek();
        return operand.parse(terminator);
      }
      tokenizer.unPeek();
      return null;
    }

  }

  /**
   * Matches its operand zero or more times, stopping early once the terminator would match after
   * an iteration.
   */
  public class OptionalExpressions extends Expression {
    Expression operand;

    OptionalExpressions(Expression _operand) {
      operand = _operand;
    }

    public void fold() {
      if (folded)
        return;
      folded = true;

      if (operand.isIdentifier() != null)
        operand = operand.isIdentifier();
      operand.fold();
    }

    public boolean isOptional() {
      return true;
    }

    /**
     * Each round trial-parses the operand and, on success, rewinds and parses it again to append
     * the real result; null means no iteration matched. For {"a"} followed by "ab" in a sequence,
     * on input "aaab" the terminator "ab" is tried after each a and matches after the second one,
     * so two a's are taken and "ab" is left for the next element.
     */
    public Result parse(Expression terminator) {
      Result result = null;
      for (;;) {
        tokenizer.peek();
        if (operand.parse(terminator) != null) {
          tokenizer.unPeek();

          if (result == null)
            result = new Result("", "");
          result.add(operand.parse(terminator));

          // The terminator is only tested here, never consumed: it is parsed under peek and
          // rewound either way.
          if (terminator != null) {
            tokenizer.peek();
            if (terminator.parse(null) != null) {
              tokenizer.unPeek();
              return result;
            }
            tokenizer.unPeek();
          }

        } else {
          tokenizer.unPeek();
          return result;
        }
      }
    }
  }

  /**
   * Ordered choice: the first alternative that matches wins, and later ones are not tried even if
   * the enclosing sequence then fails.
   */
  public class OrExpression extends Expression {
    Stack<Expression> arg = new Stack<Expression>();
    String nonterminal;

    /**
     * Only named rules are registered; the unnamed choices built for | inside a definition cannot
     * be reached by name.
     */
    OrExpression(String _nonterminal) {
      nonterminal = _nonterminal;
      if (!_nonterminal.equals("")) {
        entry.add(this);
      }
    }

    public void fold() {
      if (folded)
        return;
      folded = true;

      // Replacing in place keeps the alternatives in order: the resolved rule is inserted at i and
      // the Identifier, pushed to i + 1, is removed. Unknown names stay as Identifier nodes.
      for (int i = 0; i < arg.size(); i++) {
        if (arg.elementAt(i).isIdentifier() != null) {
          arg.insertElementAt(arg.elementAt(i).isIdentifier(), i);
          arg.remove(i + 1);
        }
        arg.elementAt(i).fold();
      }
    }

    /**
     * A choice counts as optional when any of its alternatives is.
     */
    public boolean isOptional() {
      for (int i = 0; i < arg.size(); i++) {
        if (arg.elementAt(i).isOptional())
          return true;
      }
      return false;
    }

    /**
     * The winning alternative's list is collapsed into one node tagged with this rule's name, so a
     * caller's find sees the rule's whole text under that name and none of the names matched
     * inside it.
     */
    public Result parse(Expression terminator) {
      Result result = null;
      for (int i = 0; i < arg.size(); i++) {
        result = arg.elementAt(i).parse(terminator);
        if (result != null) {
          return new Result(nonterminal, result.result());
        }
      }
      return null;
    }
  }

  /**
   * Nesting depth of #block sequences being parsed, shared by all instances because it is static;
   * #indent emits this many spaces.
   */
  static int indent = 0;
  /**
   * These fields carry what the grammar-reading methods last read: the #block flag, a hex digit's
   * value, a character, an identifier or quoted text, the expression built, and the output
   * specification in progress.
   */
  private boolean lastIndentate;
  private long lastValue;
  private String lastChar, lastIdentifier;
  private Expression lastExpression;
  private Stack<String> lastOutput;

  /**
   * A sequence whose elements must match in order, optional ones aside; when built for a -> clause
   * it also holds the output specification and the #block flag.
   */
  public class AndExpression extends Expression {
    Stack<Expression> arg = new Stack<Expression>();
    /**
     * Output items in order: a rule name, a literal prefixed by a double quote, or the words
     * #indent or #include; the quote prefix keeps a quoted "#indent" from being taken as the
     * directive.
     */
    Stack<String> newOutputSpecification;
    boolean indentate = false;

    public AndExpression() {
    }

    /**
     * A sequence is optional only when every element is, so an empty sequence counts as optional.
     */
    public boolean isOptional() {
      for (int i = 0; i < arg.size(); i++) {
        if (!arg.elementAt(i).isOptional()) {
          return false;
        }
      }
      return true;
    }

    public void fold() {
      if (folded)
        return;
      folded = true;

      for (int i = 0; i < arg.size(); i++) {
        if (arg.elementAt(i).isIdentifier() != null) {
          arg.insertElementAt(arg.elementAt(i).isIdentifier(), i);
          arg.remove(i + 1);
        }
        arg.elementAt(i).fold();
      }
    }

    /**
     * mark is kept for #include, which splices text into the input at the start of this sequence.
     * On failure unPeek restores the saved position and text; on success, also when nothing
     * matched, they are popped without moving.
     */
    public Result parse(Expression terminator) {
      int mark = tokenizer.position;
      if (indentate)
        indent++;
      int i = 0;
      Result result = null;
      tokenizer.peek();
      boolean success = true;

      // Each optional element gets as terminator the element that has to come after it, so a
      // repetition stops before eating input that the rest of the sequence needs.
      for (i = 0; i < arg.size(); i++) {
        Result intermediateResult = null;

        if (!arg.elementAt(i).isOptional())
          intermediateResult = arg.elementAt(i).parse(null);
        else if ((i + 1) == arg.size()) {
          // If the last element is optional, use the terminator given
          intermediateResult = arg.elementAt(i).parse(terminator);
        } else if (arg.elementAt(i + 1).isOptional()) {
          // Followed by optional elements: the first required element after them is the
          // terminator, else the given terminator is passed on
          Expression newTerminator = terminator;
          for (int j = i + 1; j < arg.size(); j++) {
            if (!arg.elementAt(j).isOptional()) {
              newTerminator = arg.elementAt(j);
              break;
            }
          }
          intermediateResult = arg.elementAt(i).parse(newTerminator);
        } else {
          intermediateResult = arg.elementAt(i).parse(arg.elementAt(i + 1));
        }
        // A required element that fails rewinds the whole sequence and ends the loop by setting i
        // past the end; an optional element that fails adds nothing.
        if (!arg.elementAt(i).isOptional() && intermediateResult == null) {
          tokenizer.unPeek();
          success = false;
          i = arg.size();
        } else if (intermediateResult != null) {
          if (result == null)
            result = new Result("", "");
          result.add(intermediateResult);
        }
      }

      if (success) {
        tokenizer.peekPosition.pop();
        tokenizer.peekSource.pop();
      }
      // When every element was optional and none matched, success holds but result stays null, so
      // the sequence still returns null.
      if (success && result != null) {
        // With an output specification the matched pieces are replaced by one untagged node built
        // from it; without one the list of pieces is returned as is, so an enclosing sequence can
        // still find the names inside.
        if (newOutputSpecification != null && newOutputSpecification.size() > 0) {
          String concat = "";
          for (int j = 0; j < newOutputSpecification.size(); j++) {
            String entry = newOutputSpecification.elementAt(j);
            if (entry.length() > 0) {
              // indent was raised on entry when this sequence has #block, so for a #block rule
              // matched inside another #block rule, #indent gives two spaces in the inner output
              // and one in the outer.
              if (entry.equals("#indent")) {
                for (int i1 = 0; i1 < indent; i1++) {
                  concat = concat + " ";
                }
              } else if (entry.equals("#include")) {
                if ((j + 1) < newOutputSpecification.size()) {
                  entry = newOutputSpecification.elementAt(j + 1);
                  String fileToInclude = result.find(entry);
                  fileToInclude = fileToInclude.replaceAll("\"", "");
                  fileToInclude = fileToInclude.replaceAll("'", "");
                  tokenizer.insertFrom(mark, fileToString(fileToInclude));
                  j++;
                }
              } else if (entry.charAt(0) == '\"') {
                concat = concat + entry.substring(1);
              } else
                concat += result.find(entry);
            }
          }
          result = new Result("", concat);
        }
      } else
        result = null;
      
      if (indentate)
        indent--;
      return result;
    }
  }

  /**
   * A reference to a rule by name, resolved lazily against entry.
   */
  public class Identifier extends Expression {
    String identifier;
    Expression passThrough = null;

    Identifier(String _identifier) {
      identifier = _identifier;
    }

    /**
     * Caches the first registered rule with this name, so of two rules with the same name the
     * earlier one is used; an unknown name stays unresolved and yields null on every call.
     */
    public Expression isIdentifier() {
      if (passThrough == null) {
        for (int i = 0; i < entry.size(); i++) {
          if (((OrExpression) entry.elementAt(i)).nonterminal.equals(identifier)) {
            passThrough = entry.elementAt(i);
            break;
          }
        }
      }
      return passThrough;
    }

    /**
     * An unresolved name counts as optional; a resolved one asks its rule.
     */
    public boolean isOptional() {
      if (isIdentifier() == null)
        return true;
      return passThrough.isOptional();
    }

    /**
     * Delegates to the named rule; an unknown name ends the program with status 1.
     */
    public Result parse(Expression terminator) {
      if (isIdentifier() != null) {
        return passThrough.parse(terminator);
      } else {
        System.err.println("Missing identifier: " + identifier);
        System.exit(1);
      }
      return null;
    }
  }

  /**
   * Position and message of the furthest error seen while reading the grammar; -1 means none.
   */
  private int errorPosition = -1;
  private String errorMessage;

  /**
   * Keeps the error furthest into the text, the first one there, and ignores errors raised during
   * a trial parse. Always returns false so callers can return it directly.
   */
  boolean error(String _error) {
    if (!tokenizer.peeking() && tokenizer.position > errorPosition) {
      errorMessage = _error;
      errorPosition = tokenizer.position;
    }
    return false;
  }

  /**
   * Letters are tested by case-insensitive comparison with a and z; a match stores the letter in
   * lastChar.
   */
  boolean _alpha_char() {
    if (tokenizer.currentChar().compareToIgnoreCase("a") >= 0 && tokenizer.currentChar().compareToIgnoreCase("z") <= 0) {
      lastChar = tokenizer.currentChar();
      tokenizer.next();
      return true;
    }
    return false;
  }

  boolean _numeric_char() {
    if (tokenizer.currentChar().compareTo("0") >= 0 && tokenizer.currentChar().compareToIgnoreCase("9") <= 0) {
      lastChar = tokenizer.currentChar();
      // For a digit, lastValue holds its numeric value, for example 7 for "7".
      lastValue = lastChar.charAt(0) - '0';
      tokenizer.next();
      return true;
    }
    return false;
  }

  boolean _alphanumeric_char() {
    if (_alpha_char())
      return true;
    if (_numeric_char())
      return true;
    return false;
  }

  boolean _hexadecimal_char() {
    if (_numeric_char())
      return true;
    if (tokenizer.currentChar().compareToIgnoreCase("a") >= 0 && tokenizer.currentChar().compareToIgnoreCase("f") <= 0) {
      lastChar = tokenizer.currentChar();
      // Hex letters map to 10 through 15: "B" is lowered to b and gives 'b' - 'a' + 10 = 11.
      lastValue = lastChar.toLowerCase().charAt(0) - 'a' + 10;
      tokenizer.next();
      return true;
    }
    return false;
  }

  /**
   * Reads one character of quoted text into lastChar, turning the escapes \\, \r, \n, \" and \'
   * into the character meant; any other character is kept as read.
   */
  boolean _any_char() {
    lastChar = tokenizer.nextChar();
    if (lastChar.equals("\\")) {
      if (tokenizer.currentChar().equals("\\")) {
        lastChar = "\\";
        tokenizer.next();
        return true;
      } else if (tokenizer.currentChar().equals("r")) {
        lastChar = "\r";
        tokenizer.next();
        return true;
      } else if (tokenizer.currentChar().equals("n")) {
        lastChar = "\n";
        tokenizer.next();
        return true;
      } else if (tokenizer.currentChar().equals("\"")) {
        lastChar = "\"";
        tokenizer.next();
        return true;
      } else if (tokenizer.currentChar().equals("'")) {
        lastChar = "'";
        tokenizer.next();
        return true;
      } else if (tokenizer.nextIs("0x")) {
        long charValue = 0;
        for (int i = 0; i < 4; i++) {
          if (!_hexadecimal_char())
            return error("hexadecimal char expected");
          charValue = charValue * 16 + lastValue;
        }
        lastChar = Character.toString((char) charValue);
        return true;
      } else
        return false;
    } else
      return true;
  }

  /**
   * Consumes at most one tab or space; callers loop to skip runs of them.
   */
  boolean _whitespace() {
    if (tokenizer.nextIs("\t"))
      return true;
    if (tokenizer.nextIs(" "))
      return true;
    return false;
  }

  boolean _underscore() {
    if (tokenizer.nextIs("_")) {
      lastChar = "_";
      return true;
    }
    return false;
  }

  /**
   * An identifier is a letter followed by letters, digits or underscores, collected in
   * lastIdentifier; one following space or tab is consumed too.
   */
  boolean _identifier() {
    lastIdentifier = "";
    if (_alpha_char()) {
      lastIdentifier = lastChar;
      while (_alphanumeric_char() || _underscore()) {
        lastIdentifier += lastChar;
      }
      _whitespace();
      return true;
    }
    return error("identifier expected");
  }

  /**
   * The two-character endings are tried first so that \r\n counts as one line end; a semicolon is
   * also accepted as a line end.
   */
  boolean _newline() {
    if (tokenizer.nextIs("\r\n"))
      return true;
    if (tokenizer.nextIs("\n\r"))
      return true;
    if (tokenizer.nextIs("\r"))
      return true;
    if (tokenizer.nextIs("\n"))
      return true;
    if (tokenizer.nextIs(";"))
      return true;
    return false;
  }

  /**
   * Skips spaces and tabs around at most one line end and reports whether there was one.
   */
  boolean _nextline() {
    while (_whitespace())
      ;
    boolean result = _newline();
    while (_whitespace())
      ;
    return result;
  }

  /**
   * Consumes any number of line ends, blank lines included; true when at least one was found.
   */
  boolean _advanceline() {
    boolean result = false;
    while (_nextline())
      result = true;
    return result;
  }

  /**
   * The trial run builds nothing and records no errors, so a line that is not a definition, such
   * as the next rule's header, ends the list without leaving an error behind.
   */
  boolean _finished_definition() {
    tokenizer.peek();
    if (_definition()) {
      tokenizer.unPeek();
      _definition();
      return true;
    }
    tokenizer.unPeek();
    return false;
  }

  /**
   * Reads one rule. After a name and a colon, each following line that parses as a definition
   * becomes one alternative; after a name and =, the rest of the line is the only alternative, so
   * for sign = "+" | "-" the rule sign holds a single unnamed choice.
   */
  boolean _entry() {
    if (_identifier()) {
      // The constructor registers the rule in entry as soon as its name is read.
      OrExpression entry = new OrExpression(lastIdentifier);
      if (tokenizer.nextIs(":")) {
        if (!_nextline()) {
          return error("newline expected");
        }
        if (!_definition())
          return false;

        if (lastExpression != null)
          entry.arg.add(lastExpression);

        lastExpression = null;
        while (_finished_definition()) {
          if (lastExpression != null)
            entry.arg.add(lastExpression);
        }
        if (!tokenizer.peeking()) {
          lastExpression = entry;
        }
        return true;
      } else if (tokenizer.nextIs("=")) {
        if (!_definition())
          return false;
        if (lastExpression != null)
          entry.arg.add(lastExpression);
        if (!tokenizer.peeking()) {
          lastExpression = entry;
        }
        return true;
      }
    }
    return error(": or = expected");
  }

  /**
   * An "#include" line is replaced in place by the file's contents and parsing resumes there.
   * Reading stops at the first line that is not an entry, which succeeds only when that line starts
   * at the end of the text.
   */
  boolean _script() {
    int mark = tokenizer.position;

    if (tokenizer.nextIs("#include ")) {
      while (_whitespace())
        ;
      if (!_output_literal())
        return false;
      if (!_newline())
        return false;
      // The directive line, including its line end, is replaced by the named file's text, and the
      // recursive call below reads that text next.
      tokenizer.insertFrom(mark, fileToString(lastIdentifier));
    } else {
      if (!_entry()) {
        return mark == tokenizer.source.length();
      }
    }
    return _script();
  }

  /**
   * Reads a quoted literal, or a range such as "a".."z", into a Literal or a Range; double quotes
   * make it case sensitive and single quotes do not, and both ends of a range must use the opening
   * quote kind.
   */
  boolean _literal() {
    String literalEnclosing = tokenizer.currentChar();

    if (literalEnclosing.equals("\"") || literalEnclosing.equals("\'")) {
      tokenizer.next();
    } else
      return false;

    String literal = "";

    // escaped records whether the character about to be read is a backslash, so an escaped quote
    // does not end the literal.
    boolean escaped = tokenizer.currentChar().equals("\\");
    _any_char();
    while ((!lastChar.equals(literalEnclosing) || escaped) && !tokenizer.endOfScript()) {
      literal = literal + lastChar;
      escaped = tokenizer.currentChar().equals("\\");
      _any_char();
    }

    // Leaving the loop at the end of the text without a closing quote fails here.
    if (!lastChar.equals(literalEnclosing))
      return error(literalEnclosing + " expected");

    while (_whitespace())
      ;

    lastIdentifier = literal;

    if (tokenizer.nextIs("..")) {
      while (_whitespace())
        ;
      if (!tokenizer.nextIs(literalEnclosing))
        return error(literalEnclosing + " expected");
      String secondLiteral = "";

      escaped = tokenizer.currentChar().equals("\\");
      _any_char();
      while ((!lastChar.equals(literalEnclosing) || escaped) && !tokenizer.endOfScript()) {
        secondLiteral = secondLiteral + lastChar;
        escaped = tokenizer.currentChar().equals("\\");
        _any_char();
      }
      if (!lastChar.equals(literalEnclosing))
        return error(literalEnclosing + " expected");
      if (!tokenizer.peeking()) {
        lastExpression = new Range(literal, secondLiteral, literalEnclosing.equals("\""));
      }
      return true;
    } else if (!tokenizer.peeking()) {
      lastExpression = new Literal(literal, literalEnclosing.equals("\""));
    }
    return true;
  }

  /**
   * Reads double-quoted text into lastIdentifier with the same escapes as literals; it serves for
   * #include paths and for output literals.
   */
  boolean _output_literal() {
    if (!tokenizer.nextIs("\""))
      return error("\" expected");
    lastIdentifier = "";

    boolean escaped = tokenizer.currentChar().equals("\\");
    _any_char();
    while ((!lastChar.equals("\"") || escaped) && !tokenizer.endOfScript()) {
      lastIdentifier += lastChar;
      escaped = tokenizer.currentChar().equals("\\");
      _any_char();
    }

    if (!lastChar.equals("\""))
      return error("\" expected");
    while (_whitespace())
      ;
    return true;
  }

  /**
   * Reads one alternative: an expression, line ends, and an optional -> clause that may start on
   * the next line. Without a -> clause at least one line end must follow the expression; with one,
   * a line end must follow the clause.
   */
  boolean _definition() {
    while (_whitespace())
      ;
    if (!_expression())
      return false;

    boolean result = _advanceline();

    if (tokenizer.nextIs("->")) {
      _advanceline();
      lastIndentate = false;
      lastOutput = new Stack<String>();
      // The expression just read becomes the only element of a new AndExpression that carries the
      // output items and the #block flag gathered by _output.
      Expression exp = lastExpression;
      _output();
      if (!tokenizer.peeking()) {
        lastExpression = new AndExpression();
        ((AndExpression) lastExpression).newOutputSpecification = lastOutput;
        ((AndExpression) lastExpression).arg.add(exp);
        ((AndExpression) lastExpression).indentate = lastIndentate;
      }

      if (!_advanceline())
        return error("newline expected");
      result = true;
    }

    if (!result)
      return error("newline expected");
    return true;
  }

  /**
   * Parentheses only group: the inner expression stays in lastExpression unwrapped, while braces
   * and brackets wrap it as a repetition or an option.
   */
  boolean _item() {
    if (_literal())
      return true;

    if (_identifier()) {
      if (!tokenizer.peeking()) {
        lastExpression = new Identifier(lastIdentifier);
      }
      return true;
    }

    if (tokenizer.nextIs("{")) {
      _expression();
      if (!tokenizer.peeking()) {
        lastExpression = new OptionalExpressions(lastExpression);
      }
      if (!tokenizer.nextIs("}"))
        return error("} expected");
      return true;
    }

    if (tokenizer.nextIs("[")) {
      _expression();
      if (!tokenizer.peeking()) {
        lastExpression = new OptionalExpression(lastExpression);
      }
      if (!tokenizer.nextIs("]"))
        return error("] expected");
      return true;
    }

    if (tokenizer.nextIs("(")) {
      _expression();
      if (!tokenizer.nextIs(")"))
        return error(") expected");
      return true;
    }
    return false;
  }

  /**
   * Items joined by | become one unnamed OrExpression, created at the first bar with the item
   * before it; a single item without a bar is returned as itself.
   */
  boolean _or_expression() {
    OrExpression orExpression = null;

    if (_item()) {

      while (_whitespace())
        ;
      while (tokenizer.nextIs("|")) {

        if (orExpression == null && lastExpression != null) {
          orExpression = new OrExpression("");
          orExpression.arg.add(lastExpression);
        }
        while (_whitespace())
          ;

        _item();

        while (_whitespace())
          ;
        if (orExpression != null && lastExpression != null) {
          orExpression.arg.add(lastExpression);
        }
      }

      if (orExpression != null && !tokenizer.peeking()) {
        lastExpression = orExpression;
      }
      return true;
    }
    return false;

  }

  /**
   * Or-expressions written one after another form a sequence. Each further one is tried under peek
   * and, if it parses, rewound and read again for real, since a failed attempt may have consumed
   * text; an AndExpression is created only once a second one exists.
   */
  boolean _expression() {
    while (_whitespace())
      ;
    AndExpression andExpression = null;

    if (_or_expression()) {

      while (_whitespace())
        ;
      tokenizer.peek();
      while (_or_expression()) {
        tokenizer.unPeek();
        if (andExpression == null && !tokenizer.peeking() && lastExpression != null) {
          andExpression = new AndExpression();
          andExpression.arg.add(lastExpression);
        }
        _or_expression();
        if (andExpression != null && lastExpression != null) {
          andExpression.arg.add(lastExpression);
        }
        while (_whitespace())
          ;
        tokenizer.peek();
      }
      // Drops the save left by the last, failed trial and rewinds over whatever that trial
      // consumed.
      tokenizer.unPeek();
      if (andExpression != null && !tokenizer.peeking()) {
        lastExpression = andExpression;
      }
      return true;
    }
    return false;
  }

  /**
   * Collects output items, recursing once per item: #block only sets the flag, #indent and
   * #include are stored as words, quoted text with a leading quote, and names as they are. The
   * final failed attempt is what ends the list, and _definition does not check its result.
   */
  boolean _output() {
    while (_whitespace())
      ;
    if (tokenizer.peekNextIs("#block")) {
      lastIndentate = true;
      tokenizer.nextIs("#block");
      _output();
      return true;
    } else if (tokenizer.peekNextIs("#indent")) {
      lastOutput.add("#indent");
      tokenizer.nextIs("#indent");
      _output();
      return true;
    } else if (tokenizer.peekNextIs("#include")) {
      lastOutput.add("#include");
      tokenizer.nextIs("#include");
      _output();
      return true;
    } else if (_output_literal()) {
      lastOutput.add("\"" + lastIdentifier);
      _output();
      return true;
    } else if (_identifier()) {
      lastOutput.add(lastIdentifier);
      _output();
      return true;
    }
    return error("output definition expected");
  }

  /**
   * Holds the grammar while it is read and the input while it is parsed.
   */
  Tokenizer tokenizer = null;

  /**
   * The added newline lets the last grammar line end like every other one, which _definition
   * requires.
   */
  BNFT(String source) {
    tokenizer = new Tokenizer(source + "\n");
  }

  /**
   * Shows the line around the error position, then a caret line indented by the error's column in
   * that line, then the message. With no recorded error, the current position is used.
   */
  public String errorFormatting(String s) {
    s += "\n";
    if (errorPosition == -1) {
      errorPosition = tokenizer.position;
      errorMessage = "Unknown error";
    }
    String source = tokenizer.source;

    // pos1 and pos2 bound the line holding the error: for source "ab\ncd" and error position 4
    // they are 3 and 5, the line is "cd", and one space precedes the caret.
    int pos1 = errorPosition;
    while (pos1 > 0 && source.charAt(pos1 - 1) != '\n')
      pos1--;
    int pos2 = errorPosition;
    while (pos2 < source.length() && source.charAt(pos2) != '\n')
      pos2++;

    s += source.substring(pos1, pos2);
    s += "\n";
    while (errorPosition-- != pos1)
      s += " ";
    s += "^\n" + errorMessage;
    return s;
  }

  /**
   * Reads the grammar first, then parses source with the last rule read as the start rule; the
   * result counts only when the whole input was consumed. Every failure prints a message to
   * standard error and exits with status 1.
   */
  String parse(String source) {
    if (!_script()) {
      System.err.println(errorFormatting("BNFT Source parse fail"));
      System.exit(1);
    } else {
      // The input gets a fresh tokenizer, without the newline appended to the grammar.
      tokenizer = new Tokenizer(source);
      if (lastExpression != null) {
        // Cleared so that a failure on the input is reported at the final input position as
        // Unknown error, because expression parsing never calls error.
        errorPosition = -1;

        // Folding before parsing replaces names by their rules throughout the reachable tree.
        lastExpression.fold();

        Result result = lastExpression.parse();
        if (result != null && tokenizer.endOfScript()) {
          return result.result();
        } else {
          System.err.println(errorFormatting("BNFT parse fail"));
          System.exit(1);
        }
      } else {
        System.err.println("BNFT parse fail");
        System.exit(1);
      }

    }
    return ("");
  }

  /**
   * Reads the whole file, or standard input for the name #in, in chunks of 1024 characters; any
   * exception prints the path and exits with status 1.
   */
  static String fileToString(String filePath) {
    try {
      StringBuffer fileData = new StringBuffer(1000);
      BufferedReader reader;
      if (filePath.equals("#in"))
        reader = new BufferedReader(new InputStreamReader(System.in));
      else
        reader = new BufferedReader(new FileReader(filePath));

      char[] buf = new char[1024];
      int numRead = 0;
      while ((numRead = reader.read(buf)) != -1) {
        fileData.append(buf, 0, numRead);
      }
      reader.close();
      return fileData.toString();
    } catch (Exception e) {
      System.err.println(filePath + " caused an error");
      System.exit(1);
      return "";
    }
  }

  /**
   * Writes string to the file, or to standard output for #out; closing the writer also closes the
   * stream beneath it, standard output included.
   */
  static void stringToFile(String filePath, String string) {
    try {
      BufferedWriter out;
      if (filePath.equals("#out"))
        out = new BufferedWriter(new OutputStreamWriter(System.out));
      else
        out = new BufferedWriter(new FileWriter(filePath));

      out.write(string);
      out.close();
    } catch (Exception e) {
      System.err.println(filePath + " caused an error");

      System.exit(1);
    }
  }
  
  /**
   * Without a grammar file name, or with -h, only the usage text is printed; input and output
   * default to the standard streams.
   */
  public static void main(String[] args) {
    String BNFTFile = "";
    String inputFile = "#in";
    String outputFile = "#out";

    boolean showHelp = false;

    // -i and -o take the next argument only when there is one; every other argument, a trailing -i
    // or -o included, becomes the grammar file name, and a later one replaces an earlier one.
    for (int i = 0; i < args.length; i++) {
      if (i + 1 < args.length) {
        if (args[i].equals("-i")) {
          i++;
          inputFile = args[i];
        } else if (args[i].equals("-o")) {
          i++;
          outputFile = args[i];
        } else if (args[i].equals("-h")) {
          showHelp = true;
        } else {
          BNFTFile = args[i];
        }
      } else {
        if (args[i].equals("-h"))
          showHelp = true;
        else
          BNFTFile = args[i];
      }
    }

    if (BNFTFile.equals("") || showHelp) {
      System.out.println("BNFT <BNFTfile> <-i inputfile> <-o ouputfile> <-h>");
      System.out.println("Example:");
      System.out.println("BNFT Example.BNFT -i source.src -o transformed.out");
      System.out.println("-i, -o will use stdin/stdout if not specified");
    } else {
      BNFT bnft = new BNFT(fileToString(BNFTFile));
      stringToFile(outputFile, bnft.parse(fileToString(inputFile)));
    }
  }

}
