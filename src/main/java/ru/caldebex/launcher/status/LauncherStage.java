package ru.caldebex.launcher.status;

/**
 * Launcher stages in declared order, with Undefined before any.
 */
public enum LauncherStage {
    Undefined,
    CheckUpdate,
    CheckFiles,
    DownloadGame,
    DownloadGameData
}
