/*
 * Exercises the registered unit table and the DMS text routines of IlvAngularUnit. Conversions
 * look both units up by name and pass through the kernel unit, so each case checks two registry
 * entries at once. The DMS cases cover hemisphere letters, rounding, minutes without a mark and
 * rejection of malformed text.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Converting between linear units and between angular units, and DMS text both ways.
 */
public class IlvUnitTest {

    /** Converts v from unit a to unit b through the kernel unit, as the library does. */
    private static double convert(double v, String a, String b) {
        // Going through toKernel and then fromKernel adds the rounding of two factors, which is
        // why the checks below use tolerances.
        return IlvUnit.GetRegisteredUnit(b).fromKernel(IlvUnit.GetRegisteredUnit(a).toKernel(v));
    }

    @Test
    public void convertsBetweenUnits() {
        // NIST SP 811: 1 mile = 1.609344 km; 1 US survey mile (5280 US ft) = 1609.347 m;
        // 1 nautical mile = 1852 m; 1 grad = 0.9 degree; 180 degrees = pi radians.
        assertEquals(1.609344, convert(1, "mi", "km"), 1e-12);
        // A US survey foot is 1200/3937 m, so 5280 of them give 6336000/3937 = 1609.347219 m,
        // slightly more than the international mile above.
        assertEquals(1609.347219, convert(5280, "us-ft", "m"), 1e-6);
        assertEquals(1852, convert(1, "nmi", "m"), 1e-9);
        assertEquals(100, convert(90, "deg", "grad"), 1e-12);
        assertEquals(Math.PI, convert(180, "degree", "rad"), 1e-15);
    }

    @Test
    public void dmsTextBothWays() {
        // 12.5125 degrees = 12 deg 30 min 45 s; 33.999999 degrees rounds up to 34 deg.
        assertEquals("12D30'45\"S", IlvAngularUnit.DEGREE.toDMS(-12.5125, true));
        // The flag picks the hemisphere letters: true gave S for a negative latitude, and false
        // gives E for a positive longitude. 33.999999 rounds to whole degrees, and the zero
        // minutes and seconds are not written.
        assertEquals("34DE", IlvAngularUnit.DEGREE.toDMS(33.999999, false));
        assertEquals(-12.5125, IlvAngularUnit.DEGREE.fromDMS("12D30'45\"S"), 1e-12);
        // A bare number after degrees is minutes; a leading sign is kept without a letter.
        assertEquals(-10.5, IlvAngularUnit.DEGREE.fromDMS("-10d30"), 1e-12);
        // RADIAN reads the same degree text but returns radians; the N keeps the value positive.
        assertEquals(Math.toRadians(10.5), IlvAngularUnit.RADIAN.fromDMS("10D30'N"), 1e-15);
    }

    @Test
    public void badDmsTextIsRejected() {
        // One string has a stray leading letter and the other puts the degree mark after the
        // minutes. Each must raise IllegalArgumentException, and fail(bad) names any string that
        // was accepted.
        for (String bad : new String[] {"x10D", "10'5D"}) {
            try {
                IlvAngularUnit.DEGREE.fromDMS(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
