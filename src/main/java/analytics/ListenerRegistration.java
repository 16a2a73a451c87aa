package analytics;

/** Handed back for a listener that was registered. */
public interface ListenerRegistration {
}
