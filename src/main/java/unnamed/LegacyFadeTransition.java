/*
 * Either constructor only binds the delegate to the host, keeping the base delegate's behaviour.
 */
package unnamed;

/**
 * Fade below API 19: there is no platform fade to hand the work to.
 */
final class LegacyFadeTransition extends LegacyShim {

    LegacyFadeTransition(final TransitionHost host) {
        init(host, null);
    }

    LegacyFadeTransition(final TransitionHost host, final int fadeMode) {
        init(host, null);
    }
}
