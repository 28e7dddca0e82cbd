/*
 * Parcelable record of an id, title, subtitle, url and selected flag, built from a Builder or
 * rebuilt from a Parcel through CREATOR.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class Record implements Parcelable {
	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public final Record createFromParcel(Parcel parcel) {
			return new Record(parcel);
		}

		public final Record[] newArray(int size) {
			return new Record[size];
		}
	};
	private Context context;
	public int id;
	private String subtitle;
	public String title;
	public String url;
	public boolean selected;

	/**
	 * The builder's json field is not copied.
	 */
	public Record(Builder builder) {
		this.context = builder.context;
		this.id = builder.id;
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.url = builder.url;
		this.selected = builder.selected;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later field. Context is not parceled, so it stays null on this path.
	 */
	protected Record(Parcel parcel) {
		this.id = parcel.readInt();
		this.title = parcel.readString();
		this.subtitle = parcel.readString();
		this.url = parcel.readString();
		this.selected = parcel.readInt() == 1;
	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.id);
		parcel.writeString(this.title);
		parcel.writeString(this.subtitle);
		parcel.writeString(this.url);
		// The boolean travels as an int, and only 1 reads back as true.
		parcel.writeInt(this.selected ? 1 : 0);
	}

	public static final class Builder {
		public Context context;
		public int id;
		public String title;
		public String subtitle;
		public String url;
		public boolean selected;
		public JSONObject json;
	}
}
