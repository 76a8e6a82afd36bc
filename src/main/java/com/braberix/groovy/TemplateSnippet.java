/*
 * Carries the result of snippet generation: the generated script text, the source position of the
 * first token, and the total source length the tokens span, including ignored tokens and
 * delimiters.
 */
package com.braberix.groovy;

public class TemplateSnippet {

    private String mText = null;
    private int mStartOffset = 0;
    private int mTotalLength = 0;

    public String getText() { return mText; }
    public void setText(String text) { mText = text; }

    public int getStartOffset() { return mStartOffset; }
    public void setStartOffset(int offset) { mStartOffset = offset; }

    public int getTotalLength() { return mTotalLength; }
    public void setTotalLength(int totalLength) { mTotalLength = totalLength; }

}
