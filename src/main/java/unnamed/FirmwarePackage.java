/*
 * Parses a firmware file into at most one plain image and one encrypted image, for the flash side
 * the caller asks for. Every image in the file is read in full, because the stream has to be
 * advanced past the other side's images. Checksums are computed for each image as soon as it is
 * read, so the transfers it returns are ready to send.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A downloaded firmware file: the images for the A and B flash sides, plain or encrypted. The file
 * is a list of images, each: side ('A' or 'B'), encrypted flag, 16-bit IV, 16-bit block count,
 * then each block's 32-bit address, 16-bit length and bytes; numbers are big-endian.
 */
final class FirmwarePackage {
    private static final Logger log = new Logger("FirmwarePackage");

    FirmwareTransfer plainTransfer;
    FirmwareTransfer encryptedTransfer;

    /** The images of the given side, or null when the file cannot be read or holds none. */
    static FirmwarePackage fromFile(File file, boolean aSide) {
        final FirmwarePackage fp = new FirmwarePackage();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The loop runs until the file is used up. A header or block cut short throws
            // EOFException, which is an IOException, so a truncated file yields null.
            while (in.available() > 0) {
                final char side = (char) in.readUnsignedByte();
                final FirmwareTransfer transfer = new FirmwareTransfer(in.readUnsignedByte() != 0, in.readUnsignedShort());
                final int blockCount = in.readUnsignedShort();
                for (int i = 0; i < blockCount; i++) {
                    // Masking the address makes it unsigned: 0x80000000 becomes 2147483648, not a
                    // negative number.
                    final FirmwareTransfer.Block block = new FirmwareTransfer.Block(in.readInt() & 0xFFFFFFFFL);
                    final byte[] bytes = new byte[in.readUnsignedShort()];
                    in.readFully(bytes);
                    for (byte b : bytes) {
                        block.bytes.add(b);
                    }
                    transfer.blocks.add(block);
                }
                transfer.computeChecksums();
                // Only images for the requested side are kept. A later image of the same side and
                // kind replaces an earlier one.
                if (side == (aSide ? 'A' : 'B')) {
                    if (transfer.encrypted) {
                        fp.encryptedTransfer = transfer;
                    } else {
                        fp.plainTransfer = transfer;
                    }
                }
            }
        } catch (IOException e) {
            log.error("fromFile", file, e.getMessage());
            return null;
        }
        // A readable file with no image for this side yields null, the same as a failure.
        return fp.plainTransfer == null && fp.encryptedTransfer == null ? null : fp;
    }
}
