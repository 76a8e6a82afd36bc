package com.braberix.groovy;

import com.braberix.output.txt.TextTemplateParser.Token;
import com.braberix.output.txt.TextTemplateParser.TokenType;
import com.braberix.util.StringUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Turns parsed template tokens into Groovy script source. Text becomes write """...""" statements,
 * placeholders become write expressions, and script is copied as is. Begin and end script spans
 * become an opening and a closing brace.
 */
public class GroovyTemplateSnippetGenerator {

    private static final String BEG_OF_SCRIPT_BLOCK = "{";
    private static final String END_OF_SCRIPT_BLOCK = "}";
    private static final String WRITE_OUT = "write";
    /**
     * The leading ';' ends whatever statement came before. Example: text a"b becomes ;write
     * """a\"b""";
     */
    private static final String TEXT_OUTPUT_HEAD = ";" + WRITE_OUT + " \"\"\"";
    private static final String TEXT_OUTPUT_TAIL = "\"\"\";";

    private static String stripWhitespaces(String value) {
        return StringUtils.stripWhitespaces(value);
    }

    /**
     * Escapes backslash, double quote, CR and LF for use inside the generated literal. Example: a,
     * newline, b becomes a\nb. Null gives "". When nothing needs escaping, the same string is
     * returned.
     */
    private static String escapeTextValue(String str) {
        if (str == null) return "";
        final int strLen = str.length();
        if (strLen <= 0) {
            return str;
        }

        StringBuilder sb = null;
        for (int i=0; i<strLen; ++i) {
            char ch = str.charAt(i);

            int chNew = 0;
            switch (ch) {
                case '\\': {
                    // A backslash followed by a single quote is left as is, so \' stays one Groovy
                    // escape.
                    if (i+1<strLen) {
                        char chNext = str.charAt(i+1);
                        if (chNext != '\'') {
                            chNew = '\\';
                        }
                    } else {
                        chNew = '\\';
                    }
                    break;
                }
                case '"' : { chNew = '"'; break;}
                case '$' : { chNew = '$'; break;}
                case '\n': { chNew = 'n'; break;}
                case '\r': { chNew = 'r'; break;}
                default:   { chNew = 0; break;}
            }

            if (chNew > 0) {
                if (sb == null) {
                    // The builder is created only at the first escape, sized to 1.5 times the
                    // input, with the unchanged prefix copied in.
                    sb = new StringBuilder(strLen + strLen/2);
                    sb.append(str.substring(0, i));
                }
                sb.append('\\');
                sb.append((char) chNew);
            }
            else {
                if (sb != null) sb.append(ch);
            }
        }

        return sb != null ? sb.toString() : str;
    }

    /**
     * Returns the source length covered, including delimiters. Example: sub-tokens of lengths 5
     * and 3 with delimiters <% and %> give 5+2 + 3+2 = 12.
     */
    private int processScriptToken(Token scriptToken, StringBuilder sb) {
        TokenType scriptTokenType = scriptToken.getType();

        // not special script token like comments, etc.
        if (!TokenType.BEGIN_SCRIPT_SPAN.equals(scriptTokenType)
                && !TokenType.SCRIPT.equals(scriptTokenType)) {
            String errMsg = "the token type must be one of " +
                    TokenType.BEGIN_SCRIPT_SPAN + " or " + TokenType.SCRIPT;
            throw new IllegalArgumentException(errMsg);
        }

        // NOTE: the "begin script" and "end script" are blending in "script" tokens:
        // begin script: text output, then expanded to "script open curly brace"
        // end script: append "script close curly brace"
        sb.append(';'); // in case weren't output already

        int subTokenTotalLen = 0;
        int subTokenCnt = 0;

        Iterator<Token> it = scriptToken.getSubTokens().iterator();
        while (it.hasNext()) {

            Token subToken = it.next();
            subTokenCnt++;
            TokenType subTokenType = subToken.getType();

            String scriptText = subToken.getValue();
            int subTokenLen = subToken.getLength();

            // the actual offset starts at the left delimiter of the script token
            if (subTokenCnt == 1) {
                subTokenLen += scriptToken.getLeftDelimiter().length();
            }

            // the actual length also includes the right delimiter
            if (!it.hasNext()) {
                subTokenLen += scriptToken.getRightDelimiter().length();
                if (TokenType.BEGIN_SCRIPT_SPAN.equals(scriptTokenType)) {
                    // adding the "open script block" curly brace "{"
                    scriptText += BEG_OF_SCRIPT_BLOCK;
                }
            }

            switch (subTokenType) {
                default:            // the script text is sent as-is
                    subTokenTotalLen += subTokenLen;
                    sb.append(scriptText);
                    break;
            }
        }

        return subTokenTotalLen;
    }

    public TemplateSnippet tokensToTemplateSnippet(List<Token> tokens) {

        StringBuilder sb = new StringBuilder();
        int startOffset = 0;
        int totalLength = 0;

        // used to balance "begin script block" / "end script block"
        int scriptBlockStartEndBalance = 0;
        int tokenCnt = 0;

        for (Token token : tokens) {
            tokenCnt++;
            TokenType type = token.getType();
            String value = token.getValue();
            // Length is taken from the original text, not the value, so delimiters count toward
            // the span.
            int length = token.getOriginalText().length();
            int position = token.getPosition();

            // The snippet starts at the first token's position; an empty list leaves 0.
            if (tokenCnt == 1) startOffset = position;

            switch (type) {

                case PLACEHOLDER: {

                    // if after strimming blanks, the text payload is empty, the token is ignored
                    value = stripWhitespaces(value);
                    if (value != null && value.length() > 0) {
                        // The value is written as a bare Groovy expression, not inside quotes.
                        sb.append(";" + WRITE_OUT + "("+ value + ");");
                        totalLength += length;
                    }
                    else {
                        // ignored, but length is still total legth
                        totalLength += length;
                    }
                    break;
                }

                case SCRIPT: {
                    // if after strimming blanks, the text payload is empty, the token is ignored
                    value = stripWhitespaces(value);
                    if (value != null  && value.length() > 0) {
                        // Here the length comes from the sub-tokens and delimiters, not from the
                        // original text.
                        totalLength += processScriptToken(token, sb);
                    }
                    else {
                        // ignored, but length is still total legth
                        totalLength += length;
                    }
                    break;
                }

                case BEGIN_SCRIPT_SPAN: {
                    scriptBlockStartEndBalance++;
                    totalLength += processScriptToken(token, sb);
                    break;
                }

                case END_SCRIPT_SPAN:   {
                    scriptBlockStartEndBalance--;
                    // adding the "close script block" curly brace "}" (opened in script token)
                    sb.append(END_OF_SCRIPT_BLOCK);
                    totalLength += length;
                    break;
                }

                default:                {   // anything else is treated a static text

                    value = escapeTextValue(value);
                    sb.append(TEXT_OUTPUT_HEAD + value + TEXT_OUTPUT_TAIL);
                    totalLength += length;
                    break;
                }

            }
        }

        // sanity
        if (scriptBlockStartEndBalance > 0) {
            String errMsg = "more script block starts than ends";
            throw new IllegalStateException(errMsg);
        }
        if (scriptBlockStartEndBalance < 0) {
            String errMsg = "more script block ends than starts";
            throw new IllegalStateException(errMsg);
        }

        TemplateSnippet result = new TemplateSnippet();
        result.setText(sb.toString());
        result.setStartOffset(startOffset);
        result.setTotalLength(totalLength);

        return result;
    }

}
