/*
 * Downloads a URL into memory and hands the body to a StringCallback as a String. The constructor
 * wraps a ByteArrayOutputStream in a DownloadErrors task and exposes it through the public task
 * field. The listener forwards progress and failures unchanged and, on completion, decodes the
 * buffered bytes.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Downloads contents from specified url in background and writes it to in memory buffer.
 */
@SuppressWarnings("JavaDoc")
public final class StringDownloader {

    /**
     * Callbacks for string downloads.
     */
    public static interface StringCallback {

        void onProgressChanged(int progress);

        void onDownloadFailed(DownloadErrors.DownloadErrorKind errno);

        void onDownloadComplete(String result);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Fields

    public final DownloadErrors task;
    final StringCallback callback;
    public final Logger logger;

    /////////////////////////////////////////////////////////////////////////////////////
    // Constructors

    public StringDownloader(String url, Context context, StringCallback callback) {

        this.logger = new Logger("AsyncStringDownload").withTag(url);

        this.callback = callback;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // listener is a field initializer, which Java runs before this constructor body, so it is
        // already set here even though it is declared further down.
        this.task = new DownloadErrors(url, bos, context, listener);
    }

    private final DownloadErrors.DownloadListener2 listener = new DownloadErrors.DownloadListener2() {

        /////////////////////////////////////////////////////////////////////////////////////
        // Implementation


        @Override public final void onProgressChanged(int progress) {

            logger.info("<< onDownloadProgressChanged", progress);
            callback.onProgressChanged(progress);
        }

        @Override public final void onDownloadFailed(DownloadErrors.DownloadErrorKind downloadErrorKind) {

            // Failures are logged at error level and passed on; there is no file to clean up.
            logger.error("<< onDownloadFailed", downloadErrorKind);

            callback.onDownloadFailed(downloadErrorKind);
        }

        @Override public final void onDownloadComplete(DownloadErrors task) {

            logger.info("<< onDownloadComplete");

            // The cast holds because the constructor gave the task a ByteArrayOutputStream. The
            // bytes are decoded with the platform default charset.
            ByteArrayOutputStream bos = (ByteArrayOutputStream) task.outputStream;
            String response = new String(bos.toByteArray());
            callback.onDownloadComplete(response);
        }
    };

}
