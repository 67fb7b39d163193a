package com.alrinor.colormeter;

import android.graphics.RectF;
import android.os.Environment;
import android.os.FileObserver;

import java.util.ArrayList;

public class CL {

    private final static int loglev = 0;		/* 0, 1 or 2 */
    private static final String TAG = "CL";

	static { /* Native initialisation */
		CIL.NativeInit();
	}

	private final static void Logd(int lev, String msg, Object... args) {
		// Formatting happens only when the level passes. With loglev 0, the level 1 and 2 calls in
		// this file print nothing.
		if (lev <= loglev) {
			Log.d(TAG, String.format(msg, args));
		}
	}

	/* - - - - - - - - - - - - - - - */
	/* XYZ lookups                   */

	public static double D50[] = new double[3];
	public static double D50_100[] = new double[3];		// D50 at Y = 100.0
	public static double D55[] = new double[3];
	public static double D55_100[] = new double[3];		// D55 at Y = 100.0
	public static double D65[] = new double[3];
	public static double D65_100[] = new double[3];		// D65 at Y = 100.0
	public static double D75[] = new double[3];
	public static double D75_100[] = new double[3];		// D75 at Y = 100.0
	public static double E[] = new double[3];
	public static double E_100[] = new double[3];		// Equal energy "white" at Y = 100

	// Conversion Yxy to XYZ
	public static native void Yxy2XYZ(double xyz[], double Yxy[]);

	public static native void XYZ2Yxy(double Yxy[], double xyz[]);

	// Conversion XYZ to Lab
	public static native void XYZ2Lab(double wht[], double Lab[], double xyz[]);

	public static native void Lab2XYZ(double wht[], double xyz[], double Lab[]);

	// Conversion XYZ to Luv
	public static native void XYZ2Luv(double wht[], double Luv[], double xyz[]);

	public static native void Luv2XYZ(double wht[], double xyz[], double Luv[]);

	// Conversion XYZ to LChuv
	public static native void XYZ2LChuv(double wht[], double LChuv[], double xyz[]);

	public static native void LChuv2XYZ(double wht[], double xyz[], double LChuv[]);

	// Conversion XYZ to LCh
	public static native void XYZ2LCh(double wht[], double LCh[], double xyz[]);

	public static native void LCh2XYZ(double wht[], double xyz[], double LCh[]);

	// Conversion XYZ to DIN99 coordinates
	public static native void XYZ2DIN99(double wht[], double DIN99[], double xyz[]);

	// Convert DIN99 to XYZ
	public static native void DIN992XYZ(double wht[], double xyz[], double DIN99[]);

	// Conversion XYZ to CIE 1960 UCS coordinates
	public static native void XYZ21960UCS(double s1960UCS[], double xyz[]);

	public static native void S1960UCS2XYZ(double xyz[], double s1960UCS[]);

	// Conversion XYZ to CIE 1976 UCS coordinates
	public static native void XYZ21976UCS(double s1976UCS[], double xyz[]);

	public static native void S1976UCS2XYZ(double xyz[], double s1976UCS[]);

	// Lookup a color temperature
	public static native double XYZ2cct(double ctXYZ[], int itype, int otype, double XYZ[], boolean vct);

	/* Input temp and return XYZ */
	public static native void cct2XYZ(double XYZ[], int itype, int otype, boolean vct, double ct, double Y);

    public static native int wl2rgb(double wl, double gamma);

    /* Convert Yxy to an opaque display rgb int */
    public static int Yxy2rgbd(double Yxy[], double desat) {
        // A scratch XYZ array is allocated on every call.
        double xyz[] = new double[3];
        Yxy2XYZ(xyz, Yxy);
        return XYZ2rgbd(xyz, desat);
    }
    public static native int XYZ2rgbd(double XYZ[], double desat);

	public static native int XYZ2sRGB(double wht[], double rgb[], double xyz[]);
	
	// Delta E between two XYZ values, relative to white wht
	public static native double    XYZDE76(double wht[], double xyz0[], double xyz1[]);
	
	public static native double    XYZDE94(double wht[], double xyz0[], double xyz1[]);
	
	public static native double    XYZDE94t(double wht[], double xyz0[], double xyz1[]);
	
    // DIN99 color space
    public static native double    XYZDEDIN99(double wht[], double xyz0[], double xyz1[]);
	
	// CMC
	public static native double    XYZDECMC1(double wht[], double xyz0[], double xyz1[]);
	
	public static native double    XYZDECMC2(double wht[], double xyz0[], double xyz1[]);

    // CIEDE2000
    public static native double    XYZDE2K(double wht[], double xyz0[], double xyz1[]);

	// Convert RGB to video RGB
	public static native void RGB2VidRGB(double vrgb[], double rgb[]);

	// Inverse
	public static native void VidRGB2RGB(double rgb[], double vrgb[]);

    // ========================
    // Matrix functions
	// Inversion of 3x3 matrices. Returns true on failure.
	public static native boolean Inverse3x3(double out[][], double in[][]);

    /* out = val - ref */
    public static void ary3diff(double out[], double val[], double ref[]) {
        out[0] = val[0] - ref[0];
        out[1] = val[1] - ref[1];
        out[2] = val[2] - ref[2];
    }

    /* out = del + ref */
    public static void ary3sum(double out[], double del[], double ref[]) {
        out[0] = del[0] + ref[0];
        out[1] = del[1] + ref[1];
        out[2] = del[2] + ref[2];
    }

    /* LCh difference, with the hue difference wrapped to -180..180 */
    public static void LCHdiff3(double out[], double val[], double ref[]) {
        out[0] = val[0] - ref[0];
        out[1] = val[1] - ref[1];
        out[2] = val[2] - ref[2];
        // This wraps the hue difference into (−180, 180]. With hue 350 against 10, the raw
        // difference of 340 becomes −20.
        if (out[2] > 180.0)
            out[2] -= 360.0;
        else if (out[2] <= -180.0)
            out[2] += 360.0;
    }

    // Compute the difference between ref and meas represented in RGB (or CMY) space,
    // and return it in val[0..2], with the DE76 in val[3].
    // if chromaOnly is set, ignore any brightness difference between "ref" and "meas".
    // Return:
    //           0 - no problem
    //           1 - Failed because white is bad
    //           2 - Colorants form invalid matrix
    public static int compRGBCMYadjust(
        double val[], CMA.MeasRefs mrefs, boolean docmy, boolean chromaOnly) {

        // Every colorant and patch is divided by the white Y so that white maps to Y = 1. A white
        // Y below 1e-9 would blow up those divisions, so the function fails early and leaves val
        // untouched.
        double scl = mrefs.white.XYZ[1];	// Make sure we're working with media normalized independent numbers.
        if (scl < 1e-9) {
            Logd(1,"compRGBCMYadjust: white is bad");
            return 1;	// Failed because white is bad
        }

        double rgbxyz[][] = new double[3][3];		// RGB colorant XYZ combination
        if (docmy) {
            if (mrefs.cyan != null && mrefs.cyan.XYZ_v) {
                rgbxyz[0][0] = mrefs.cyan.XYZ[0]/scl;	// Make sure we're working with media normalized independent numbers.
                rgbxyz[0][1] = mrefs.cyan.XYZ[1]/scl;
                rgbxyz[0][2] = mrefs.cyan.XYZ[2]/scl;
            } else {
                // Fixed fallback colorant values are used whenever a measured patch is null or not
                // flagged XYZ_v.
                rgbxyz[0][0] = 0.120;
                rgbxyz[0][1] = 0.180;
                rgbxyz[0][2] = 0.480;
            }

            if (mrefs.magenta != null && mrefs.magenta.XYZ_v) {
                rgbxyz[1][0] = (mrefs.magenta.XYZ[0]/scl);	// Make sure we're working with media normalized independent numbers.
                rgbxyz[1][1] = (mrefs.magenta.XYZ[1]/scl);
                rgbxyz[1][2] = (mrefs.magenta.XYZ[2]/scl);
            } else {
                rgbxyz[1][0] = 0.380;
                rgbxyz[1][1] = 0.190;
                rgbxyz[1][2] = 0.200;
            }

            if (mrefs.yellow != null && mrefs.yellow.XYZ_v) {
                rgbxyz[2][0] = (mrefs.yellow.XYZ[0]/scl);	// Make sure we're working with media normalized independent numbers.
                rgbxyz[2][1] = (mrefs.yellow.XYZ[1]/scl);
                rgbxyz[2][2] = (mrefs.yellow.XYZ[2]/scl);
            } else {
                rgbxyz[2][0] = 0.760;
                rgbxyz[2][1] = 0.810;
                rgbxyz[2][2] = 0.110;
            }
        } else {
            if (mrefs.red != null && mrefs.red.XYZ_v) {
                rgbxyz[0][0] = (mrefs.red.XYZ[0]/scl);	// Make sure we're working with media normalized independent numbers.
                rgbxyz[0][1] = (mrefs.red.XYZ[1]/scl);
                rgbxyz[0][2] = (mrefs.red.XYZ[2]/scl);
            } else {
                // The RGB fallbacks are the sRGB red, green and blue primaries in XYZ at white Y =
                // 1.
                rgbxyz[0][0] = 0.412385;
                rgbxyz[0][1] = 0.212643;
                rgbxyz[0][2] = 0.019325;
            }

            if (mrefs.green != null && mrefs.green.XYZ_v) {
                rgbxyz[1][0] = (mrefs.green.XYZ[0]/scl);	// Make sure we're working with media normalized independent numbers.
                rgbxyz[1][1] = (mrefs.green.XYZ[1]/scl);
                rgbxyz[1][2] = (mrefs.green.XYZ[2]/scl);
            } else {
                rgbxyz[1][0] = 0.357587;
                rgbxyz[1][1] = 0.715167;
                rgbxyz[1][2] = 0.119186;
            }

            if (mrefs.blue != null && mrefs.blue.XYZ_v) {
                rgbxyz[2][0] = (mrefs.blue.XYZ[0]/scl);	// Make sure we're working with media normalized independent numbers.
                rgbxyz[2][1] = (mrefs.blue.XYZ[1]/scl);
                rgbxyz[2][2] = (mrefs.blue.XYZ[2]/scl);
            } else {
                rgbxyz[2][0] = 0.180485;
                rgbxyz[2][1] = 0.072189;
                rgbxyz[2][2] = 0.950526;
            }
        }

        double irgbxyz[][] = new double[3][3];		// Inverted matrix

        // A true return means the colorants are singular (for example two identical primaries), so
        // no adjustment is possible.
        if (Inverse3x3(irgbxyz, rgbxyz)) {
            Logd(1,"compRGBCMYadjust: Inverse3x3 failed - colorants form bad set");
            return 2;
        }

        double V[][] = new double[2][3];				// Ref, Meas Colorimetic values
        double gV[][] = new double[2][3];				// Ref, Meas normalized Colorimetic values

        for (int i = 0; i < 2; i++) {
            CIL.Ipatch pp;  
            if (i == 0)
                pp = mrefs.ref;
            else
                pp = mrefs.meas;
    
            for (int j = 0; j < 3; j++) {
                // mrefs.ref and mrefs.meas are dereferenced without a null check, so both must be
                // present.
                V[i][j] = pp.XYZ[j];		// [Ref, Meas]
            }
        }

        // If we are only interested in what the chromaticity changes, then 
        // simply adjust the Ref and Meas luminance the same before calculating the adjustment.
        if (chromaOnly) {
            // Both patches are scaled to the mean Y. With Y ref 40 and meas 60, avgY is 50, ref is
            // scaled ×1.25 and meas ×0.833. Only chromaticity then differs. A patch with Y ≤ 1e-6
            // is left unscaled to avoid dividing by near zero.
            double avgY = 0.5 * (V[0][1] + V[1][1]);
            for (int i = 0; i < 2; i++) {
                double nY = V[i][1];
                if (nY > 1e-6) {
                    for (int j = 0; j < 3; j++) {
                        V[i][j] *= avgY/nY;
                    }
                }
            }
        }

        // return  dE for input, not used for RGB adjust.
        val[3] = XYZDE76(mrefs.white.XYZ, V[0], V[1]);

        // Make the colorimetric values media relative
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                gV[i][j] = V[i][j]/scl;		// [Ref, Meas]
            }
        }

        // Apply inverted colorant matrix to get gamma corrected RGB triplet.
        double grgb[][] = new double[2][3];		// Ref, Meas gamma corrected rgb values
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                // The colorants are stored one per row (rgbxyz[colorant][X,Y,Z]), so XYZ = rgb ·
                // rgbxyz as a row vector. The inverse is applied the same way: rgb[j] = Σk gV[k] ·
                // irgbxyz[k][j].
                grgb[i][j]  = irgbxyz[0][j] * gV[i][0];		// [Ref, Meas]
                grgb[i][j] += irgbxyz[1][j] * gV[i][1];		// [Ref, Meas]
                grgb[i][j] += irgbxyz[2][j] * gV[i][2];		// [Ref, Meas]
            }

            // Apply gamma function
            for (int j = 0; j < 3; j++) {
                // This is the sRGB-form encode: linear ×12.92 below the threshold, 1.055·x^(1/2.4)
                // − 0.055 above it. Negative linear values stay negative through the linear
                // branch.
                if (grgb[i][j] <= 0.003040247678018576)
                    grgb[i][j] *= 12.92;
                else
                    grgb[i][j] = 1.055 * Math.pow(grgb[i][j], (1.0/2.4)) - 0.055;
            }
        }

        // Scale to 0.0 - 100.0
        for (int j = 0; j < 3; j++) {
            // The result is ref minus meas in encoded units ×100. Ref 0.60 and meas 0.52 give 8.0.
            // The result is then clamped to ±50. val must hold at least 4 entries.
            val[j] = 100.0 * (grgb[0][j]- grgb[1][j]);

            // Limit to some sensible maximum value
            if (val[j] > 50.0)
                val[j] = 50.0;
            else if (val[j] < -50.0)
                val[j] = -50.0;
        }

        return 0;
    }

    /* Convert from RGB to HSV */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,V are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
	public static void RGB2HSV(double hsv[], double rgb[]) {
        double cmax = -1e38, cmin = 1e38;
        int maxi = -1;

        for (int i = 0; i < 3; i++) {
            // Strict comparisons mean ties keep the first index, so equal R and G count as
            // red-max. The ±1e38 start values let any real component replace them.
            if (rgb[i] > cmax) {
                cmax = rgb[i];
                maxi = i;
            }
            if (rgb[i] < cmin)
                cmin = rgb[i];
        }

        double C = cmax - cmin;
        double H, S, V;

        if (C == 0.0)		/* Hue is not defined */
            H = 0.0;
        else if (maxi == 0)		/* Red */
            H = (rgb[1] - rgb[2])/C;
        else if (maxi == 1)	/* Green */
            H = 2.0 + ((rgb[2] - rgb[0])/C);
        else 					/* Blue */
            H = 4.0 + ((rgb[0] - rgb[1])/C);

        if (H < 0.0)
            H += 6.0;

        V = cmax;
        // With V ≤ 0 (black) the saturation is undefined, so it is set to zero instead of dividing
        // by zero.
        if (V <= 0.0)
            S = 0.0;
        else
            S = C/V;

        hsv[0] = 60.0 * H;
        hsv[1] = 100.0 * S;
        hsv[2] = 100.0 * V;
    }

    /* Convert from HSV to RGB */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,V are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
    public static void HSV2RGB(double rgb[], double hsv[]) {
        double H = hsv[0]/60.0;
        double S = hsv[1]/100.0;
        double V = hsv[2]/100.0;
        double C, X, m;

        C = V * S;
        // In Java, % keeps the sign of H, so hues outside 0..360 do not select a sector and fall
        // to the last branch. Exactly 360 also lands there, with X = 0, which gives pure red. For
        // (120, 100, 100), H = 2 and C = 1, which gives (0, 1, 0).
        X = C * (1.0 - Math.abs(H % 2.0 - 1.0));
        if (0.0 <= H && H < 1.0) {
            rgb[0] = C; rgb[1] = X; rgb[2] = 0.0;
        } else if (1.0 <= H && H < 2.0) {
            rgb[0] = X; rgb[1] = C; rgb[2] = 0.0;
        } else if (2.0 <= H && H < 3.0) {
            rgb[0] = 0.0; rgb[1] = C; rgb[2] = X;
        } else if (3.0 <= H && H < 4.0) {
            rgb[0] = 0.0; rgb[1] = X; rgb[2] = C;
        } else if (4.0 <= H && H < 5.0) {
            rgb[0] = X; rgb[1] = 0.0; rgb[2] = C;
        } else {
            rgb[0] = C; rgb[1] = 0.0; rgb[2] = X;
        }
        m = V - C;
        for ( int i = 0; i < 3; i++) {
            rgb[i] += m;
        }
    }
	
    /* Convert from RGB to HSL */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,L are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
	public static void RGB2HSL(double hsl[], double rgb[]) {
        double cmax = -1e38, cmin = 1e38;
        int maxi = -1;

        for (int i = 0; i < 3; i++) {
            if (rgb[i] > cmax) {
                cmax = rgb[i];
                maxi = i;
            }
            if (rgb[i] < cmin)
                cmin = rgb[i];
        }

        double C = cmax - cmin;
        double H, S, L;


        if (C == 0.0)			/* Hue is not defined */
            H = 0.0;
        else if (maxi == 0)		/* Red */
            H = (rgb[1] - rgb[2])/C;
        else if (maxi == 1)	/* Green */
            H = 2.0 + ((rgb[2] - rgb[0])/C);
        else 					/* Blue */
            H = 4.0 + ((rgb[0] - rgb[1])/C);

        if (H < 0.0)
            H += 6.0;
        L  = 0.5 * (cmax + cmin);
        // Saturation is forced to zero at L = 0 or 1, where its denominator would be zero.
        if (L <= 0.0 || L >= 1.0)
            S = 0.0;
        else
            S = C/(1.0 - Math.abs(2.0 * L - 1.0));

        hsl[0] = 60.0 * H;
        hsl[1] = 100.0 * S;
        hsl[2] = 100.0 * L;
	}

    /* Convert from HSL to RGB */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,L are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
    public static void HSL2RGB(double rgb[], double hsl[]) {
        double H = hsl[0]/60.0;
        double S = hsl[1]/100.0;
        double L = hsl[2]/100.0;
        double C, X, m;

        C = (1.0 - Math.abs(2.0 * L - 1.0)) * S;
        X = C * (1.0 - Math.abs(H % 2.0 - 1.0));
        if (0.0 <= H && H < 1.0) {
            rgb[0] = C; rgb[1] = X; rgb[2] = 0.0;
        } else if (1.0 <= H && H < 2.0) {
            rgb[0] = X; rgb[1] = C; rgb[2] = 0.0;
        } else if (2.0 <= H && H < 3.0) {
            rgb[0] = 0.0; rgb[1] = C; rgb[2] = X;
        } else if (3.0 <= H && H < 4.0) {
            rgb[0] = 0.0; rgb[1] = X; rgb[2] = C;
        } else if (4.0 <= H && H < 5.0) {
            rgb[0] = X; rgb[1] = 0.0; rgb[2] = C;
        } else {
            rgb[0] = C; rgb[1] = 0.0; rgb[2] = X;
        }
        // The offset m lifts all channels so that their mid-range equals L.
        m = L - 0.5 * C;
        for ( int i = 0; i < 3; i++) {
            rgb[i] += m;
        }
    }

    /* Convert from RGB to HSI */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,I are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
	public static void RGB2HSI(double hsi[], double rgb[]) {
        double cmax = -1e38, cmin = 1e38;
        int maxi = -1;

        for (int i = 0; i < 3; i++) {
            if (rgb[i] > cmax) {
                cmax = rgb[i];
                maxi = i;
            }
            if (rgb[i] < cmin)
                cmin = rgb[i];
        }

        double C = cmax - cmin;
        double H, S, I;


        if (C == 0.0)			/* Hue is not defined */
            H = 0.0;
        else if (maxi == 0)		/* Red */
            H = (rgb[1] - rgb[2])/C;
        else if (maxi == 1)		/* Green */
            H = 2.0 + ((rgb[2] - rgb[0])/C);
        else 					/* Blue */
            H = 4.0 + ((rgb[0] - rgb[1])/C);

        if (H < 0.0)
            H += 6.0;

        I  = (1.0/3.0) * (rgb[0] + rgb[1] + rgb[2]);
        if (I <= 0.0)
            S = 0.0;
        else
            S = 1.0 - cmin/I;

        hsi[0] = 60.0 * H;
        hsi[1] = 100.0 * S;
        hsi[2] = 100.0 * I;
	}

    /* Convert from HSI to RGB */
	/* R,G,B are in the range 0..1.0, H is 0..360, S,I are 0..100.0 */
	/* This does not account for fact that R,G,B are other than sRGB */
    public static void HSI2RGB(double rgb[], double hsi[]) {
        double H = hsi[0]/60.0;
        double S = hsi[1]/100.0;
        double I = hsi[2]/100.0;
        double Z, C, X, m;

        Z = 1.0 - Math.abs(H % 2.0 - 1.0);
        // Chroma is split over 1 + Z so that after the ×3 below the channel mean equals I. Red (0,
        // 100, 33.3) round-trips to (1, 0, 0). With S = 0 every channel is just I.
        C = I * S/(1.0 + Z);
        X = C * Z;

        if (0.0 <= H && H < 1.0) {
            rgb[0] = C; rgb[1] = X; rgb[2] = 0.0;
        } else if (1.0 <= H && H < 2.0) {
            rgb[0] = X; rgb[1] = C; rgb[2] = 0.0;
        } else if (2.0 <= H && H < 3.0) {
            rgb[0] = 0.0; rgb[1] = C; rgb[2] = X;
        } else if (3.0 <= H && H < 4.0) {
            rgb[0] = 0.0; rgb[1] = X; rgb[2] = C;
        } else if (4.0 <= H && H < 5.0) {
            rgb[0] = X; rgb[1] = 0.0; rgb[2] = C;
        } else {
            rgb[0] = C; rgb[1] = 0.0; rgb[2] = X;
        }
        m = I * (1.0 - S);
        for ( int i = 0; i < 3; i++) {
            rgb[i] = 3.0 * rgb[i] + m;
        }
    }

    /* Create opaque byte ordered int from float 0..1 rgb */
	public static int   rgb(float rgb[]) {
        // This packs an opaque ARGB int. Components must lie in 0..1; nothing here clamps them,
        // and out-of-range values carry into the neighbouring byte. Adding 0.5 rounds, so 0.5
        // becomes 128.
        return 0xff000000
                  + (((int)(rgb[0] * 255.0f + 0.5f)) << 16)
                  + (((int)(rgb[1] * 255.0f + 0.5f)) << 8)
                  + (((int)(rgb[2] * 255.0f + 0.5f)) << 0);
	}

    /* Create opaque byte ordered int from double 0..1 rgb */
	public static int   rgb(double rgb[]) {
	
        return 0xff000000
                  + (((int)(rgb[0] * 255.0 + 0.5)) << 16)
                  + (((int)(rgb[1] * 255.0 + 0.5)) << 8)
                  + (((int)(rgb[2] * 255.0 + 0.5)) << 0);
	}

    /* Create opaque byte ordered int from float 0..1 rgb and scale */
	public static int   irgb(float scale, float rgb[]) {
        // The product of scale and each component must stay within 0..1, for the same packing
        // reason.
        return 0xff000000
                  + (((int)(rgb[0] * scale * 255.0f + 0.5f)) << 16)
                  + (((int)(rgb[1] * scale * 255.0f + 0.5f)) << 8)
                  + (((int)(rgb[2] * scale * 255.0f + 0.5f)) << 0);
	}

    /* Create opaque byte ordered int from double 0..1 rgb and scale */
	public static int   irgb(float scale, double rgb[]) {
        return 0xff000000
                  + (((int)(rgb[0] * scale * 255.0 + 0.5)) << 16)
                  + (((int)(rgb[1] * scale * 255.0 + 0.5)) << 8)
                  + (((int)(rgb[2] * scale * 255.0 + 0.5)) << 0);
	}

    /* Create opaque byte ordered int from double 0..1 rgb and scale */
	public static int   irgb(double scale, double r, double g, double b) {
        return 0xff000000
                  + (((int)(r * scale * 255.0 + 0.5)) << 16)
                  + (((int)(g * scale * 255.0 + 0.5)) << 8)
                  + (((int)(b * scale * 255.0 + 0.5)) << 0);
	}

    /* Given a normal opaque int color, return a contrasting color */
    public static int contrast_rgb(int irgb) {

        double[] rgb = new double[3];

        rgb[0] = 0xff & (irgb >> 0);
        rgb[1] = 0xff & (irgb >> 8);
        rgb[2] = 0xff & (irgb >> 16);

        rgb[0] = rgb[0]/255.0;
        rgb[1] = rgb[1]/255.0;
        rgb[2] = rgb[2]/255.0;

        XYZ2Lab(D50, rgb, rgb);

        if (rgb[0] >= 50.0) {
            return 0;
        } else
            return 0xffffff;
    }

	/* Illuminant and observer selectors */
	public static int icxIT_Dtemp;
	public static int icxIT_Ptemp;
	public static int icxOT_CIE_1931_2;
	public static int icxOT_CIE_1964_10;

    /* Class initialization */
    public static void ClassInit() {
        // The CL natives are set up before SCSpace, because SCSpace initialisation calls the CL
        // conversions.
        classinit();
        SCSpace.classinit();
    }

    private static native void classinit();

    /* Fill the list with the available video patterns */
    public static void getVidPatList(ArrayList<String> rary) {
        Logd(1,"getVidPatList called");
        int rv = fillVidPatList(rary);
        if (rv != 0) {
            Logd(1, "getVidPatList returned %d", rv);
        }
    }

    private static native int fillVidPatList(ArrayList<String> rary);

	public static native double spec2ARPANSAUVexp(CIL.Ispect spec);

	public static native double spec2TLCI2012(int cri_ix[], CIL.Ispect spec);

	public static native double spec2CRI(int cri_ix[], double SR[], CIL.Ispect spec);

	public static native void spec2DENM(double d[], CIL.Ispect spec);

	public static native void spec2DENT(double d[], CIL.Ispect spec);

	public static native void spec2DENISO(double d[], CIL.Ispect spec);

	public static native void spec2DENE(double d[], CIL.Ispect spec);

	public static native void spec2DENA(double d[], CIL.Ispect spec);

	public static native int spec2TM3015(double XYZ[], double lut[][][], CIL.Ispect spec);

    /* List of RGB patch generators */
    public static class TPGid {

        /* Return a list of available patch generators ( ready to be used with TPG() ) */
        public static void getTPGList(ArrayList<TPGid> rary) {
        	Logd(1,"TPGid.getTPGList called");
            int rv = fillTPGList(rary);
            if (rv != 0) {
            	Logd(1, "TPGid fillTPGList returned %d", rv);
            }
        }

        public boolean same_as(TPGid id) {
            // A null name or ip never matches, not even against the same object. Both name and ip
            // must be equal.
            return id != null && name != null && id.name != null && name.equals(id.name)
					&& ip != null && id.ip != null && ip.equals(id.ip);
        }

        public String toString() {
            return name;
        }

        public String name;		/* Human readable name */
        public String ip;	/* IP address */

        private static native int fillTPGList(ArrayList<TPGid> out);
	}

    /* Patch generator */
    public static class TPG {

        TPG(TPGid id, double width, double height, double hoff, double voff, boolean blackbg) {
        	Logd(1,"TPG constructor called");
            init(id.name, id.ip, width, height, hoff, voff, blackbg);
            // An nctx of zero after init marks a failed native setup; is_valid reports it. The id
            // passed in must not be null.
            if (nctx == 0) {
            	Logd(1,"TPG iinit failed");
            }
        }

        public boolean is_valid() { return nctx != 0; }

        @Override
        protected void finalize() throws Throwable {
            try {
                del();
            } finally {
                super.finalize();
            }
        }

        private native void init(String name, String config, double width,
								 double height, double hoff, double voff, boolean blackbg);
		native void del();

        /* Select the video pattern */
        native int setvpat(int vpatCount);

        /* Set RGB color */
		native int setcolor(double r, double g, double b);

		/* Set patch window */
		native int setpatchwin(double x, double y, double dx, int wix);

		private long nctx;
	}

	/* A BT.1886 curve wrapper */
	public static class Bt1886 {

		/* wp[] = white point, bp[] = black point */
		public Bt1886(double wp[], double bp[], float outprop, double gamma, boolean effgamma) {
            init(wp,bp,outprop,gamma,effgamma);
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                del();
            } finally {
                super.finalize();
            }
        }

        private native int init(double wp[], double bp[], double outprop, double gy, boolean effgamma);
		
		private native void del();
		
		public native void fwdCurve(double out[], double in[]);

		public native void bwdCurve(double out[], double in[]);

		/* White point adjust */
		public native void wpAdjust(double out[], double in[]);
		
		/* Inverse of white point adjust */
		public native void invWpAdjust(double out[], double in[]);
		
		private long nctx;
	}

	/* Chromaticity locus interface */
	public static class ChromLocus {

		/* xy or uv selection */
		public static int ISxy = 0;
		public static int ISuv = 1;
		
		public static int IS_none = 0;
		public static int IS_sp = 1;
		public static int IS_D = 2;
		public static int IS_P = 3;

		ChromLocus(int lotype, int obtype, int pcs) {
			init(lotype, obtype, pcs);
		}
		
		public native int segments(double out[], double discont[], RectF bb);

		/**
		 * This skips native init and leaves nctx at zero. ChromLocusK uses it and forwards its
		 * overridden calls to the wrapped locus.
		 */
		ChromLocus() {}

		private native int init(int lotype, int obtype, int pcs);

		public native boolean isill();

		/* Given a wavelength or temperature, return the locus point */
		public native void xy(double xy[], double xy_n[], double rgb[], double wl);

		/* Given a wavelength or temperature, return the distance along the locus */
		public native void dist(double d[], double wl);

		/* Return the locus range */
		public native void range(double out[], double wl[]);

		/* Given a distance along the locus, return the wavelength or temperature */
		public native void wl(double wl[], double dist);

		private long nctx;
	}

	/* Locus that takes temperatures in Kelvin and uses a locus parametrized in mired */
	public static class ChromLocusK extends ChromLocus {
		private final static String TAG = "ChromLocusK";

		ChromLocus cl;   // The underlying locus

		ChromLocusK(ChromLocus cl) {
			this.cl = cl;

			double[] drange = new double[2];
			cl.range(null, drange);
			// The reflection point is the sum of the two range ends returned by the wrapped locus.
			dbase = drange[0] + drange[1];
		}

		@Override
		public void xy(double xy[], double xy_n[], double rgb[], double wl) {
			// Kelvin and mired are reciprocal (1e6 / value), so 6500 K is about 153.8 mired. A
			// temperature of zero is not allowed.
			cl.xy(xy, xy_n, rgb, 1000000.0/wl); /* Convert between mired and Kelvin */
		}

		@Override
		public void dist(double d[], double wl) {
			cl.dist(d, 1000000.0/wl); /* Convert between mired and Kelvin */
			// Mired falls as Kelvin rises, so distance is reflected about dbase to make it grow
			// with Kelvin. The wl method applies the same reflection before converting back.
			d[0] = dbase - d[0];
			/* Distance runs the other way in Kelvin */
		}

		@Override
		public void wl(double wl[], double dist) {
			cl.wl(wl, dbase - dist);
			wl[0] = 1000000.0/wl[0]; /* Convert between mired and Kelvin */
		}

		private double dbase;
	}

    /* Named color palette */
    public static class NamedColor {

        // Set when the palette list needs to be rescanned
        static boolean rescan = false;

        // Call this if we know a named color file has been written
        public static void doRescan() {
        	rescan = true;
        }

        // Return a list of usable Named Color palettes
        public static ArrayList<NamedColor> getPaletteList() {

            // The Downloads observer is created lazily and only once.
            if (fo == null) {
                fo = new DownloadObserver();
                fo.startWatching();
            }

            // The same list object is returned on every call and is refilled in place on a rescan,
            // so callers holding it see the refill. Any Downloads change sets rescan, which makes
            // the next call rescan.
            if (ncplist == null || rescan) {
                if (ncplist == null)
                    ncplist = new ArrayList<NamedColor>();
                fillNCPList(ncplist);
                rescan = false;
            }
            return ncplist;
        }

        public String toString() {
            return desc;
        }

        public int getId() {
            return hash;
        }

        public int 		hash;
        public String 	desc;		/* Description */
        public String	filename;

        // Observer of the Downloads directory
        private static DownloadObserver fo;
        /* Our actual named color palette list */
        private static ArrayList<NamedColor> ncplist;

        NamedColor() {}

        private static class DownloadObserver extends FileObserver {

            private final static String spath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            DownloadObserver() {
                super(spath, FileObserver.MODIFY | FileObserver.MOVED_TO | FileObserver.CREATE);
                Logd(2,"################# DownloadObserver monitoring '%s'", spath);
                startWatching();
            }

            @Override
            public void onEvent(int event, String path) {
                Logd(2,"################# DownloadObserver got event %d ###############", event);
                // Any modify, create or move-in event in Downloads forces the next getPaletteList
                // call to refill the list.
                NamedColor.rescan = true;

            }
        }

        /* Fill the list with available palettes */
        private static native int fillNCPList(ArrayList<NamedColor> rary);

        @Override
        protected void finalize() throws Throwable {
            try {
                del();
            } finally {
                super.finalize();
            }
        }
        private native void del();

        // Find the closest color in the palette
        public native int closest(String colorName[], double xyz[], double rgb[], double docdde[],
				CIL.Ispect spectra);

        private long nctx;
	}



	// The supported RGB colorspaces.
	public enum SCSpace {

        None(0,R.string.cl_scspace_none, R.string.cl_scspace_none),
        sRGB(1),            /* sRGB */
        AdobeRGB1998(2),    /* Adobe RGB (1998) */
        ProPhoto(3),		/* ProPhoto */
        EBU3213(4),        /* EBU 3213 */
        SMPTERP145(5),      /* SMPTE RP 145 */
        BT709(6),           /* BT709 */
        BT2020(7),          /* BT2020 */
        SMPTE431(8),        /* SMPTE 431 */
        Measured(256,R.string.cl_scspace_measured, R.string.cl_scspace_measured_s),
        Custom(257,R.string.cl_scspace_custom, R.string.cl_scspace_custom_s)
        ;

        private final int id;
        private double Yxy[][];
        private double pow;
        private double slope;
        private double thr;
        private double off;
        private double sYxy[][];
        public double[][] getYxy() {
            return Yxy;
        }
        public double[][] getsYxy() {
            return sYxy;
        }
        public double getPow() {
            return pow;
        }
        public double getSlope() {
            return slope;
        }
        public double getThr() {
            return thr;
        }
        public double getOff() {
            return off;
        }

        /**
         * Copy of the values() array.
         */
        private static final SCSpace[] vals = values();
        /**
         * These ranges depend on the declaration order above. gam covers None up to but not
         * including Measured (ordinals 0..8, length 9). rgb covers sRGB through Custom (ordinals
         * 1..10, length 10). Reordering or inserting constants shifts them.
         */
        public static final int length = vals.length - 1;
        public final static int gam_start = None.ordinal();
        public final static int gam_end = Measured.ordinal();
        public final static int gam_length = gam_end - gam_start;
        public final static int rgb_start = sRGB.ordinal();
        public final static int rgb_end = Custom.ordinal() + 1;
        public final static int rgb_length = rgb_end - rgb_start;
        private String desc;		    /* Long description of enum object */
        private String sdesc;		    /* Short description of enum object */
        private int sel;                /* Native selector */
        public final int o() {
            return ordinal();
        }
        /**
         * There is no range check; an index outside 0..vals.length-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SCSpace get(int i) {
            return vals[i];
        }

        SCSpace(int id) {
            this.id = id;
            desc = null;
        }
        SCSpace(int id, int rid, int srid) {
            this.id = id;
            // This runs during enum class initialisation, so CMA.getInstance() must already return
            // an instance the first time SCSpace is touched.
            desc = CMA.getInstance().getResources().getString(rid);
            sdesc = CMA.getInstance().getResources().getString(srid);
        }
        public int getId() {
            return id;
        }
        public static SCSpace fromId(int id, SCSpace def) {
            for (SCSpace s : SCSpace.vals) {
                if (s.id == id)
                    return s;
            }
            // An unknown id falls back to the caller's default and never throws.
            return def;
        }

        public final int getSel() {
            return sel;
        }
        @Override
        public final String toString() {
            return desc;
        }
        public final String toShortString() {
            return sdesc;
        }

        // Native selector values
        private static native void nclassinit();
        public static int sel_none;
        public static int sel_sRGB;
        public static int sel_AdobeRGB1998;
        public static int sel_ProPhoto;
        public static int sel_EBU3213;
        public static int sel_SMPTERP145;
        public static int sel_BT709;
        public static int sel_BT2020;
        public static int sel_SMPTE431;

        /* Set the selectors, and compute the primaries and secondaries */
        private static void classinit() {
            // This must run first, because it sets the sel_* statics that the assignments below
            // copy into each constant.
            nclassinit();
            None.sel = sel_none;
            sRGB.sel = sel_sRGB;
            AdobeRGB1998.sel = sel_AdobeRGB1998;
            ProPhoto.sel = sel_ProPhoto;
            EBU3213.sel = sel_EBU3213;
            SMPTERP145.sel = sel_SMPTERP145;
            BT709.sel = sel_BT709;
            BT2020.sel = sel_BT2020;
            SMPTE431.sel = sel_SMPTE431;
            Measured.sel = sel_none;
            Custom.sel = sel_none;
            // Only constants with a real native selector get primaries. None, Measured and Custom
            // share sel_none and are skipped, so their Yxy and sYxy stay null and they cannot be
            // passed to SCSTrans.
            for (SCSpace s : vals) {
                if (s.sel == sel_none)
                    continue;
                // Rows 0..2 hold the three primaries and row 3 the white point. SCSTrans reads the
                // white point from row 3.
                s.Yxy = new double[4][3];
                s.GetSCS(s.sel);
                s.sYxy = new double[3][3];
                double xyz[] = new double[3];
                // Each secondary is the sum of the two other primaries
                for (int j = 0; j < 3; j++) {
                    int j1;
                    int j2;
                    if ((j1 = j - 1) < 0)
                        j1 += 3;
                    if ((j2 = j + 1) > 2)
                        j2 -= 3;
                    Yxy2XYZ(xyz, s.Yxy[j1]);
                    s.sYxy[j][0] = xyz[0];
                    s.sYxy[j][1] = xyz[1];
                    s.sYxy[j][2] = xyz[2];
                    Yxy2XYZ(xyz, s.Yxy[j2]);
                    s.sYxy[j][0] += xyz[0];
                    s.sYxy[j][1] += xyz[1];
                    s.sYxy[j][2] += xyz[2];
                    XYZ2Yxy(s.sYxy[j], s.sYxy[j]);
                }
            }
        }

        public static SCSpace fromSel(int sel) {
            for (SCSpace s : vals) {
                // Measured and Custom also carry sel_none, but None is declared first, so
                // fromSel(sel_none) returns None.
                if (s.sel == sel)
                    return s;
            }
            return None;
        }

        private native void GetSCS(int sel);
    }

    // End SCSpace enum


    /* Color Space Translator */
    public static class SCSTrans {

        // Make from a SCSpace
        public SCSTrans(SCSpace cs) {
            double Yxy[][] = cs.getYxy();
            init(Yxy, cs.getPow(), cs.getSlope(), cs.getThr(), cs.getOff());
            // The white point comes from row 3 of Yxy, so the array needs four rows. An SCSpace
            // with a null Yxy cannot be used here.
            Yxy2XYZ(whiteXYZ, Yxy[3]);
        }

        public SCSTrans(double Yxy[][], double pow, double slope, double thr, double off) {
            init(Yxy, pow, slope, thr, off);
            Yxy2XYZ(whiteXYZ, Yxy[3]);
        }

        private native int init(double Yxy[][], double pow, double slope, double thr, double off);

        @Override
        protected void finalize() throws Throwable {
            try {
                del();
            } finally {
                super.finalize();
            }
        }
        private native void del();

        /* RGB to XYZ */
        public native void lookupFwd(double out[], double in[]);
        public native void lookupCurveFwd(double out[], double in[]);
        public native void lookupMatrixFwd(double out[], double in[]);

        /* XYZ to RGB */
        public native void lookupBwd(double out[], double in[]);
        public native void lookupCurveBwd(double out[], double in[]);
        public native void lookupMatrixBwd(double out[], double in[]);

        /**
         * This returns the internal array itself, so writes by a caller change this translator's
         * white point.
         */
        public double[] getWp() { return whiteXYZ; }

        private double whiteXYZ[] = new double[3];
        private long nctx;
    }

}   // End CL
