package org.velnolor.litehymns;

import androidx.core.content.FileProvider;

/**
 * The app's file provider, declared in the manifest, that shares its files with other apps.
 */
public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {
        super();
    }
}
