/*
 * Builds template fragments with a GroovyTemplateFragmentsGenerator, so each template becomes one
 * Groovy placeholder fragment. Each call to build creates a new generator, gives it the current
 * placeholder list and installs it through the superclass setter before delegating. The public
 * setter always throws, so no other generator can be supplied.
 */
package com.braberix.groovy;

import com.braberix.common.type.BuilderException;
import com.braberix.output.Fragment;
import com.braberix.output.Placeholder;
import com.braberix.output.txt.TextTemplateFragmentsGenerator;
import com.braberix.output.txt.TextTemplatePlaceholdersBuilder;

import java.util.List;

// The fragments generator is always set by build(); setting it from outside isn't supported.
public class GroovyTemplatePlaceholdersBuilder extends TextTemplatePlaceholdersBuilder {

    private static final Class<?> CLASS = GroovyTemplatePlaceholdersBuilder.class;
    private static final String CLASS_NAME = CLASS.getName();

    public final void setTemplateFragmentsGenerator(TextTemplateFragmentsGenerator generator) {
        String method = CLASS_NAME + ".setTemplateFragmentsGenerator(TextTemplateFragmentsGenerator)";
        String errMsg = method + ": the class sets this properties";
        throw new UnsupportedOperationException(errMsg);
    }

    /**
     * Placeholder references in the Groovy template;
     */
    private List<Placeholder> mPlaceholders = null;

    public List<Placeholder> getPlaceholders() {
        return mPlaceholders;
    }

    public void setPlaceholders(List<Placeholder> placeholders) {
        mPlaceholders = placeholders;
    }

    public final List<Fragment> build() throws BuilderException {
        GroovyTemplateFragmentsGenerator gen = new GroovyTemplateFragmentsGenerator();
        // The list is read when build is called, so setPlaceholders must be called first to take
        // effect; a null list yields an empty placeholder map downstream.
        gen.setPlaceholders(this.getPlaceholders());
        // Calls the superclass setter directly, skipping this class's overriding setter, which
        // always throws.
        super.setTemplateFragmentsGenerator(gen);
        return super.build();
    }

}
