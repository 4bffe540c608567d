package app.remote;

/**
 * Common base of the SDK's request services (reporters and fetchers).
 */
public abstract class ReportBase {
}
