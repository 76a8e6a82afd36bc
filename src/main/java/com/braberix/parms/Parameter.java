/*
 * A value computed from a context each time it is read.
 */
package com.braberix.parms;

import com.braberix.context.Context;

public interface Parameter {
    Object getValue(Context context);
}
