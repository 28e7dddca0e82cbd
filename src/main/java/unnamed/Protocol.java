/*
 * Holds one protocol entry of an equipment model and passes it between Android components as a
 * Parcelable. ProtocolBuilder collects technoId, protocol and protocolPretty, and build hands the
 * builder to the constructor, which copies them into type, key and protocolPretty. CREATOR
 * rebuilds an object through the Parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One protocol of an equipment model, as the backend's equipment list sends it: the technology id
 * (1 ANT ... 8 WASP), the protocol key (an EquipmentModel key) and its display name.
 */
public final class Protocol implements Parcelable {

   public int type;

   public String key;

   public String protocolPretty;

   public Protocol(ProtocolBuilder builder) {
      this.type = builder.technoId;
      this.key = builder.protocol;
      this.protocolPretty = builder.protocolPretty;
   }

   /**
    * Reads an int, then two strings, in the order writeToParcel writes them; changing one side
    * alone would shift every later field.
    */
   public Protocol(Parcel in) {
      this.type = in.readInt();
      this.key = in.readString();
      this.protocolPretty = in.readString();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.type);
      dest.writeString(this.key);
      dest.writeString(this.protocolPretty);
   }

   public static final Parcelable.Creator<Protocol> CREATOR = new Parcelable.Creator<Protocol>() {
      @Override
      public Protocol createFromParcel(Parcel in) {
         return new Protocol(in);
      }

      @Override
      public Protocol[] newArray(int size) {
         return new Protocol[size];
      }
   };

   public static final class ProtocolBuilder {

      public int technoId;

      public String protocol;

      public String protocolPretty;

      public Protocol build() {
         return new Protocol(this);
      }
   }
}
