/*
 * The device's geocoder for the start and the tests: it answers every lookup with the addresses
 * that the one who runs the app set last (Robolectric's own geocoder keeps one answer per instance,
 * and the location stand-in makes its own instances).
 */
package net.taldano.altitude;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class TypedGeocoder {
    private static List<Address> answer = Collections.emptyList();

    public static void answer(List<Address> addresses) {
        answer = addresses;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer.subList(0, Math.min(maxResults, answer.size()));
    }
}
