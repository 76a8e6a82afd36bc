package com.braberix.output.txt;

import com.braberix.io.txt.MultiMarkCharReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a template into tokens: ${expr} is a PLACEHOLDER, <%{ code %> a BEGIN_SCRIPT_SPAN,
 * <%}%> an END_SCRIPT_SPAN, <% code %> a SCRIPT, and everything else TEXT.
 */
public class TextTemplateParser {
    private static final String CLASS_NAME = TextTemplateParser.class.getName();

    public enum TokenType { TEXT, PLACEHOLDER, SCRIPT, BEGIN_SCRIPT_SPAN, END_SCRIPT_SPAN }

    public static class Token {
        private final TokenType mType;
        private final String mValue;
        private final int mPosition;
        private final String mLeftDelimiter;
        private final String mRightDelimiter;
        private List<Token> mSubTokens = Collections.emptyList();

        Token(TokenType type, String value, int position, String leftDelimiter, String rightDelimiter) {
            mType = type;
            mValue = value;
            mPosition = position;
            mLeftDelimiter = leftDelimiter;
            mRightDelimiter = rightDelimiter;
        }

        public TokenType getType() { return mType; }
        /** The value without delimiters. */
        public String getValue() { return mValue; }
        public String getOriginalText() { return mLeftDelimiter + mValue + mRightDelimiter; }
        /** Offset of the token in the source. */
        public int getPosition() { return mPosition; }
        /** Length of the value. */
        public int getLength() { return mValue.length(); }
        public String getLeftDelimiter() { return mLeftDelimiter; }
        public String getRightDelimiter() { return mRightDelimiter; }
        /** SCRIPT and BEGIN_SCRIPT_SPAN tokens hold one SCRIPT sub-token with the code. */
        public List<Token> getSubTokens() { return mSubTokens; }
    }

    /**
     * A ${ or <% without its end throws IllegalArgumentException naming its position.
     */
    public List<Token> parse(MultiMarkCharReader in) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int textStart = 0;
        int ch;
        while ((ch = in.read()) >= 0) {
            int start = in.getPosition() - 1;
            if (ch == '$' && lookAhead(in, '{')) {
                addText(tokens, text, textStart);
                tokens.add(parsePlaceholder(in, start));
            } else if (ch == '<' && lookAhead(in, '%')) {
                addText(tokens, text, textStart);
                tokens.add(parseScript(in, start));
            } else {
                if (text.length() == 0) textStart = start;
                text.append((char) ch);
            }
        }
        addText(tokens, text, textStart);
        return tokens;
    }

    /**
     * Reads the next character when it is the expected one, else leaves the reader where it was.
     */
    private static boolean lookAhead(MultiMarkCharReader in, char expected) {
        in.mark();
        if (in.read() == expected) {
            in.unmark();
            return true;
        }
        in.reset();
        return false;
    }

    private static void addText(List<Token> tokens, StringBuilder text, int textStart) {
        if (text.length() > 0) {
            tokens.add(new Token(TokenType.TEXT, text.toString(), textStart, "", ""));
            text.setLength(0);
        }
    }

    private static IllegalArgumentException notClosed(String delimiter, int start) {
        return new IllegalArgumentException(CLASS_NAME + ".parse(MultiMarkCharReader): '" +
                delimiter + "' at position " + start + " is not closed");
    }

    // The closing '}' is the one that balances the opening '{'.
    private static Token parsePlaceholder(MultiMarkCharReader in, int start) {
        StringBuilder value = new StringBuilder();
        int depth = 1;
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '{') depth++;
            if (ch == '}' && --depth == 0) {
                return new Token(TokenType.PLACEHOLDER, value.toString(), start, "${", "}");
            }
            value.append((char) ch);
        }
        throw notClosed("${", start);
    }

    // <%{ code %> opens a span and <%}%> closes it (blanks allowed after the '}'); any other
    // <% code %> is a SCRIPT.
    private static Token parseScript(MultiMarkCharReader in, int start) {
        StringBuilder code = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0 && !(ch == '%' && lookAhead(in, '>'))) {
            code.append((char) ch);
        }
        if (ch < 0) {
            throw notClosed("<%", start);
        }

        String value = code.toString();
        if (value.startsWith("}") && value.substring(1).isBlank()) {
            return new Token(TokenType.END_SCRIPT_SPAN, value.substring(1), start, "<%}", "%>");
        }
        Token token = value.startsWith("{")
                ? new Token(TokenType.BEGIN_SCRIPT_SPAN, value.substring(1), start, "<%{", "%>")
                : new Token(TokenType.SCRIPT, value, start, "<%", "%>");
        token.mSubTokens = List.of(new Token(TokenType.SCRIPT, token.getValue(),
                start + token.getLeftDelimiter().length(), "", ""));
        return token;
    }
}
