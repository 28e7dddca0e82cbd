/*
 * Callbacks through which ProtocolSession reports connection, searching and saved-sample state to
 * its screen.
 */
package unnamed;

public interface SessionListener {

    void finishSession();

    void setSearching(boolean status);

    void setConnected(boolean status);

    void updateSample(long id, int number);

    void reset();
}
