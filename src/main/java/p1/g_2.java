package p1;

public enum g_2 {
    INVARIANT,
    IN,
    OUT;

    /**
     * Built from values(), which follow declaration order: INVARIANT, IN, OUT.
     */
    private static final f1.a_2 p = f1.b_2.a(values());
}
