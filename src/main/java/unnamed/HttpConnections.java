/*
 * Opens an HttpURLConnection for a URL after blocking until its host resolves or HostResolver
 * stops retrying.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * HttpURLConnection factory class.
 */
public final class HttpConnections {

  private static final Logger LOG = new Logger("HttpURLConnectionFactory");

  public static HttpURLConnection openHttpConnection(URL url) throws IOException {
    HostResolver.resolve(url.getHost());
    final URLConnection connection = url.openConnection();
    // Non-HTTP schemes such as file: yield another URLConnection type and are rejected with an
    // IOException.
    if (!(connection instanceof HttpURLConnection)) {
      throw new IOException("Unexpected class " + connection.getClass().getSimpleName());
    }
    return (HttpURLConnection) connection;
  }
}
