/*
 * Makes a new FragmentOutput bound to the given output context on each call.
 */
package com.braberix.output;

public class DfltFragmentOutputFactory {

    public FragmentOutput getInstance(OutputContext oc) {
        return new FragmentOutput(oc);
    }
}
