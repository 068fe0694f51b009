package org.velnolor.litehymns;

import androidx.core.content.FileProvider;

/**
 * Adds nothing to its superclass; it declares only a no-argument constructor.
 */
public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {
        super();
    }
}
