package ru.caldebex.launcher.status;

/**
 * Update check results: unknown, missing, update required or current.
 */
public enum UpdateStatus {
    Unknown,
    NotExist,
    UpdateRequired,
    Updated
}
