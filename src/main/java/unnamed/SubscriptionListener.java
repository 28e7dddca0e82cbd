/*
 * Callbacks reporting subscription check results and whether the list has items.
 */
package unnamed;

public interface SubscriptionListener {
    public void onSubscriptionChecked(boolean changed);
    public void onSubscriptionListChecked(boolean hasItems);
}
