package p1;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

/**
 * Combines KProperty with Kotlin's Function0, so instances also expose invoke().
 */
public interface d_2 extends KProperty, Function0 {
    Object get();
}
