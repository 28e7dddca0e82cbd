/*
 * Wraps a BluetoothGattDescriptor together with its DescriptorType and parent characteristic.
 * fromDescriptor reads the four hex digits at indices 4–7 of the descriptor UUID and looks them up
 * in the enum's code table. It returns null when no type matches or when an exception occurs.
 * BleCharacteristic calls it for each descriptor and drops the nulls. Equality compares the parent
 * characteristic UUID, the descriptor UUID and the type.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BleDescriptor
{
  public enum DescriptorType
  {
      HRS(0x180D),

    /**
     * A UUID with 0000 at indices 4–7 resolves to NONE rather than to null.
     */
    NONE(0x0000),

    CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
    CHARACTERISTIC_USER_DESCRIPTION(0x2901),
    CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
    SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),
    CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
    CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),
    VALID_RANGE(0x2906),
    EXTERNAL_REPORT_REFERENCE(0x2907),
    REPORT_REFERENCE(0x2908),
    NUMBER_OF_DIGITS(0x2909),
    TRIGGER_SETTING(0x290A);

    private final int code;

    /**
     * Each code set into the Bluetooth Base UUID, e.g. 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static final Map<DescriptorType, UUID> uuids =
        new HashMap<>();

    private static final SparseArray<DescriptorType> byCode =
        new SparseArray<>();

    static {
        for (DescriptorType ct : values()) {
            byCode.put(ct.code, ct);
            String cdStr = String.format("%04x", ct.code).toUpperCase(Locale.US);
            uuids.put(ct, UUID.fromString("0000" + cdStr + "-0000-1000-8000-00805f9b34fb"));
        }
    }

    DescriptorType(int code)
    {
      this.code = code;
    }

    /**
     * Same parse as CharacteristicType: 00002902-0000-1000-8000-00805f9b34fb yields "2902", which
     * is 0x2902 and gives CLIENT_CHARACTERISTIC_CONFIGURATION; an unknown code gives null.
     */
    public static DescriptorType fromUuid(UUID code)
    {
        int intCode = Integer.parseInt(code.toString().substring(4, 8), 16);
        return byCode.get(intCode);
    }
  }

  private final BluetoothGattCharacteristic characteristic;

  final BluetoothGattDescriptor descriptor;

  final DescriptorType type;

  private BleDescriptor(BluetoothGattDescriptor d, DescriptorType t)
  {
    this.descriptor = d;
    // The parent is taken from the descriptor once; equals and hashCode treat a null parent as a
    // case of its own.
    this.characteristic = d.getCharacteristic();
    this.type = t;
  }

  /**
   * Combines the parent UUID, the descriptor UUID and the type in multiply-by-31 steps, covering
   * the same fields that equals compares.
   */
  @Override
  public int hashCode()
  {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((characteristic == null) ? 0 :
          characteristic.getUuid().hashCode());
      result = prime * result + ((descriptor == null) ? 0 :
          descriptor.getUuid().hashCode());
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      return result;
  }

  @Override
  public boolean equals(Object obj)
  {
      if (this == obj) {
          return true;
      }
      if (obj == null) {
          return false;
      }
      if (getClass() != obj.getClass()) {
          return false;
      }
      BleDescriptor other = (BleDescriptor) obj;
      if (characteristic == null) {
          if (other.characteristic != null) {
              return false;
          }
      } else if (!characteristic.getUuid().equals(other.characteristic.getUuid())) {
          return false;
      }

      if (descriptor == null) {
          if (other.descriptor != null) {
              return false;
          }
      } else if (!descriptor.getUuid().equals(other.descriptor.getUuid())) {
          return false;
      }

      if (type != other.type) {
          return false;
      }

      return true;
  }

  /**
   * Returns null for an unknown UUID or for any exception, including a null descriptor; the stack
   * trace is printed.
   */
  public static BleDescriptor fromDescriptor(BluetoothGattDescriptor descriptor)
  {
      try {
          UUID uuid = descriptor.getUuid();
          DescriptorType dt = DescriptorType.fromUuid(uuid);

          if (dt != null) {
              return new BleDescriptor(descriptor, dt);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return null;
  }

  @Override
  public String toString()
  {
      return type.name();
  }
}
