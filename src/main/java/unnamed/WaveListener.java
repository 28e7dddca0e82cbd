/*
 * The three callbacks take no arguments, so a listener learns only which event happened and not
 * which session it concerns.
 */
package unnamed;

/**
 * Told by SessionManager how the sync went: an export failed, so the partner session should be
 * refreshed; an export went through, so the refresh attempts start over; every session save has
 * been answered, so the training log can reload.
 */
public interface WaveListener {
    void onRefreshRequested();

    void onRefreshCancelled();

    void onReloadRequested();
}
