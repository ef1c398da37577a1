package ru.caldebex.launcher;

/**
 * A mutable int that a callback can change.
 */
public final class Counter {
    /**
     * Public and mutable because a lambda cannot assign a captured local.
     */
    public int value;
}
