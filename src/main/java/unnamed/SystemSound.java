/*
 * Names the system sounds with integer codes 1 to 5, plus UNKNOWN at 0. fromName matches constant
 * names ignoring case and surrounding spaces, so "SystemSoundButton" gives systemSoundButton (code
 * 3), and any unmatched name gives UNKNOWN.
 */
package unnamed;

import java.util.Locale;

enum SystemSound {
    systemSoundPowerOn (0x01),
    systemSoundPowerOff (0x02),
    systemSoundButton (0x03),
    systemSoundNotApplicable (0x04),
    systemSoundAlertDefault (0x05),
    UNKNOWN (0),
    ;

    public static final SystemSound[] ALL = values();

    public static SystemSound fromName(final String name) {
        for (final SystemSound e : ALL) {
            if (e.toString().toLowerCase(Locale.US).trim()
                    .equals(name.toLowerCase(Locale.US).trim())) {
                return e;
            }
        }
        return UNKNOWN;
    }

    final int code;

    SystemSound(int code) {
        this.code = code;
    }
}
