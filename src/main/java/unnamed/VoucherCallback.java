/*
 * One of the two methods is called per redeem attempt.
 */
package unnamed;

/**
 * Told on the redeem thread whether the voucher code was accepted.
 */
public interface VoucherCallback {
    void onVoucherRedeemed();

    void onVoucherInvalid();
}
