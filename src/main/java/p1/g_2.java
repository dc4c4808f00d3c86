package p1;

public enum g_2 {
    INVARIANT,
    IN,
    OUT;

    /**
     * Built from values(), which follow declaration order: INVARIANT, IN, OUT.
     */
    private static final kotlin.enums.EnumEntries p = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
