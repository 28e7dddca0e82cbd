/*
 * Fetches the url over HTTP on its own thread, writing the body into outputStream. It resumes from
 * startOffset by sending a Range header. download() returns null or an error kind, and run() turns
 * that result into exactly one listener call, made on the download thread rather than the
 * caller's. threadHolder holds the running thread under its lock, and the thread sets it back to
 * null before it reports. The output stream is always closed when the download ends, so a stream
 * cannot be reused across downloads.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One download: a background thread GETs the url (from startOffset on) into outputStream and
 * reports progress in percent, then completion or the kind of failure.
 */
public final class DownloadErrors {

    public enum DownloadErrorKind {
        CANCELLED, CONNECTION_ERROR, CONNECTION_TIMEOUT, SERVER_ERROR
    }

    /**
     * What start() did: SUCCESS once the download thread runs.
     */
    public enum DownloadResult {
        SUCCESS, FILE_ERROR;

        public final boolean isOk() {
            return this == SUCCESS;
        }
    }

    public interface DownloadListener2 {

        void onProgressChanged(int progress);

        void onDownloadFailed(DownloadErrorKind downloadErrorKind);

        void onDownloadComplete(DownloadErrors task);
    }

    /**
     * Each thread has its own cancel flag. download() checks it after every chunk it reads and
     * again before reporting success.
     */
    final class DownloadThread extends Thread {

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        @Override
        public void run() {
            DownloadErrorKind error = download(this);
            // The holder is cleared before the listener runs, so a callback that looks at
            // threadHolder already sees no thread running.
            synchronized (threadHolder) {
                threadHolder.thread = null;
            }
            if (error == null) {
                listener.onDownloadComplete(DownloadErrors.this);
            } else {
                listener.onDownloadFailed(error);
            }
        }
    }

    static final class ThreadHolder {
        DownloadThread thread;
    }

    private final String url;
    public final OutputStream outputStream;
    private final int startOffset;
    private final DownloadListener2 listener;
    final Logger logger;
    final ThreadHolder threadHolder = new ThreadHolder();

    public DownloadErrors(String url, OutputStream outputStream, Context context, DownloadListener2 listener) {
        this(url, outputStream, context, 0, listener);
    }

    public DownloadErrors(String url, OutputStream outputStream, Context context, int startOffset, DownloadListener2 listener) {
        this.url = url;
        this.outputStream = outputStream;
        this.startOffset = startOffset;
        this.listener = listener;
        this.logger = new Logger("AsyncDownload").withTag(url);
    }

    public final DownloadResult start() {
        synchronized (threadHolder) {
            // The thread is stored and started under the same lock that run() takes to clear it.
            threadHolder.thread = new DownloadThread();
            threadHolder.thread.start();
        }
        return DownloadResult.SUCCESS;
    }

    /**
     * Returns null on success, else the failure. The output stream is closed either way.
     */
    DownloadErrorKind download(DownloadThread thread) {
        HttpURLConnection connection = null;
        try {
            connection = HttpConnections.openHttpConnection(new URL(url));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Example: a startOffset of 1024 sends "bytes=1024-", which asks only for the bytes
            // after those already held. An offset of 0 sends no header and fetches the whole body.
            if (startOffset > 0) {
                connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
            }
            // Any status from 400 up gives SERVER_ERROR before the body is read. The finally block
            // still disconnects and closes the output stream.
            if (connection.getResponseCode() >= 400) {
                logger.error("download HTTP status", connection.getResponseCode());
                return DownloadErrorKind.SERVER_ERROR;
            }
            // This is the length of this response, so with a Range header progress counts only the
            // remaining bytes. It is -1 when the length is unknown.
            long total = connection.getContentLength();
            long done = 0;
            int lastProgress = -1;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Cancellation is checked after a read returns, so the chunk just read is dropped
                // and never written.
                if (thread.cancelled.get()) {
                    return DownloadErrorKind.CANCELLED;
                }
                outputStream.write(buffer, 0, n);
                done += n;
                // The arithmetic is done in long because done * 100 overflows an int past about 21
                // MB. Example: 15,000,000 of 30,000,000 bytes gives 50. With an unknown length,
                // progress stays 0 and is reported once.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    listener.onProgressChanged(progress);
                }
            }
            in.close();
            outputStream.flush();
            // A cancel that arrives during the last read would otherwise be reported as complete.
            return thread.cancelled.get() ? DownloadErrorKind.CANCELLED : null;
        } catch (SocketTimeoutException e) {
            return DownloadErrorKind.CONNECTION_TIMEOUT;
        } catch (IOException e) {
            logger.error("download FAILED", e.getMessage());
            // An I/O failure after a cancel is reported as CANCELLED, not as a connection error.
            return thread.cancelled.get() ? DownloadErrorKind.CANCELLED : DownloadErrorKind.CONNECTION_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The stream is closed on every path, including a server error, a timeout or a cancel.
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.error("download close FAILED", e.getMessage());
            }
        }
    }
}
