/*
 * Holds a country's name, code and dial code, orders countries by name, and carries them between
 * Android components through a Parcel.
 */
package com.ralmera.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable, Comparable {
    public String name;

    public String code;

    public String dialCode;

    public Country() {

    }

    public int compareByName(final Country that) {
        // Uses String.compareTo, so the order is case-sensitive, and a null name on either side
        // throws NullPointerException.
        return this.name.compareTo(that.name);
    }

    @Override
    public int compareTo(final Object another)
    {
        // Any argument that is not a Country makes this cast throw ClassCastException.
        final Country that = (Country)another;
        // order by name
        return this.compareByName(that);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes code, name, then dialCode; createFromParcel reads in this same order, so both
        // must change together or values land in the wrong fields.
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(dialCode);
    }

    public static final Parcelable.Creator<Country> CREATOR
            = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            Country country = new Country();
            country.code = in.readString();
            country.name = in.readString();
            country.dialCode = in.readString();
            return country;
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
