/*
 * Builds colour adjustments by post-concatenating 4x5 matrices onto a ColorMatrix the caller
 * passes in, so each call takes effect after whatever the matrix already holds and calls can be
 * chained. Brightness and saturation inputs are clamped to -100..100 first. Every method returns
 * without touching the matrix when its adjustment works out to exactly zero.
 */
package com.zenrarix.lighter;

import android.graphics.ColorMatrix;

public class ColorMatrixUtils {

    public static void setBrightness(ColorMatrix cm,float brightness) {
        brightness = clamp(brightness,100);
        if ( brightness == 0 ) {
            return;
        }
        // Adds the clamped value to R, G and B as a constant offset on the 0..255 channel scale,
        // so 100 lifts each colour channel by 100 while alpha is unchanged.
        cm.postConcat(new ColorMatrix(new float[] {
			1, 0, 0, 0, brightness,
			0, 1, 0, 0, brightness,
			0, 0, 1, 0, brightness,
			0, 0, 0, 1, 0,
			0, 0, 0, 0, 1}
		) );
    }
    
    public static void rotateHue(ColorMatrix cm,float hue) {
        // Only an angle of exactly 0 is skipped, so 360 degrees still builds a matrix, one that is
        // close to identity.
        float h = (float)Math.toRadians(hue);
        if ( h == 0 ) {
            return;
        }

        float cosVal = (float) Math.cos(h);
        float sinVal = (float) Math.sin(h);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Uses the luminance weights 0.213/0.715/0.072, which sum to 1. Each row's three colour
        // coefficients therefore sum to 1 at any angle: the cos terms cancel and the sin terms add
        // up to zero. As a result a grey pixel stays the same grey.
        float[] mat = new float[]
		{
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
				0f, 0f, 0f, 1f, 0f,
				0f, 0f, 0f, 0f, 1f };

        cm.postConcat(new ColorMatrix(mat));
    }

    public static void setSaturation(ColorMatrix cm, float saturation) {
        saturation = clamp(saturation,100);
        if ( saturation == 0 ) {
            return;
        }
        if ( saturation > 0 ) {
            // Positive values are tripled, so the strengthening side reaches x = 4 at +100 while
            // the weakening side stops at x = 0.
            saturation *= 3;
        }
        // Example: +50 becomes 150 and x = 2.5. At -100, x = 0, every row reduces to the weights
        // 0.3086/0.6094/0.0820 and the image turns grey.
        float x = 1+saturation/100;
        float kLumR = 0.3086f;
        float kLumG = 0.6094f;
        float kLumB = 0.0820f;
        float kLumRx = kLumR*(1-x);
        float kLumGx = kLumG*(1-x);
        float kLumBx = kLumB*(1-x);
        cm.postConcat( new ColorMatrix( new float[] {
			kLumRx+x, kLumGx, kLumBx, 0, 0,
			kLumRx, kLumGx+x, kLumBx, 0, 0,
			kLumRx, kLumGx, kLumBx+x, 0, 0,
			0f, 0f, 0f, 1f, 0f,
			0f, 0f, 0f, 0f, 1f} ) );
    }
    
    /**
     * Restricts value to [-limit, limit]; clamp(250,100) returns 100 and clamp(-250,100) returns
     * -100.
     */
    protected static float clamp(float value,float limit) {
        return Math.min(limit,Math.max(-limit,value));
    }
    
}
