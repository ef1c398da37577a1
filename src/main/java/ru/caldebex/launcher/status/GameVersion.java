package ru.caldebex.launcher.status;

/**
 * Three game variants, with None meaning no variant.
 */
public enum GameVersion {
    None,
    Full,
    Lite
}
