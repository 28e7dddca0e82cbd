/*
 * Plain mutable data holder with public fields and no behaviour.
 */
package unnamed;

public final class Item {
	public int count;
	public boolean enabled;
	public String name;
	public MediaItem payload;
	public String description;
	public String url;
}
