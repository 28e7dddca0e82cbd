/*
 * Static-only holder whose private constructor blocks instances. encrypt accepts a block but
 * always throws GeneralSecurityException without reading it.
 */
package unnamed;

import java.security.GeneralSecurityException;

/**
 * Encrypts the trainer's authorization challenge (BleTrainer) with the trainer's AES key. That key
 * is not in the app's code and none is made up here, so encrypt always fails: BleTrainer then
 * writes no reply and its set-up stops at the challenge, as it does for any cipher failure.
 */
final class AesCipher {
    private AesCipher() {
    }

    static byte[] encrypt(byte[] block) throws GeneralSecurityException {
        throw new GeneralSecurityException("the trainer's key is not available");
    }
}
