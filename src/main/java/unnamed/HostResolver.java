package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class for robust DNS resolution.
 */
public final class HostResolver {

    private static final Logger LOG = new Logger("HostResolver");

    /**
     * Blocks until the given DNS name resolves, or the maximum number of retries is reached.
     *
     * @param hostName the host string, can be an IPv4, IPv6, or a DNS name
     */
    public static void resolve(String hostName) {
        // Makes up to 5 lookups, sleeping one second after each failure. The method returns
        // normally whether or not resolution succeeded.
        final int retryCount = 5;
        int tries = 0;
        while (tries++ < retryCount) {
            try {
                InetAddress address = InetAddress.getByName(hostName);
                // tries has already been incremented, so 1 means the first attempt.
                if (tries == 1) {
                    LOG.verbose("create", hostName, "resolved to", address, "on first attempt");
                } else {
                    LOG.warn("create", hostName, "resolved to", address, "on attempt", tries);
                }
                break;
            } catch (UnknownHostException e) {
                LOG.warn("create UnknownHostException", hostName, "resolution failed on attempt", tries);
		        try {
			        Thread.sleep(1000);
		        } catch (InterruptedException e1) {
			        e1.printStackTrace();
		        }
	        }
        }
    }
}
