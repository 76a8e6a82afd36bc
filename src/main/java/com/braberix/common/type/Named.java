/*
 * Anything that has a name; for a Placeholder the name stays null until set.
 */
package com.braberix.common.type;

public interface Named {
    String getName();
}
