/*
 * An image built by FirmwarePackage, which adds its blocks and then calls computeChecksums once.
 * Before each send, start() resets every block's read position and the cursor (block, blockIndex,
 * packetIndex, ended). The checksums are taken over all blocks' bytes in order, so reordering or
 * editing the blocks without recomputing them leaves stale values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One firmware image as the firmware control point receives it: its blocks, in order, and the
 * checksums the end-of-transfer message carries. The sender walks the blocks with block,
 * blockIndex and packetIndex.
 */
final class FirmwareTransfer {
    static final Logger log = new Logger("FirmwareTransfer");

    final List<Block> blocks = new ArrayList<>();
    final boolean encrypted;
    /** Bootloader command version; below 2 the legacy checksums are sent. */
    byte bootloaderVersion = 2;
    final int civ;
    /**
     * These and the legacy fields stay 0 until computeChecksums runs.
     */
    int csa, csb, csc, csd;
    int legacyCsa, legacyCsb, legacyCsc, legacyCsd;

    /**
     * This is the send cursor. start() sets it, and after that it is never null.
     */
    Block block;
    int blockIndex;
    int packetIndex;
    boolean ended;

    FirmwareTransfer(boolean encrypted, int civ) {
        this.encrypted = encrypted;
        this.civ = civ;
    }

    /**
     * Computes the checksums over every block's bytes: A and B are the two Fletcher sums, C the
     * CRC-16 and D the length, all 16 bits wide; the legacy ones keep 8 bits.
     */
    void computeChecksums() {
        final List<Byte> all = new ArrayList<>();
        for (Block b : blocks) {
            all.addAll(b.bytes);
        }
        final byte[] data = new byte[all.size()];
        int sumA = 0, sumB = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = all.get(i);
            // The modulus is 0xFFFF, not 0x10000, so a sum of 65535 wraps to 0. Example: the bytes
            // 1 and 2 give csa 3 and csb 4, and csd 2.
            sumA = (sumA + (data[i] & 0xFF)) % 0xFFFF;
            sumB = (sumB + sumA) % 0xFFFF;
        }
        csa = sumA;
        csb = sumB;
        csc = Crc16.crc16(data);
        // The length keeps 16 bits: 70,000 bytes gives 4464.
        csd = data.length & 0xFFFF;
        // Each legacy value is the low byte of its full checksum: a csd of 300 gives a legacy
        // value of 44.
        legacyCsa = csa & 0xFF;
        legacyCsb = csb & 0xFF;
        legacyCsc = csc & 0xFF;
        legacyCsd = csd & 0xFF;
    }

    /** Starts sending from the first block again. */
    void start() {
        for (Block b : blocks) {
            b.started = false;
            b.ended = false;
            b.readIndex = 0;
        }
        blockIndex = 0;
        // An image with no blocks gets an empty block at address 0, so the sender always has a
        // block to read.
        block = blocks.isEmpty() ? new Block(0) : blocks.get(0);
        packetIndex = 0;
        ended = false;
    }

    /** The bytes that go to one flash address. */
    static final class Block {
        final long address;
        final List<Byte> bytes = new ArrayList<>();
        int readIndex;
        boolean started;
        boolean ended;

        Block(long address) {
            this.address = address;
        }

        int remaining() {
            return bytes.size() - readIndex;
        }

        /** Writes the block start: op code and the 32-bit address, low byte first. Returns the length. */
        int encodeHeader(byte[] buffer) {
            buffer[0] = BootloaderCommand.CommandCode.DATA_BLOCK_START.code;
            for (int i = 0; i < 4; i++) {
                // Example: address 0x08004000 writes 00 40 00 08. The buffer must hold at least 5
                // bytes.
                buffer[1 + i] = (byte) (address >> (8 * i));
            }
            started = true;
            return 5;
        }
    }
}
