/*
 * Reads whole files into memory, either as raw bytes or line by line. readLines hands each line to
 * a consumer that appends it to the caller's list. readLinesFromFile opens the file and
 * readLinesFromStream does the reading, and both report the outcome as a ReadResult instead of
 * throwing.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * File utility methods.
 */
public class FileHelper {

    private static final Logger LOG = new Logger("FileHelper");

    /** Reads all bytes of a given file. */
    public static byte[] readBytes(File file) {
        // Returns null if the file cannot be opened. An empty file yields an empty array, since a
        // zero-length read returns 0 rather than -1.
        InputStream inputStream = null;
        byte[] bytes = null;

        try {
            inputStream = new FileInputStream(file);
            // create buffer with full length
            bytes = new byte[(int) file.length()];

            if (inputStream.read(bytes) == -1) {
                // expect to read the whole thing in one read call
                throw new IOException("EOF reached while trying to read the whole file");
            }

        } catch (FileNotFoundException e) {
            LOG.error("readBytes", file, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LOG.error("readBytes", file, e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
        return bytes;
    }

	private static ReadResult readLinesFromFile(final File file, final LineConsumer lineConsumer) {
		ReadResult result;

		try {
			final InputStream inputStream = new FileInputStream(file);
			// readLinesFromStream closes this stream through its reader, also on failure.
			result = readLinesFromStream(inputStream, lineConsumer);

		} catch (FileNotFoundException e) {
			LOG.error("readLines FileNotFoundException", e);
			e.printStackTrace();
			result = ReadResult.FILE_NOT_FOUND;
		}

		return result;
	}
	private static ReadResult readLinesFromStream(InputStream inputStream, final LineConsumer lineConsumer) {

		ReadResult result;

		BufferedReader br = null;
		try {
			// InputStreamReader without a charset decodes with the platform default charset.
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while ((line = br.readLine()) != null) {
				// Lines reach the consumer without their terminators. If a read fails partway,
				// lines already delivered stay delivered.
				lineConsumer.accept(line);
			}

			result = ReadResult.SUCCESS;
		} catch (FileNotFoundException e) {
			LOG.error("readLines FileNotFoundException", e);
			e.printStackTrace();
			result = ReadResult.FILE_NOT_FOUND;
		} catch (IOException e) {
			LOG.error("readLines IOException", e);
			e.printStackTrace();
			result = ReadResult.IO_ERROR;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LOG.warn("readLines IOException (close)", e);
					e.printStackTrace();
				}
			}
		}

		return result;
	}

    public static ReadResult readLines(final File file, final List<String> lines) {
		return readLinesFromFile(file, new LineConsumer() {
			@Override
			public final void accept(final String line) {
				// Appends to the caller's list without clearing it, so earlier contents stay ahead
				// of the file's lines.
				lines.add(line);
			}
		});
	}

	/**
	 * SUCCESS is returned only after every line has reached the consumer.
	 */
	public enum ReadResult { FILE_NOT_FOUND, IO_ERROR, SUCCESS }
	public interface LineConsumer { void accept(String line); }
}
