package org.velnolor.litehymns;

import c.b.a.q.a_2;

/**
 * Declares no members; all behaviour comes from its superclass.
 */
public final class MyAppGlideModule extends a_2 {
}
