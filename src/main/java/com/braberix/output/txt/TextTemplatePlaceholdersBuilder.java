package com.braberix.output.txt;

import com.braberix.common.type.BuilderException;
import com.braberix.io.txt.MultiMarkCharReader;
import com.braberix.output.Fragment;

import java.io.StringReader;
import java.util.List;

/**
 * Parses a text template and hands its tokens to a fragments generator.
 */
public class TextTemplatePlaceholdersBuilder {
    private static final String CLASS_NAME = TextTemplatePlaceholdersBuilder.class.getName();

    private String mTemplate = null;
    private TextTemplateFragmentsGenerator mGenerator = null;

    public void setTemplate(String template) {
        mTemplate = template;
    }

    public void setTemplateFragmentsGenerator(TextTemplateFragmentsGenerator generator) {
        mGenerator = generator;
    }

    /**
     * No template, no generator, or a template that fails to parse or compile gives a
     * BuilderException.
     */
    public List<Fragment> build() throws BuilderException {
        String method = CLASS_NAME + ".build()";
        if (mTemplate == null || mGenerator == null) {
            throw new BuilderException(method + ": the template and the fragments generator must be set");
        }
        try {
            List<TextTemplateParser.Token> tokens =
                    new TextTemplateParser().parse(new MultiMarkCharReader(new StringReader(mTemplate)));
            return mGenerator.process(tokens);
        } catch (RuntimeException e) {
            throw new BuilderException(method + ": " + e.getMessage(), e);
        }
    }
}
