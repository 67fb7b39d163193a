/*
 * Checks CL's colour arithmetic against fixed reference numbers: conversions between XYZ and the
 * CIE spaces, colour-difference formulas, colour temperature, display RGB, chromaticity loci, RGB
 * working spaces and named-colour palettes. Most CL calls take the white first, then the output
 * array, then the input, and the tests often pass one array as both to check in-place work. Each
 * test builds its own arrays; RED and lab are the shared inputs, and the Robolectric runner
 * supplies RectF, storage and assets.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/* The colour mathematics of the native library, as CL gives it to the app (CMA has touched CIL first) */
@RunWith(RobolectricTestRunner.class)
public class CLTest {

	/**
	 * Only read: wherever a conversion writes in place the test works on a clone, so the inverse
	 * checks still compare against these values.
	 */
	static final double[] RED = { 41.2456, 21.2673, 1.9334 };	/* sRGB red, D65 white at Y = 100 */

	/**
	 * Converts L*a*b* under D50 at Y = 100 into XYZ in place, so the difference tests can quote
	 * Lab pairs while CL's difference functions take XYZ.
	 */
	private static double[] lab(double l, double a, double b) {
		double[] x = { l, a, b };
		CL.Lab2XYZ(CL.D50_100, x, x);
		return x;
	}

	/* Known values (white, out, in), in place, and each inverse */
	@Test
	public void conversions() {
		double[] v = RED.clone();
		CL.XYZ2Lab(CL.D65_100, v, v);
		// The following calls overwrite v rather than read it.
		assertArrayEquals(new double[] { 53.2408, 80.0923, 67.2031 }, v, 1e-3);
		CL.XYZ2LCh(CL.D65_100, v, RED);
		// LCh is the polar form of that Lab: C = sqrt(80.0923² + 67.2031²) ≈ 104.55 and h =
		// atan2(67.2031, 80.0923) ≈ 39.999 degrees.
		assertArrayEquals(new double[] { 53.2408, 104.5516, 39.9990 }, v, 1e-3);
		CL.XYZ2Luv(CL.D65_100, v, RED);
		assertArrayEquals(new double[] { 53.2408, 175.0146, 37.7565 }, v, 1e-3);
		// CL.D65 is the unit-Y white, hence the leading 1.0; the other two values are u' and v'.
		CL.XYZ21976UCS(v, CL.D65);
		assertArrayEquals(new double[] { 1.0, 0.19784, 0.46834 }, v, 1e-5);
		CL.XYZ21960UCS(v, CL.D65);
		// The 1960 v is two thirds of the 1976 v': 0.46834 × 2/3 ≈ 0.31222, while u is unchanged.
		assertArrayEquals(new double[] { 1.0, 0.19784, 0.31222 }, v, 1e-5);
		CL.XYZ2Yxy(v, CL.D65);
		assertArrayEquals(new double[] { 1.0, 0.31273, 0.32902 }, v, 1e-5);

		double[][][] pairs = new double[6][][];
		for (int i = 0; i < 6; i++) {
			double[] x = RED.clone();
			switch (i) {
			// Each case runs forward then back on one array, so a loss in either direction shows
			// as a mismatch with RED at 1e-6.
			case 0: CL.XYZ2Lab(CL.D65_100, x, x); CL.Lab2XYZ(CL.D65_100, x, x); break;
			case 1: CL.XYZ2LCh(CL.D65_100, x, x); CL.LCh2XYZ(CL.D65_100, x, x); break;
			case 2: CL.XYZ2Luv(CL.D65_100, x, x); CL.Luv2XYZ(CL.D65_100, x, x); break;
			case 3: CL.XYZ2LChuv(CL.D65_100, x, x); CL.LChuv2XYZ(CL.D65_100, x, x); break;
			case 4: CL.XYZ2DIN99(CL.D65_100, x, x); CL.DIN992XYZ(CL.D65_100, x, x); break;
			default: CL.XYZ21960UCS(x, x); CL.S1960UCS2XYZ(x, x); CL.XYZ21976UCS(x, x); CL.S1976UCS2XYZ(x, x);
			}
			assertArrayEquals("inverse " + i, RED, x, 1e-6);
		}
		double[] zero = new double[3];		/* No white: zeros, never NaN */
		CL.XYZ2Lab(zero, v, RED);
		assertArrayEquals(zero, v, 0.0);
	}

	/* CIEDE2000 pairs of Sharma, Wu and Dalal (2005); the weights of CIE94, textiles, CMC l:c, DIN99 */
	@Test
	public void colourDifferences() {
		double[] w = CL.D50_100;
		assertEquals(2.0425, CL.XYZDE2K(w, lab(50, 2.6772, -79.7751), lab(50, 0, -82.7485)), 1e-4);
		assertEquals(2.3669, CL.XYZDE2K(w, lab(50, 0, 0), lab(50, -1, 2)), 1e-4);
		// ΔE76 is the plain Lab distance: sqrt(2.6772² + 2.9734²) ≈ 4.0011, about twice the
		// CIEDE2000 figure for the same pair.
		assertEquals(4.0011, CL.XYZDE76(w, lab(50, 2.6772, -79.7751), lab(50, 0, -82.7485)), 1e-4);
		assertEquals(1.3950, CL.XYZDE94(w, lab(50, 2.6772, -79.7751), lab(50, 0, -82.7485)), 1e-4);
		double[] a = lab(50, 0, 0), b = lab(60, 0, 0);
		// A pure lightness step of 10: CIE94 with unit weights keeps it at 10, and the textile
		// weighting halves it to 5.
		assertEquals(10.0, CL.XYZDE94(w, a, b), 1e-6);
		assertEquals(5.0, CL.XYZDE94t(w, a, b), 1e-6);
		// CMC divides ΔL by SL for the first sample's L = 50: 0.040975 × 50 / (1 + 0.01765 × 50) ≈
		// 1.0883, so 10 / 1.0883 ≈ 9.1885; with l = 2 it halves to 4.5943.
		assertEquals(9.1885, CL.XYZDECMC1(w, a, b), 1e-4);
		assertEquals(4.5943, CL.XYZDECMC2(w, a, b), 1e-4);
		assertEquals(8.9248, CL.XYZDEDIN99(w, a, b), 1e-4);
	}

	/* Correlated and visual colour temperature on the Planckian and daylight loci */
	@Test
	public void colourTemperature() {
		double[] out = new double[3], A = new double[3], D65 = new double[3];
		// Chromaticities of illuminant A and D65 at Y = 1, turned into XYZ for the temperature
		// calls.
		CL.Yxy2XYZ(A, new double[] { 1.0, 0.44757, 0.40745 });
		CL.Yxy2XYZ(D65, new double[] { 1.0, 0.31271, 0.32902 });
		int P = CL.icxIT_Ptemp, D = CL.icxIT_Dtemp, O2 = CL.icxOT_CIE_1931_2;
		assertEquals(2856.0, CL.XYZ2cct(out, P, O2, A, false), 3.0);
		assertEquals(6504.0, CL.XYZ2cct(out, P, O2, D65, false), 6.0);
		// On the daylight locus D65 also lands near 6504 K, and out receives the locus point
		// found.
		assertEquals(6504.0, CL.XYZ2cct(out, D, O2, D65, false), 6.0);
		double[] yxy = new double[3];
		CL.XYZ2Yxy(yxy, out);
		assertArrayEquals(new double[] { 1.0, 0.31271, 0.32902 }, yxy, 2e-4);	/* The D65 of the locus */

		double[] p = new double[3];
		CL.cct2XYZ(p, P, CL.icxOT_CIE_1964_10, false, 4000.0, 50.0);
		assertEquals(50.0, p[1], 1e-9);
		assertEquals(4000.0, CL.XYZ2cct(out, P, CL.icxOT_CIE_1964_10, p, true), 10.0);
		// Zero XYZ gives no chromaticity, since x = X / (X + Y + Z) divides by zero, and the call
		// reports exactly -1.
		assertEquals(-1.0, CL.XYZ2cct(out, P, O2, new double[3], false), 0.0);
	}

	/* Display colours: relative to the white and clipped, by chromaticity, of wavelengths; video RGB */
	@Test
	public void rgbOutputs() {
		double[] rgb = new double[3];
		// The white itself maps to full-scale RGB with a return of 0; the out-of-gamut colour
		// below returns 1.
		assertEquals(0, CL.XYZ2sRGB(CL.D50_100, rgb, CL.D50_100));
		assertArrayEquals(new double[] { 1, 1, 1 }, rgb, 1e-3);
		assertEquals(0, CL.XYZ2sRGB(CL.D65_100, rgb, RED));
		assertArrayEquals(new double[] { 1, 0, 0 }, rgb, 2e-3);
		assertEquals(1, CL.XYZ2sRGB(CL.D65_100, rgb, new double[] { 10, 60, 5 }));
		// With D65_100 and 0.0 the packed result is 0xffffffff, opaque white.
		assertEquals(0xffffffff, CL.XYZ2rgbd(CL.D65_100, 0.0));
		int blue = CL.wl2rgb(450.0, 0.0);
		// Packed colour at 450 nm: blue byte full, red byte below half.
		assertTrue((blue & 0xff) == 0xff && (blue >> 16 & 0xff) < 0x80);
		CL.RGB2VidRGB(rgb, new double[] { 0, 1, 0.5 });
		// Video range: 0 → 16/255, 1 → 235/255, and 0.5 → (16 + 0.5 × 219)/255 = 125.5/255.
		assertArrayEquals(new double[] { 16 / 255.0, 235 / 255.0, 125.5 / 255.0 }, rgb, 1e-9);

		double[][] m = { { 2, 0, 1 }, { 0, 1, 0 }, { 1, 0, 1 } }, im = new double[3][3];
		// The determinant is 2 − 1 = 1, so an inverse exists and false comes back; the next matrix
		// has its second row twice its first, is singular, and returns true.
		assertFalse(CL.Inverse3x3(im, m));
		assertArrayEquals(new double[] { 1, 0, -1 }, im[0], 1e-12);
		assertTrue(CL.Inverse3x3(im, new double[][] { { 1, 2, 3 }, { 2, 4, 6 }, { 0, 0, 1 } }));
	}

	/* The spectrum and Planckian loci of the chromaticity plot */
	@Test
	public void loci() {
		CL.ChromLocus sp = new CL.ChromLocus(CL.ChromLocus.IS_sp, CL.icxOT_CIE_1931_2, CL.ChromLocus.ISxy);
		double[] r = new double[2], d = new double[2], xy = new double[2], n = new double[2], rgb = new double[3];
		sp.range(r, d);
		assertArrayEquals(new double[] { 380, 700 }, r, 0.0);
		assertFalse(sp.isill());
		// At 520 nm the locus point is near x 0.074, y 0.834, with the display colour's green at
		// full.
		sp.xy(xy, n, rgb, 520.0);
		assertArrayEquals(new double[] { 0.0743, 0.8338 }, xy, 4e-3);
		assertEquals(1.0, rgb[1], 1e-9);
		assertTrue(rgb[0] < 0.5);
		double[] p = new double[1];
		sp.dist(d, 550.0);
		// dist gives a position along the locus for 550 nm and wl maps it back to the wavelength.
		sp.wl(p, d[0]);
		assertEquals(550.0, p[0], 1e-6);
		double[] ps = new double[8], ds = new double[8];
		// These RectFs have top above bottom, y upward as on the plot; a box enclosing the whole
		// locus yields one segment over its full range.
		assertEquals(1, sp.segments(ps, ds, new RectF(-0.1f, 0.9f, 0.8f, -0.1f)));
		assertArrayEquals(new double[] { 380, 700 }, new double[] { ps[0], ps[1] }, 0.0);
		assertEquals(2, sp.segments(ps, ds, new RectF(0.1f, 0.9f, 0.3f, 0.0f)));	/* Blue, and green from 520 nm */

		CL.ChromLocusK pk = new CL.ChromLocusK(new CL.ChromLocus(CL.ChromLocus.IS_P, CL.icxOT_CIE_1931_2,
		    CL.ChromLocus.ISuv));
		// On the uv plane xy returns u', v'; 2856 K gives about (0.2560, 0.5243), and null is
		// accepted for the unused outputs.
		pk.xy(xy, null, null, 2856.0);
		assertArrayEquals(new double[] { 0.2560, 0.5243 }, xy, 5e-4);
	}

	/* The standard RGB spaces with their names, their translator, and the BT.1886 curve */
	@Test
	public void rgbSpaces() {
		// Every index in [gam_start, gam_end) must yield both a long and a short name.
		for (int i = CL.SCSpace.gam_start; i < CL.SCSpace.gam_end; i++) {
			CL.SCSpace cs = CL.SCSpace.get(i);
			assertTrue(cs.name(), cs.toString() != null && cs.toShortString() != null);
		}
		// 0.2126 is sRGB red's share of white luminance, found at [0][0].
		assertEquals(0.2126, CL.SCSpace.sRGB.getYxy()[0][0], 1e-4);
		CL.SCSTrans t = new CL.SCSTrans(CL.SCSpace.sRGB);
		double[] v = { 1, 1, 1 };
		t.lookupFwd(v, v);
		// RGB 1, 1, 1 maps to the translator's own white point.
		assertArrayEquals(t.getWp(), v, 1e-9);
		v = new double[] { 0.5, 0.5, 0.5 };
		t.lookupFwd(v, v);
		// Mid-grey decodes through the sRGB curve: ((0.5 + 0.055)/1.055)^2.4 ≈ 0.21404; lookupBwd
		// brings it back to 0.5.
		assertEquals(0.21404, v[1], 1e-5);
		t.lookupBwd(v, v);
		assertArrayEquals(new double[] { 0.5, 0.5, 0.5 }, v, 1e-9);

		// A black of Y = 0.1 against a white of Y = 100 makes 0 map to 0.001 while 1 stays 1.
		CL.Bt1886 bt = new CL.Bt1886(CL.D65_100, new double[] { 0.095, 0.1, 0.109 }, 0.0f, 2.4, false);
		v = new double[] { 0, 1, 0.5 };
		bt.fwdCurve(v, v);
		assertArrayEquals(new double[] { 0.001, 1.0 }, new double[] { v[0], v[1] }, 1e-9);
		bt.bwdCurve(v, v);
		assertArrayEquals(new double[] { 0, 1, 0.5 }, v, 1e-9);
		bt = new CL.Bt1886(CL.D65_100, new double[] { 0.095, 0.1, 0.109 }, 0.0f, 2.4, true);
		// v is back at 0, 1, 0.5; with the last flag true, 0.5 maps to 0.5^2.4 exactly, as if the
		// black were zero.
		bt.fwdCurve(v, v);
		assertEquals(Math.pow(0.5, 2.4), v[2], 1e-9);
	}

	/* A palette in the app's folder is listed, and its nearest colour found (CIEDE2000) */
	@Test
	public void namedColours() throws Exception {
		// CL looks for palettes in this folder under external storage; doRescan makes it read the
		// file copied in.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.alrinor/ncpalettes");
		dir.mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ncpalettes/basic_colors.txt")) {
			Files.copy(in, new File(dir, "basic_colors.txt").toPath());
		}
		CL.NamedColor.doRescan();
		ArrayList<CL.NamedColor> list = CL.NamedColor.getPaletteList();
		assertEquals(1, list.size());
		assertEquals("Basic Colors", list.get(0).toString());
		String[] name = new String[1];
		double[] rgb = new double[3], de = new double[1];
		// closest returns the palette index of the nearest entry and fills name, rgb and de.
		assertEquals(3, list.get(0).closest(name, lab(52, 78, 66), rgb, de, null));
		assertEquals("Red", name[0]);
		// The reported distance matches XYZDE2K between the query and the palette's Red at Lab
		// 54.29, 80.81, 69.89 to 1e-9.
		assertEquals(CL.XYZDE2K(CL.D50_100, lab(52, 78, 66), lab(54.29, 80.81, 69.89)), de[0], 1e-9);
	}
}
