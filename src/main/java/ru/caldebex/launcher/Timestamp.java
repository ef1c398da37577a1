package ru.caldebex.launcher;

/**
 * A mutable time in milliseconds that a callback can change.
 */
public final class Timestamp {
    /**
     * Public and mutable because a lambda cannot assign a captured local.
     */
    public long millis;
}
