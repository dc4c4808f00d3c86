package p1;

import kotlin.jvm.functions.Function0;

/**
 * Combines e_2 with Kotlin's Function0, so instances also expose invoke().
 */
public interface d_2 extends e_2, Function0 {
    Object get();
}
