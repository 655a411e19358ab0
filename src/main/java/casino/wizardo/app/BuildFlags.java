package casino.wizardo.app;

/** Compile-time флаги логирования. */
public class BuildFlags {
    /**
     * A constant true keeps DEBUG_LOGS-guarded tracing in release builds too.
     */
    public static final boolean DEBUG_LOGS = true;
}
