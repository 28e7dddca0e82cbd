/*
 * Builds a URL string, either from rawUrl or from scheme, host, path and port, and then appends
 * query parameters. addParam and clearParams return this so calls can be chained before build.
 * Adding a key that already exists replaces its value.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class UrlBuilder {

    public String rawUrl;
    private final Map<String, String> params = new HashMap<String, String>();

    private String host;
    private String scheme = "http";
    private String path;

    private int port = 80;

    public final UrlBuilder addParam(String key, String value) {

        params.put(key, value);
        return this;
    }

    public final String build() {

        StringBuilder sb = new StringBuilder();
        // A set rawUrl replaces scheme, host, path and port entirely; parameters are still
        // appended to it.
        if (rawUrl != null) {

            sb.append(rawUrl);
        } else {

            sb.append(scheme).append("://");
            sb.append(host).append("/");
            sb.append(path);
            if (port != 80) {

                sb.append(":").append(port);
            }
        }

        if (!params.isEmpty()) {

            sb.append("?");
            // HashMap iteration gives no fixed order. Each key and value is URL-encoded, so key
            // "q" with value "a b&c" becomes "q=a+b%26c&".
            for (Map.Entry<String, String> entry : params.entrySet()) {

                sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue())).append("&");
            }
        }
        // Strips the single trailing '&' left by the loop.
        String url = sb.toString()
                .replaceAll("&$", "");
        assert url != null;
        return url;
    }

    private static String encode(String input) {

        // On UnsupportedEncodingException the stack trace is printed and this initial value is
        // returned.
        String encoded = "";
        try {

            encoded = URLEncoder.encode(input, "UTF-8");
            assert encoded != null;
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return encoded;
    }

    public final UrlBuilder clearParams() {

        params.clear();
        return this;
    }
}
