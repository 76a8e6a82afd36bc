package com.braberix.output.txt;

import com.braberix.output.Fragment;

import java.util.List;

/**
 * Turns a parsed template's tokens into fragments.
 */
public abstract class TextTemplateFragmentsGenerator {
    public abstract List<Fragment> process(List<TextTemplateParser.Token> tokens);
}
