package org.velnolor.litehymns;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Declares no members; all behaviour comes from its superclass.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
