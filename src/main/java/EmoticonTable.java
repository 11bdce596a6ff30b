/*
 * Converts emoticon text such as ":-)" inside a string into inline markers that carry a numeric
 * icon code, using one of four lookup tables chosen by a byte set number, and looks up a table
 * entry by its code. The constructor fills each table with TaggedValue pairs of code and text,
 * where several spellings may share one code. It then gathers the first character of every entry
 * into emoticonChars. replaceEmoticons uses that string as a quick filter, so only positions that
 * start with a possible emoticon are matched against the chosen table.
 */
import java.util.Vector;

/**
 *
 * Handles conversion between emoticon letters displayed as text (such as “:-)”)
 * and an unique ID number.
 */
public final class EmoticonTable {
  /**
   * Each set is a Vector of TaggedValue entries; entries sharing a code are alternative spellings
   * of one icon, and entry order decides which one wins when two could match at the same position.
   * tables lists all four sets so the constructor can scan them together.
   */
  private Vector tables, defaultSet, altSet, largeSet, classicSet;
  /**
   * Holds each distinct first character of every emoticon in all four sets, without repeats; it
   * starts empty and is complete once the constructor returns.
   */
  private String emoticonChars = "";

  public EmoticonTable() {
    defaultSet = new Vector();
    defaultSet.addElement(new TaggedValue(0, ":-)"));
    defaultSet.addElement(new TaggedValue(0, ":)"));
    defaultSet.addElement(new TaggedValue(0, ":-]"));
    defaultSet.addElement(new TaggedValue(1, ":-D"));
    defaultSet.addElement(new TaggedValue(1, ":D"));
    defaultSet.addElement(new TaggedValue(1, "*JOKINGLY*"));
    defaultSet.addElement(new TaggedValue(1, ";-D"));
    defaultSet.addElement(new TaggedValue(2, ";-)"));
    defaultSet.addElement(new TaggedValue(2, ";)"));
    defaultSet.addElement(new TaggedValue(3, "=-O"));
    defaultSet.addElement(new TaggedValue(3, ":-O"));
    defaultSet.addElement(new TaggedValue(3, ";-O"));
    defaultSet.addElement(new TaggedValue(3, ":-o"));
    defaultSet.addElement(new TaggedValue(3, ";-o"));
    defaultSet.addElement(new TaggedValue(4, ":-P"));
    defaultSet.addElement(new TaggedValue(4, ";-P"));
    defaultSet.addElement(new TaggedValue(4, ":-p"));
    defaultSet.addElement(new TaggedValue(4, ";-p"));
    defaultSet.addElement(new TaggedValue(5, "8-)"));
    defaultSet.addElement(new TaggedValue(6, ">:o"));
    defaultSet.addElement(new TaggedValue(6, ":-@"));
    defaultSet.addElement(new TaggedValue(6, ";-@"));
    defaultSet.addElement(new TaggedValue(7, ":-$"));
    defaultSet.addElement(new TaggedValue(7, ":-|"));
    defaultSet.addElement(new TaggedValue(8, ":-["));
    defaultSet.addElement(new TaggedValue(8, ":-<"));
    defaultSet.addElement(new TaggedValue(9, ":-("));
    defaultSet.addElement(new TaggedValue(9, ":("));
    defaultSet.addElement(new TaggedValue(9, ";-("));
    defaultSet.addElement(new TaggedValue(9, ";("));
    defaultSet.addElement(new TaggedValue(10, ":'("));
    defaultSet.addElement(new TaggedValue(10, ":'-("));
    defaultSet.addElement(new TaggedValue(11, "O:-)"));
    defaultSet.addElement(new TaggedValue(11, "O-)"));
    defaultSet.addElement(new TaggedValue(12, ":-!"));
    defaultSet.addElement(new TaggedValue(13, ":*)"));
    defaultSet.addElement(new TaggedValue(14, ":-*"));
    defaultSet.addElement(new TaggedValue(14, "*IN LOVE*"));
    defaultSet.addElement(new TaggedValue(14, "*KISSED*"));
    defaultSet.addElement(new TaggedValue(14, "*KISSING*"));
    defaultSet.addElement(new TaggedValue(14, ":-{}"));
    defaultSet.addElement(new TaggedValue(15, ":-X"));
    defaultSet.addElement(new TaggedValue(16, "*DRINK*"));
    defaultSet.addElement(new TaggedValue(17, ":-\\"));
    defaultSet.addElement(new TaggedValue(17, ":-/"));
    defaultSet.addElement(new TaggedValue(18, "*TIRED*"));
    defaultSet.addElement(new TaggedValue(19, "*STOP*"));

    altSet = new Vector();
    altSet.addElement(new TaggedValue(0, ":-)"));
    altSet.addElement(new TaggedValue(0, "8-|"));
    altSet.addElement(new TaggedValue(0, ":)"));
    altSet.addElement(new TaggedValue(1, ";-D"));
    altSet.addElement(new TaggedValue(1, ":-D"));
    altSet.addElement(new TaggedValue(1, ":D"));
    altSet.addElement(new TaggedValue(2, ";-)"));
    altSet.addElement(new TaggedValue(2, ";)"));
    altSet.addElement(new TaggedValue(3, ";-o"));
    altSet.addElement(new TaggedValue(3, ":-O"));
    altSet.addElement(new TaggedValue(3, ";-O"));
    altSet.addElement(new TaggedValue(3, ":-o"));
    altSet.addElement(new TaggedValue(3, ":|"));
    altSet.addElement(new TaggedValue(4, ":P"));
    altSet.addElement(new TaggedValue(4, ":-P"));
    altSet.addElement(new TaggedValue(4, ";-P"));
    altSet.addElement(new TaggedValue(4, ":-p"));
    altSet.addElement(new TaggedValue(4, ";-p"));
    altSet.addElement(new TaggedValue(5, "(H)"));
    altSet.addElement(new TaggedValue(6, ":@"));
    altSet.addElement(new TaggedValue(6, ":-@"));
    altSet.addElement(new TaggedValue(6, "8o|"));
    altSet.addElement(new TaggedValue(7, ":S"));
    altSet.addElement(new TaggedValue(8, ":$"));
    altSet.addElement(new TaggedValue(9, ":-("));
    altSet.addElement(new TaggedValue(9, ":("));
    altSet.addElement(new TaggedValue(10, ":'("));
    altSet.addElement(new TaggedValue(10, ":'-("));
    altSet.addElement(new TaggedValue(11, "(A)"));
    altSet.addElement(new TaggedValue(11, "O-)"));
    altSet.addElement(new TaggedValue(12, "+o("));
    altSet.addElement(new TaggedValue(13, ":-\\"));
    altSet.addElement(new TaggedValue(13, "*-)"));
    altSet.addElement(new TaggedValue(13, "^o)"));
    altSet.addElement(new TaggedValue(13, "8-)"));
    altSet.addElement(new TaggedValue(13, ":-/"));
    altSet.addElement(new TaggedValue(14, "(L)"));
    altSet.addElement(new TaggedValue(15, ":-X"));
    altSet.addElement(new TaggedValue(15, ":-#"));
    altSet.addElement(new TaggedValue(16, "<:o"));
    altSet.addElement(new TaggedValue(17, "*-)"));
    altSet.addElement(new TaggedValue(18, "|-)"));

    classicSet = new Vector();
    // ":))" is listed before ":)" here, so the text ":))" is replaced whole with code 1 rather
    // than as ":)" with code 0 followed by a plain ')'.
    classicSet.addElement(new TaggedValue(1, ":))"));
    classicSet.addElement(new TaggedValue(1, ":-D"));
    classicSet.addElement(new TaggedValue(1, ":D"));
    classicSet.addElement(new TaggedValue(1, ";-D"));
    classicSet.addElement(new TaggedValue(0, ":-)"));
    classicSet.addElement(new TaggedValue(0, ":)"));
    classicSet.addElement(new TaggedValue(2, ";-)"));
    classicSet.addElement(new TaggedValue(2, ";)"));
    classicSet.addElement(new TaggedValue(3, ":-O"));
    classicSet.addElement(new TaggedValue(3, ";-O"));
    classicSet.addElement(new TaggedValue(3, ":-o"));
    classicSet.addElement(new TaggedValue(3, ";-o"));
    classicSet.addElement(new TaggedValue(4, ":-P"));
    classicSet.addElement(new TaggedValue(4, ";-P"));
    classicSet.addElement(new TaggedValue(4, ":-p"));
    classicSet.addElement(new TaggedValue(4, ";-p"));
    classicSet.addElement(new TaggedValue(5, "B-)"));
    classicSet.addElement(new TaggedValue(5, "8-)"));
    classicSet.addElement(new TaggedValue(6, "X-("));
    classicSet.addElement(new TaggedValue(6, ":-@"));
    classicSet.addElement(new TaggedValue(7, ":-S"));
    classicSet.addElement(new TaggedValue(8, ":\">"));
    classicSet.addElement(new TaggedValue(10, ":'("));
    classicSet.addElement(new TaggedValue(10, ":'-("));
    // ":((" precedes ":(" in this set, so a doubled frown yields code 10 instead of code 9 plus a
    // stray '('.
    classicSet.addElement(new TaggedValue(10, ":(("));
    classicSet.addElement(new TaggedValue(9, ":-("));
    classicSet.addElement(new TaggedValue(9, ":("));
    classicSet.addElement(new TaggedValue(11, "O:-)"));
    classicSet.addElement(new TaggedValue(11, "O-)"));
    classicSet.addElement(new TaggedValue(12, ":-&"));
    classicSet.addElement(new TaggedValue(13, "[-("));
    classicSet.addElement(new TaggedValue(13, ":-?"));
    classicSet.addElement(new TaggedValue(14, ":x"));
    classicSet.addElement(new TaggedValue(15, ":-$"));
    classicSet.addElement(new TaggedValue(15, ":-X"));
    classicSet.addElement(new TaggedValue(16, ":o)"));
    classicSet.addElement(new TaggedValue(16, "<:)"));
    classicSet.addElement(new TaggedValue(17, ":-\\"));
    classicSet.addElement(new TaggedValue(17, ":-/"));
    classicSet.addElement(new TaggedValue(18, "I-)"));
    classicSet.addElement(new TaggedValue(19, "=;"));

    largeSet = new Vector();
    largeSet.addElement(new TaggedValue(0, ":-)"));
    largeSet.addElement(new TaggedValue(0, ":)"));
    largeSet.addElement(new TaggedValue(1, ":-D"));
    largeSet.addElement(new TaggedValue(1, ";-D"));
    largeSet.addElement(new TaggedValue(2, ";-)"));
    largeSet.addElement(new TaggedValue(2, ";)"));
    largeSet.addElement(new TaggedValue(3, ":-O"));
    largeSet.addElement(new TaggedValue(3, ";-O"));
    largeSet.addElement(new TaggedValue(3, ":-o"));
    largeSet.addElement(new TaggedValue(3, ";-o"));
    largeSet.addElement(new TaggedValue(3, "|-)"));
    largeSet.addElement(new TaggedValue(3, ":-#"));
    largeSet.addElement(new TaggedValue(3, ":-/"));
    largeSet.addElement(new TaggedValue(3, "<:)"));
    largeSet.addElement(new TaggedValue(4, ":-P"));
    largeSet.addElement(new TaggedValue(4, ";-P"));
    largeSet.addElement(new TaggedValue(4, ":-p"));
    largeSet.addElement(new TaggedValue(4, ";-p"));
    largeSet.addElement(new TaggedValue(5, "8-)"));
    largeSet.addElement(new TaggedValue(6, ";-@"));
    largeSet.addElement(new TaggedValue(6, ":-@"));
    largeSet.addElement(new TaggedValue(6, ">:o"));
    largeSet.addElement(new TaggedValue(7, ":-|"));
    largeSet.addElement(new TaggedValue(7, ":-!"));
    largeSet.addElement(new TaggedValue(7, ":-$"));
    largeSet.addElement(new TaggedValue(8, ":-["));
    largeSet.addElement(new TaggedValue(9, ":-("));
    largeSet.addElement(new TaggedValue(9, ":("));
    largeSet.addElement(new TaggedValue(10, ":'("));
    largeSet.addElement(new TaggedValue(10, ":'-("));
    largeSet.addElement(new TaggedValue(11, "O:-)"));
    largeSet.addElement(new TaggedValue(11, "O-)"));
    largeSet.addElement(new TaggedValue(12, ":-X"));
    largeSet.addElement(new TaggedValue(13, ":-\\"));
    largeSet.addElement(new TaggedValue(14, ":-*"));

    // Order here only affects the order of characters in emoticonChars; getTable maps set numbers
    // by its own switch, so position 1 here is altSet while set 1 selects largeSet.
    tables = new Vector();
    tables.addElement(defaultSet);
    tables.addElement(altSet);
    tables.addElement(classicSet);
    tables.addElement(largeSet);

    // Because all four sets are scanned, emoticonChars covers characters from every table, so for
    // a given set some candidate positions find no match and fall through to plain copying.
    for (int j = 0; j < tables.size(); ++j) {
      Vector table = (Vector) tables.elementAt(j);
      for (int i = 0; i < table.size(); ++i) {
        TaggedValue emoticon = (TaggedValue) table.elementAt(i);
        // charAt(0) needs every emoticon text to be non-empty; indexOf keeps each character once,
        // so ':' is added only for the first entry that starts with it.
        if (emoticonChars.indexOf(emoticon.value.charAt(0)) == -1)
          emoticonChars += emoticon.value.charAt(0);
      }
    }
  }

  /**
   * Set 3 gives the classic table, 2 the alt table and 1 the large table; any other value,
   * including 0 and negatives, falls back to the default table.
   */
  private Vector getTable(byte set) {
    switch (set) {
      case 3:
        return classicSet;
      case 2:
        return altSet;
      case 1:
        return largeSet;
    }
    return defaultSet;
  }

  /**
   * Replaces all known emoticons in the text with inline icon markers.
   *
   * @param    text                the text to convert
   */
  public final String replaceEmoticons(String text, byte set) {
    // The extra 20 is only initial capacity, and each replacement writes four characters (a
    // backspace, 's', the code character, a backspace), so the buffer may still grow. A null text
    // throws NullPointerException here, and empty text returns an empty string.
    StringBuffer buffer = new StringBuffer(text.length() + 20);
    Vector emoticons = getTable(set);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Characters that start no emoticon in any table are copied straight through without
      // scanning the table.
      if (emoticonChars.indexOf(c) != -1) {
        int j = 0;
        // Entries are tried in table order and the first whose text appears at position i wins, so
        // an entry listed earlier takes priority over a later one that also matches.
        while (j < emoticons.size()) {
          TaggedValue emoticon = (TaggedValue) emoticons.elementAt(j);
          if (text.startsWith(emoticon.value, i)) {
            buffer.append("\bs");
            // The code travels as the character 32 + code: code 9 becomes ')' (41) and code 0 a
            // space; codes in these tables reach at most 19, giving '3' (51).
            buffer.append((char) (32 + emoticon.code));
            buffer.append("\b");
            // Skips the rest of the matched text, and the loop's own i++ steps past its last
            // character: for ":-)" at i = 5, i becomes 7 and the next character read is at 8.
            i += emoticon.value.length() - 1;
            break;
          }
          j++;
        }
        // j reaches the table size only when no entry matched, so the candidate character is kept
        // as plain text.
        if (j == emoticons.size())
          buffer.append(c);
      }
      else
        buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Returns the earliest entry in the chosen table whose code equals icon, or null if none has it;
   * for example code 1 in set 3 returns ":))", and code 19 in set 1 returns null.
   */
  public final TaggedValue findByCode(int icon, byte set) {
    Vector emoticons = getTable(set);
    for (int i = 0; i < emoticons.size(); ++i) {
      TaggedValue emoticon = (TaggedValue) emoticons.elementAt(i);
      if (emoticon.code == icon)
        return emoticon;
    }
    return null;
  }
}
