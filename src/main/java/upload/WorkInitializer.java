package upload;

/**
 * Run once when a runtime is built, to schedule the work left from before.
 */
public interface WorkInitializer {
    void initialize();
}
