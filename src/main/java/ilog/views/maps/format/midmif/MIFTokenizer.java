/*
 * Breaks MIF text into a stream of tokens for the MIF header and data parsers. getNextToken skips
 * whitespace and returns the shared token object for the id of one punctuation mark, one quoted
 * string or one word. It keeps the token text in current for the currentText, currentIntValue and
 * currentDoubleValue calls that follow. The match methods read a token and put it back when it is
 * not the expected one, which lets parsers try alternatives. Since there is a single pushback
 * slot, only one token may be put back before the next read. Lines are counted for use in
 * messages.
 */
package ilog.views.maps.format.midmif;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Splits MIF text into tokens. Keywords are recognized ignoring case and get the id of their
 * position in {@link #KEYWORDS}; other tokens are a string (9, quoted text keeps its quotes,
 * or any other word), an integer (10), a float (11), '(' (30), ')' (31) and ',' (32).
 * A token can be put back once, to be returned again by the next {@link #getNextToken}.
 */
class MIFTokenizer {
    /**
     * The keywords, indexed by token id; null entries are ids that are not keywords.
     */
    static final String[] KEYWORDS = {
        "VERSION", "CHARSET", "DELIMITER", "UNIQUE", "INDEX", "COORDSYS", "TRANSFORM",
        "COLUMNS", "DATA", null, null, null, "EARTH", "PROJECTION", "NONEARTH", "AFFINE",
        "UNITS", "BOUNDS", "LAYOUT", "TABLE", "WINDOW", "CHAR", "INTEGER", "SMALLINT",
        "DECIMAL", "FLOAT", "DATE", "LOGICAL", "POINT", "SYMBOL", null, null, null, "PEN",
        "PLINE", "MULTIPLE", "SMOOTH", "REGION", "BRUSH", "CENTER", "ARC", "TEXT", "SPACING",
        "JUSTIFY", "LEFT", "RIGHT", "ANGLE", "LABEL", "LINE", "SIMPLE", "ARROW", "RECT",
        "ROUNDRECT", "ELLIPSE", "FONT", "NONE"
    };

    /**
     * This keyword lookup table is built once from KEYWORDS and shared by all tokenizers.
     */
    private static final HashMap<String, Integer> KEYWORD_IDS = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < KEYWORDS.length; i++) {
            // Null slots are skipped, so ids 9 to 11 and 30 to 32 can never come from a keyword.
            if (KEYWORDS[i] != null) {
                KEYWORD_IDS.put(KEYWORDS[i], i);
            }
        }
    }

    /**
     * One token object per id, owned by this tokenizer.
     */
    private final MIFToken[] tokens = new MIFToken[KEYWORDS.length];
    private final Reader reader;
    private final StringBuilder text = new StringBuilder();
    private String current;
    private MIFToken pushedBack;
    /**
     * -2 means no character is held back; -1 cannot serve here because it marks the end of input.
     */
    private int nextChar = -2;
    private int line = 1;

    /**
     * Creates a tokenizer reading the given characters.
     */
    MIFTokenizer(Reader reader) {
        this.reader = reader;
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = new MIFToken(i);
        }
    }

    private int read() throws IOException {
        // A character held back by the previous word is returned before any new read.
        int c = nextChar != -2 ? nextChar : reader.read();
        nextChar = -2;
        if (c == '\n') {
            // Newlines are counted as they are consumed, including those skipped as whitespace.
            line++;
        }
        return c;
    }

    /**
     * Returns the next token, or null at the end of the input.
     */
    MIFToken getNextToken() throws IOException {
        if (pushedBack != null) {
            // A pushed-back token is returned without touching current, which still holds its text
            // because it was the last token read.
            MIFToken t = pushedBack;
            pushedBack = null;
            return t;
        }
        int c = read();
        while (c != -1 && Character.isWhitespace(c)) {
            c = read();
        }
        if (c == -1) {
            current = null;
            return null;
        }
        text.setLength(0);
        text.append((char)c);
        if (c == '(' || c == ')' || c == ',') {
            current = text.toString();
            return tokens[c == '(' ? 30 : c == ')' ? 31 : 32];
        }
        // The opening quote is kept in the text, and so is the closing one when present. An
        // unclosed string runs to the end of input.
        if (c == '"') {
            // up to the closing quote; a backslash keeps the next character in the string
            while ((c = read()) != -1) {
                text.append((char)c);
                if (c == '\\') {
                    if ((c = read()) == -1) {
                        break;
                    }
                    text.append((char)c);
                } else if (c == '"') {
                    break;
                }
            }
            current = text.toString();
            return tokens[9];
        }
        // A word stops at whitespace or at a character that starts another token, and that
        // character is held back for the next call.
        while ((c = read()) != -1 && !Character.isWhitespace(c)
               && c != '(' && c != ')' && c != ',' && c != '"') {
            text.append((char)c);
        }
        // The newline that ended the word was already counted by read and will be counted again
        // when the held-back character is returned, so one count is taken off here.
        if (c == '\n') {
            line--;
        }
        nextChar = c;
        current = text.toString();
        return tokens[wordId(current)];
    }

    private static int wordId(String word) {
        char c = word.charAt(0);
        // A word that starts like a number is an integer if it parses as one, else a float, else a
        // plain string. So "12" gives 10, "1.5e3" or a value too large for an int gives 11, and
        // "-" alone gives 9.
        if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
            try {
                Integer.parseInt(word);
                return 10;
            } catch (NumberFormatException e) {
                try {
                    Double.parseDouble(word);
                    return 11;
                } catch (NumberFormatException e2) {
                    return 9;
                }
            }
        }
        // Keywords are matched in upper case with the root locale, so "pline" gives the id of
        // PLINE whatever the default locale is.
        Integer id = KEYWORD_IDS.get(word.toUpperCase(Locale.ROOT));
        return id != null ? id.intValue() : 9;
    }

    /**
     * Puts a token back, so that the next {@link #getNextToken} returns it again. A null token
     * (the end of the input) is not stored.
     */
    void putBack(MIFToken token) {
        // A second call before the next read replaces the first token.
        pushedBack = token;
    }

    /**
     * Reads the next token; returns true if it has the given id, otherwise puts it back.
     */
    boolean matchToken(int id) throws IOException {
        MIFToken t = getNextToken();
        if (t != null && t.token == id) {
            return true;
        }
        putBack(t);
        return false;
    }

    /**
     * Reads the next token; returns its text if it has the given id, otherwise puts it back and
     * returns null.
     */
    String matchStringToken(int id) throws IOException {
        return matchStringToken(id, id);
    }

    /**
     * Reads the next token; returns its text if it has one of the given ids, otherwise puts it
     * back and returns null.
     */
    String matchStringToken(int id1, int id2) throws IOException {
        MIFToken t = getNextToken();
        if (t != null && (t.token == id1 || t.token == id2)) {
            return current;
        }
        putBack(t);
        return null;
    }

    /**
     * Returns the text of the last token read; a quoted string keeps its quotes.
     */
    String currentText() {
        return current;
    }

    /**
     * Returns the last token read as an integer.
     */
    int currentIntValue() {
        // Throws NumberFormatException if the last token is not an integer.
        return Integer.parseInt(current);
    }

    /**
     * Returns the last token read as a double.
     */
    double currentDoubleValue() {
        return Double.parseDouble(current);
    }

    /**
     * Returns the number of the line being read, starting at 1.
     */
    int getCurrentLine() {
        return line;
    }
}
