/*
 * Three constants, INDIC, DISABLE and NOTIF, with no data or methods.
 */
package unnamed;

public enum NotifMode {
    INDIC,
    DISABLE,
    NOTIF,
}
