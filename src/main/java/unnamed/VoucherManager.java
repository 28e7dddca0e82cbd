/*
 * The callback must be set before a redeem thread runs.
 */
package unnamed;

/**
 * Hands a voucher redeem's outcome to its callback.
 */
public final class VoucherManager {
    public VoucherCallback callback;
}
