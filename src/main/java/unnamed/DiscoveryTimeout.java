/*
 * Delayed task that ends the fragment's scan through finishScan when it runs.
 */
package unnamed;

final class DiscoveryTimeout implements Runnable
{

	final DiscoveryFragment fragment;

	DiscoveryTimeout( DiscoveryFragment parent )
	{
		super();
		this.fragment = parent;
	};	

	@Override
	public final void run()
	{
		fragment.finishScan();
	};
};
