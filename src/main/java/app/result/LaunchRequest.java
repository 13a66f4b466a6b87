package app.result;

import options.ActionOptions;

/**
 * Pairs a launcher handle with its options. Both fields are fixed at construction.
 */
public final class LaunchRequest {
    public final LauncherHandle launchHandler;
    public final ActionOptions options;

    public LaunchRequest(LauncherHandle launchHandler, ActionOptions options) {
        this.launchHandler = launchHandler;
        this.options = options;
    }
}
