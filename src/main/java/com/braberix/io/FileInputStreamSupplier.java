package com.braberix.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the named file on each call; a missing file gives a FileNotFoundException.
 */
public class FileInputStreamSupplier implements InputStreamSupplier {

    private final String mFileSpec;

    public FileInputStreamSupplier(String fileSpec) {
        mFileSpec = fileSpec;
    }

    public InputStream getInput() throws IOException {
        return new FileInputStream(mFileSpec);
    }
}
