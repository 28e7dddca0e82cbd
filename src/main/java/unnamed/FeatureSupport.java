/*
 * Decides which optional features and firmware actions are on. A Feature constant counts as
 * enabled if it was built with the three-argument constructor or if it is in the static
 * enabledFeatures set, and isEnabled checks both. isUpgradeEnabled and isCheckEnabled follow one
 * pattern. Each first applies an SDK gate chosen by whether the platform is above API 18. It then
 * applies a per-product gate, in which the fixed product list passes outright and three other
 * product types each need their own feature.
 */
package unnamed;

import android.os.Build;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

// ================================================================================
/**
 * Provides access to optional features.
 */
// ================================================================================
public final class FeatureSupport
{
	private static final Logger logger = new Logger("Features");

	/**
	 * Products in this list pass the per-product step of both firmware methods without needing any
	 * further feature.
	 */
	private static final List<ProductType> PRODUCTS_WITH_FIRMWARE =
		Arrays.asList(ProductType.WAHOO_BLUEHR,
					  ProductType.WAHOO_BLUESC,
					  ProductType.WAHOO_KICKR,
					  ProductType.WAHOO_KICKR_SNAP,
					  ProductType.WAHOO_RFLKT,
					  ProductType.WAHOO_RFLKT_PLUS,
					  ProductType.WAHOO_RPM,
					  ProductType.WAHOO_TICKR,
					  ProductType.WAHOO_TICKR_RUN,
					  ProductType.WAHOO_RPM_SPEED,
					  ProductType.WAHOO_TICKR_X,
					  ProductType.GENERIC_FITNESS_EQUIPMENT,
					  ProductType.WAHOO_BOLT_MINI);

	public enum Feature
	{
		/**
		 * Each constant carries a pair of long values, kept in keyHigh and keyLow.
		 */
		ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),
		CAPABILITY_ACTIVITY_CONTROL(3761145933074091707L, -8189751482489104807L),
		CAPABILITY_ACTIVITY_DOWNLOAD(-7305784984221300057L, -6277331563546454725L),
		CAPABILITY_RUN_CALIBRATION(-7255573812032485650L, -4825717056596255343L),
		FIRMWARE_CHECK_BOISE(-5200240040847194946L, -7589426694826824729L, (byte) 0),
		FIRMWARE_CHECK_ECHO(-8700678627895980936L, -8298329280379210159L, (byte) 0),
		FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, (byte) 0),
		FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),
		FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),
		FIRMWARE_UPGRADE_BOISE(-4973781321757408785L, -5824280677894357784L),
		FIRMWARE_UPGRADE_ECHO(1515615806847141765L, -5075856844903900190L),
		FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),
		FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),
		FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L),
		ENABLE_SIM_STACK(-3094825951671466142L, -4847762715712822423L),
		BTLE_SINGLE_SCAN(-3771155207610676178L, -6664353600777604708L),
		DEVICE_BOLT(-7474668565058010365L, -5926788005308557597L),
		DISABLE_ANT_STACK(1053306212572349368L, -8975285064585178214L),
		DISABLE_BTLE_STACK(8472666754823963687L, -5669685284814480703L),
		ENABLE_SHIMANO(1962994090029305295L, -5372170718078680724L);

		/**
		 * Cached once, so callers can iterate without values() building a new array on each call.
		 */
		public static final Feature[] ALL_VALUES = values();

		private final boolean enabledByDefault;
		private final long keyHigh;
		private final long keyLow;

		private Feature(long keyHigh, long keyLow)
		{
			this.keyHigh = keyHigh;
			this.keyLow = keyLow;
			this.enabledByDefault = false;
		}

		// Features created with this constructor are enabled by default.
		private Feature(long keyHigh, long keyLow, byte enabled)
		{
			this.keyHigh = keyHigh;
			this.keyLow = keyLow;
			// Only the argument count matters here: the byte value is never read, so any value
			// passed makes the feature enabled by default.
			this.enabledByDefault = true;
		}
	}

	/**
	 * Starts empty; a feature absent from this set is still reported as enabled when its
	 * enabledByDefault is set.
	 */
	private static final EnumSet<Feature> enabledFeatures = EnumSet.noneOf(Feature.class);

	// ============================================================================
	/**
	 * Checks if the specified feature is enabled.
	 * 
	 * @param feature
	 * @return
	 */
	// ============================================================================
	public static boolean isEnabled(Feature feature)
	{
		// The set can only add features; it cannot turn off a feature that is enabled by default.
		return (feature.enabledByDefault || enabledFeatures.contains(feature));
	}

	// ============================================================================
	/**
	 * Determines if firmware upgrade is enabled for the specified product type.
	 * 
	 * @param productType
	 * @return
	 */
	// ============================================================================
	public static boolean isUpgradeEnabled(ProductType productType)
	{
		// API 19 and above use the POST_SDK18 flag; API 18 and below use the PRE_SDK18 flag.
		final boolean postSdk18 = Build.VERSION.SDK_INT > 18;
		// Neither upgrade flag is enabled by default, so this method returns false until the
		// matching flag is in enabledFeatures.
		boolean isEnabled = (postSdk18) ? isEnabled(Feature.FIRMWARE_UPGRADE_POST_SDK18) : isEnabled(Feature.FIRMWARE_UPGRADE_PRE_SDK18);

		if (!isEnabled)
		{
			logger.debug("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
		}
		else
		{
			// Past the SDK gate, listed products pass outright, three other product types depend
			// on their own feature, and every other type is refused.
			if (PRODUCTS_WITH_FIRMWARE.contains(productType))
			{
				isEnabled = true;
				logger.debug("isUpgradeEnabled upgrade enabled for productType", productType);
			}
			else if ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(Feature.FIRMWARE_UPGRADE_ECHO))
			{
				isEnabled = true;
				logger.debug("isUpgradeEnabled upgrade enabled for productType", productType);
			}
			else if ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(Feature.FIRMWARE_UPGRADE_BOISE))
			{
				isEnabled = true;
				logger.debug("isUpgradeEnabled upgrade enabled for productType", productType);
			}
			else if ((productType == ProductType.STAGES_POWER) && isEnabled(Feature.FIRMWARE_UPGRADE_STAGES))
			{
				isEnabled = true;
				logger.debug("isUpgradeEnabled upgrade enabled for productType", productType);
			}
			else
			{
				isEnabled = false;
				logger.debug("isUpgradeEnabled upgrade not enabled for productType", productType);
			}
		}

		return isEnabled;
	}

	// ============================================================================
	/**
	 * Determines if firmware check is enabled for the specified product type.
	 * 
	 * @param productType
	 * @return true if enabled
	 */
	// ============================================================================
	public static boolean isCheckEnabled(ProductType productType)
	{
		final boolean postSdk18 = Build.VERSION.SDK_INT > 18;
		// For example, on API 21 the POST_SDK18 check flag is on by default. A product gated by
		// FIRMWARE_CHECK_ECHO then passes, because that feature is also on by default. A product
		// gated by FIRMWARE_CHECK_STAGES fails unless that feature is in enabledFeatures.
		boolean isEnabled = (postSdk18) ? isEnabled(Feature.FIRMWARE_CHECK_POST_SDK18) : isEnabled(Feature.FIRMWARE_CHECK_PRE_SDK18);

		if (!isEnabled)
		{
			logger.debug("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
		}
		else
		{
			if (PRODUCTS_WITH_FIRMWARE.contains(productType))
			{
				isEnabled = true;
				logger.debug("isCheckEnabled check enabled for productType", productType);
			}
			else if ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(Feature.FIRMWARE_CHECK_ECHO))
			{
				isEnabled = true;
				logger.debug("isCheckEnabled check enabled for productType", productType);
			}
			else if ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(Feature.FIRMWARE_CHECK_BOISE))
			{
				isEnabled = true;
				logger.debug("isCheckEnabled check enabled for productType", productType);
			}
			else if ((productType == ProductType.STAGES_POWER) && isEnabled(Feature.FIRMWARE_CHECK_STAGES))
			{
				isEnabled = true;
				logger.debug("isCheckEnabled check enabled for productType", productType);
			}
			else
			{
				// Any product type not matched above, including null, is refused.
				isEnabled = false;
				logger.debug("isCheckEnabled check not enabled for productType", productType);
			}
		}

		return isEnabled;
	}
}
