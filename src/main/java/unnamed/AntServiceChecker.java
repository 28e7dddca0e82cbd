/*
 * Reports which ANT-related Android packages the app relies on and whether the local device can
 * use ANT. getServices and getUsbServices each build a new set of InstalledPackage entries, and
 * the USB set gets its entry only when the platform declares USB host support. checkStatus first
 * asks AntSupportChecker whether ANT radio hardware is present, either built in or as an add-on.
 * Only when it is does checkStatus query PackageManager, through getPackageInfo and
 * isPackageEnabled, for the two service packages.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dsi.ant.AntSupportChecker;

import java.util.HashSet;
import java.util.Set;

// ================================================================================
public final class AntServiceChecker
{
	private static final Logger logger = new Logger("ANTChecker");

	public static Set<InstalledPackage> getServices()
	{
		// A new set is built on each call, so a caller may modify the result without affecting
		// later calls.
		final Set<InstalledPackage> services = new HashSet<InstalledPackage>();
		services.add(new InstalledPackage("ANT Service", "com.dsi.ant.service.socket"));
		services.add(new InstalledPackage("ANT+ Service", "com.dsi.ant.plugins.antplus"));

		return services;
	}

	public static Set<InstalledPackage> getUsbServices(final Context context)
	{
		final Set<InstalledPackage> services = new HashSet<InstalledPackage>();

		final PackageManager packageManager = context.getPackageManager();

		// On devices without USB host support the returned set is empty.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
		{
			services.add(new InstalledPackage("ANT USB Service", "com.dsi.ant.usbservice"));
		}

		return services;
	}

	public enum AntSupportStatus
	{
		/**
		 * Local device supports ANT.
		 */
		SUPPORTED,

		/**
		 * Local device has the ANT hardware but is missing a needed ANT service.
		 */
		MISSING_SERVICES,

		/**
		 * Local device does not support ANT.
		 */
		NOT_SUPPORTED
	}

	// ============================================================================
	/**
	 * Checks if the local device supports ANT and has the needed ANT services enabled.
	 * 
	 * @param context
	 * @return
	 */
	// ============================================================================
	public static AntSupportStatus checkStatus(final Context context)
	{
		AntSupportStatus status;
		final long startTime = Duration.monotonicMillis();
		
		try
		{
			// Check for ANT hardware support.
			final boolean hasHostAdapter;
			{
				final boolean hasAntFeature = AntSupportChecker.hasAntFeature(context);
				final boolean hasAntAddOn = AntSupportChecker.hasAntAddOn(context);
				// Either source of ANT hardware is enough; the service packages are checked only
				// when one of them is present.
				hasHostAdapter = hasAntFeature || hasAntAddOn;
			}

			// Check for the ANT services.
			if (!hasHostAdapter)
			{
				status = AntSupportStatus.NOT_SUPPORTED;
			}
			else
			{
				final boolean hasAntServices;
				{
					// The ANT Radio Service.
					final boolean hasAnt = AntServiceChecker.isPackageEnabled(context, "com.dsi.ant.service.socket");

					// The ANT+ Plug-ins Service.
					final boolean hasAntPlus = AntServiceChecker.isPackageEnabled(context, "com.dsi.ant.plugins.antplus");

					// Both packages must be installed and enabled; if either is missing or
					// disabled the result is MISSING_SERVICES rather than NOT_SUPPORTED.
					hasAntServices = hasAnt && hasAntPlus;
				}

				if (!hasAntServices)
				{
					status = AntSupportStatus.MISSING_SERVICES;
				}
				else
				{
					status = AntSupportStatus.SUPPORTED;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception from the hardware checks or the package queries is reported as
			// NOT_SUPPORTED, so this method does not throw Exception subclasses to its caller.
			status = AntSupportStatus.NOT_SUPPORTED;
		}
		
		// Elapsed time is logged on every path, including after an exception.
		logger.verbose("checkStatus took", (Duration.monotonicMillis() - startTime), "ms");
		return status;
	}

	private static PackageInfo getPackageInfo(final Context context, final String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();
		final PackageInfo packageInfo;

		try
		{
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// A package that is not installed yields null instead of propagating
			// NameNotFoundException.
			return null;
		}

		return packageInfo;
	}

	private static boolean isPackageEnabled(final Context context, final String packageName)
	{
		final PackageInfo packageInfo = getPackageInfo(context, packageName);
		// A missing package counts as not enabled; an installed one reports its ApplicationInfo
		// enabled flag, which is false when the app has been disabled.
		return (packageInfo != null) ? packageInfo.applicationInfo.enabled : false;

	}
}
