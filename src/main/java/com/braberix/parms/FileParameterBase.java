/*
 * Reads the whole file named by a subclass into a UTF-8 string on each getValue call, unless
 * snapshot mode already holds a value. The file is opened through FileInputStreamSupplier, loaded
 * with IOUtils and closed in all cases.
 */
package com.braberix.parms;

import com.braberix.context.Context;
import com.braberix.io.FileInputStreamSupplier;
import com.braberix.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Parameter whose value is the text (UTF-8) of the file that getFileSpec names. A snapshot keeps
 * the first value read and returns it from then on.
 */
public abstract class FileParameterBase implements Parameter {
    private static final String CLASS_NAME = FileParameterBase.class.getName();

    private boolean mIsSnapshot = false;
    private String mSnapshotValue = null;

    protected abstract String getFileSpec(Context context);

    public boolean getIsSnapshot() { return mIsSnapshot; }
    public void setIsSnapshot(boolean snapshot) { mIsSnapshot = snapshot; }

    public Object getValue(Context context) {
        String method = CLASS_NAME + ".getValue(Context)";
        // Turning snapshot off makes reads go to the file again, but the stored value is kept and
        // is returned once snapshot is turned back on.
        if (getIsSnapshot() && mSnapshotValue != null) {
            return mSnapshotValue;
        }

        // getFileSpec is called only when the file is read, so a snapshot hit never asks the
        // subclass.
        String fileSpec = getFileSpec(context);
        // Declared outside the try so the finally can close it; it stays null when opening fails,
        // which closeSafely ignores.
        InputStream in = null;
        try {
            in = new FileInputStreamSupplier(fileSpec).getInput();
            String value = new String(IOUtils.loadInMemory(in), StandardCharsets.UTF_8);
            if (getIsSnapshot()) {
                // Only a successful read is stored, so after a failure the next call tries the
                // file again.
                mSnapshotValue = value;
            }
            return value;
        } catch (IOException e) {
            // A missing file arrives here as a FileNotFoundException from the supplier, and the
            // message names the file.
            throw new UncheckedIOException(method + ": cannot read file '" + fileSpec + "': " + e, e);
        } finally {
            IOUtils.closeSafely(in);
        }
    }
}
