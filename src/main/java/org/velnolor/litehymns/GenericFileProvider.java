package org.velnolor.litehymns;

import b.h.c.b_2;

/**
 * Adds nothing to its superclass; it declares only a no-argument constructor.
 */
public class GenericFileProvider extends b_2 {

    public GenericFileProvider() {
        super();
    }
}
