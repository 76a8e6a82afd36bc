/*
 * A source that opens an input stream each time it is asked.
 */
package com.braberix.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSupplier {
    InputStream getInput() throws IOException;
}
