/*
 * Checks Country's Parcelable round trip and its natural ordering. One country is written to a
 * Parcel, the read position is rewound, and the country is read back through CREATOR field by
 * field. A list is then sorted with Collections.sort, which orders countries through their
 * compareTo.
 */
package com.ralmera.util;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    @Test
    public void parcelsEveryFieldAndSortsByName() {
        Country austria = country("Austria", "AT", "+43");
        Parcel parcel = Parcel.obtain();
        austria.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without the rewind
        // createFromParcel would read past what was written.
        parcel.setDataPosition(0);

        Country copy = Country.CREATOR.createFromParcel(parcel);
        assertEquals("Austria", copy.name);
        assertEquals("AT", copy.code);
        assertEquals("+43", copy.dialCode);

        List<Country> countries = new ArrayList<>(List.of(country("Germany", "DE", "+49"), austria,
                country("Belgium", "BE", "+32")));
        Collections.sort(countries);
        assertEquals("Austria", countries.get(0).name);
        assertEquals("Belgium", countries.get(1).name);
        assertEquals("Germany", countries.get(2).name);
    }

    /**
     * Fills the public fields directly, since the tests use the no-argument constructor.
     */
    private static Country country(String name, String code, String dialCode) {
        Country country = new Country();
        country.name = name;
        country.code = code;
        country.dialCode = dialCode;
        return country;
    }
}
