/*
 * Holds one wheel entry: its circumference, a type label and an optional ISO size.
 */
package unnamed;

public final class WheelCircumference {

    public float circumference=0;
    public String type=null;
    public String iso=null;

    public WheelCircumference(float circumference, String type, String iso) {
        this.circumference = circumference;
        this.type = type;
        this.iso = iso;
    }
}
