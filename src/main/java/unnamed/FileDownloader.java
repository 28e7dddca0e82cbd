/*
 * Downloads a URL into a local file and reports progress, failure or completion to a
 * FileDownloadObserver. start clears any old file, creates the parent directories and an empty
 * file, then opens a buffered stream and runs a DownloadErrors task with that stream. The task is
 * stored in taskHolder under its lock, so cancel can later find it and interrupt its thread. Task
 * callbacks arrive through downloadListener, which deletes the file on failure and passes the
 * target file to the observer on success.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads contents from specified url in background and writes it to local file.
 */
@SuppressWarnings("JavaDoc")
public final class FileDownloader {

    /**
     * Callbacks for file downloads.
     */
    public static interface FileDownloadObserver {

        void onProgressChanged(int progress);

        void onDownloadFailed(DownloadErrors.DownloadErrorKind errno);

        void onDownloadComplete(File file);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Nested classes

    static final class TaskHolder {

        /**
         * Shared by start, which stores the task, and cancel, which reads it; both synchronize on
         * this holder. It stays null until start has created the file and opened its stream.
         */
        DownloadErrors task;


    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Fields

    private final String url;
    final File targetFile;
    private final Context context;
    private final int startOffset;
    final FileDownloadObserver observer;
    final Logger logger;

    /////////////////////////////////////////////////////////////////////////////////////
    // Private fields

    private final TaskHolder taskHolder = new TaskHolder();

    /////////////////////////////////////////////////////////////////////////////////////
    // Constructors

    public FileDownloader(String url, File file, Context context, FileDownloadObserver observer) {

        // The public constructor always passes offset 0.
        this(url, file, context, observer, 0);
    }

    private FileDownloader(String url, File file, Context context, FileDownloadObserver observer, int startOffset) {

        // Each required argument is checked here, so a null one fails at construction with
        // IllegalArgumentException rather than during the download.
        if (url == null) {

            throw new IllegalArgumentException("url arg is null");
        }
        if (file == null) {

            throw new IllegalArgumentException("file arg is null");
        }
        if (context == null) {

            throw new IllegalArgumentException("context arg is null");
        }
        if (observer == null) {

            throw new IllegalArgumentException("observer arg is null");
        }

        this.logger = new Logger("AsyncFileDownload").withTag(url);
        this.url = url;
        this.targetFile = file;
        this.context = context;
        this.startOffset = 0;
        this.observer = observer;
    }

    public final DownloadErrors.DownloadResult start() {

        // Any existing file is removed first, so the download starts from an empty file.
        if (targetFile.exists()) {

            logger.info("begin deleting", targetFile);
            targetFile.delete();
        }

        try {

            // Creates missing parent directories. An IOException here ends start with FILE_ERROR,
            // and no task is stored.
            targetFile.getParentFile().mkdirs();
            targetFile.createNewFile();
        } catch (IOException e) {

            logger.error("begin create file FAILED", e.getMessage());
            e.printStackTrace();
            return DownloadErrors.DownloadResult.FILE_ERROR;
        }

        FileOutputStream fos;
        try {

            fos = new FileOutputStream(targetFile);
            // The task writes through a buffered stream over the file and reports back through
            // downloadListener.
            DownloadErrors task = new DownloadErrors(url, new BufferedOutputStream(fos), context, startOffset, downloadListener);

            // The task is stored before task.start() runs, so a cancel that arrives during the
            // download finds it.
            synchronized (taskHolder) {

                taskHolder.task = task;
            }

            // Returns the result of the task's own start; progress and outcome also reach the
            // observer through downloadListener.
            return task.start();
        } catch (FileNotFoundException e) {

            logger.error("begin open output stream FAILED", e.getMessage());
            e.printStackTrace();
            return DownloadErrors.DownloadResult.FILE_ERROR;
        }
    }

    public final void cancel() {

        logger.info("cancel");

        // The task is copied out under the holder's lock, so that lock is released before the
        // task's threadHolder lock is taken.
        DownloadErrors taskToCancel;
        synchronized (taskHolder) {

            taskToCancel = taskHolder.task;

        }

        // If start has not stored a task yet, cancel only logs.
        if (taskToCancel != null) {

            synchronized (taskToCancel.threadHolder) {

                if (taskToCancel.threadHolder.thread != null) {

                    taskToCancel.logger.info("cancel");

                    // The cancelled flag is set and the thread is interrupted while threadHolder's
                    // lock is held, so the thread reference cannot change between the null check
                    // and these calls.
                    taskToCancel.threadHolder.thread.cancelled.set(true);
                    taskToCancel.threadHolder.thread.interrupt();
                } else {

                    taskToCancel.logger.error("cancel aready cancelled");
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Private fields

    private final DownloadErrors.DownloadListener2 downloadListener = new DownloadErrors.DownloadListener2() {


        /////////////////////////////////////////////////////////////////////////////////////
        // Implementation


        @Override public final void onProgressChanged(int progress) {

            logger.info("<< onDownloadProgressChanged", progress);
            observer.onProgressChanged(progress);
        }

        @Override public final void onDownloadFailed(DownloadErrors.DownloadErrorKind downloadErrorKind) {

            logger.info("<< onDownloadFailed", downloadErrorKind);

            //delete file
            targetFile.delete();

            // The target file has already been deleted by this point, so no partial download stays
            // at that path when the observer hears of the failure.
            observer.onDownloadFailed(downloadErrorKind);
        }

        @Override public final void onDownloadComplete(DownloadErrors task) {

            logger.info("<< onDownloadComplete");

            // The observer receives the same File that was given to the constructor.
            observer.onDownloadComplete(targetFile);

        }
    };

}
