package unnamed;

/**
 * Deprecated base class extending {@link PollTimer}.
 */
@SuppressWarnings("InstanceMethodNamingConvention")
@Deprecated public abstract class LegacyBase extends PollTimer {

    /**
     * No setup of its own. All state comes from PollTimer's no-argument constructor.
     */
    @Deprecated public LegacyBase() {

    }

}
