/*
 * Receives the map type value chosen in TrainerTypeDialog.
 */
package unnamed;

public interface TypeSelectionListener {
    void onTypeSelected(int type);
}
