/*
 * Carries a picked place between components as a Parcelable. All seven fields are strings and any
 * may be null.
 */
package com.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place picked for a share: its coordinates (as decimal strings), name, id, type, street
 * address and city.
 */
public class GeoAddress implements Parcelable {

	public String latitude;
	public String longitude;
	public String cityName;
	public String name;
	public String id;
	public String type;
	public String address;

	public GeoAddress() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. Adding or moving a field means
	 * changing both, or values land in the wrong fields.
	 */
	private GeoAddress(Parcel in) {
		latitude = in.readString();
		longitude = in.readString();
		cityName = in.readString();
		name = in.readString();
		id = in.readString();
		type = in.readString();
		address = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(cityName);
		dest.writeString(name);
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(address);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild objects and arrays of them from a
	 * parcel.
	 */
	public static final Parcelable.Creator<GeoAddress> CREATOR = new Parcelable.Creator<GeoAddress>() {
		@Override
		public GeoAddress createFromParcel(Parcel in) {
			return new GeoAddress(in);
		}

		@Override
		public GeoAddress[] newArray(int size) {
			return new GeoAddress[size];
		}
	};
}
