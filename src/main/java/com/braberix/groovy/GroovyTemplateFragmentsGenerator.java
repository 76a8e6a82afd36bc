/*
 * Compiles an entire token list into one Groovy script and wraps it in a single
 * GroovyTemplatePlaceholder. The fragment records where the tokens start in the source and how
 * much source text they cover, and it carries the named placeholders that the script may
 * reference.
 */
package com.braberix.groovy;

import com.braberix.output.Fragment;
import com.braberix.output.Placeholder;
import com.braberix.output.txt.TextTemplateFragmentsGenerator;
import com.braberix.output.txt.TextTemplateParser;

import java.util.ArrayList;
import java.util.List;

public class GroovyTemplateFragmentsGenerator extends TextTemplateFragmentsGenerator {

    private List<Placeholder> mPlaceholders = null;

    public List<Placeholder> getPlaceholders() {
        return mPlaceholders;
    }

    public void setPlaceholders(List<Placeholder> placeholders) {
        mPlaceholders = placeholders;
    }

    public List<Fragment> process(List<TextTemplateParser.Token> tokens) {
        GroovyTemplateSnippetGenerator gen = new GroovyTemplateSnippetGenerator();
        TemplateSnippet snippet = gen.tokensToTemplateSnippet(tokens);

        GroovyTemplatePlaceholder ph = new GroovyTemplatePlaceholder(snippet.getText());
        ph.setOffset(snippet.getStartOffset());
        ph.setLength(snippet.getTotalLength());
        // A null list becomes an empty map in the placeholder, but a blank name or a duplicate
        // name throws IllegalArgumentException here.
        ph.setPlaceholders(getPlaceholders());
        List<Fragment> fragments = new ArrayList<Fragment>(1);
        fragments.add(ph);

        return fragments;
    }
}
