/*
 * Color helpers that work through "#AARRGGBB" text. An int is written as eight hex digits, and the
 * channels are cut back out with fixed substrings. They are then blended or scaled, re-encoded as
 * two digits each, and parsed with Color.parseColor. The string form of translateColor expects
 * exactly the layout that calculateColor produces.
 */
package com.lorsalix.cleanmaster.UIPresent.UIUtil;

import android.graphics.Color;

public class ColorControlUtil {

    /**
     * calculate the hex string of a color, in the form #AARRGGBB
     */
    public static String calculateColor(int color) {

        // Integer.toHexString drops leading zeros, while a negative int already gives eight
        // digits. For example, 0x0000FF00 gives "ff00", which is padded to "#0000ff00".
        String hexColor = Integer.toHexString(color);
        while (hexColor.length() < 8) {
            hexColor = '0' + hexColor;
        }

        return '#' + hexColor;
    }

    /**
     * Pads a single digit, so 10 gives "0a". A channel keeps two digits only while it stays within
     * 0..255.
     */
    public static String getHexString(int num) {

        String hexNum = Integer.toHexString(num);
        if(hexNum.length() == 1) {
            return '0'+hexNum;
        } else {
            return hexNum;
        }
    }

    /**
     * translate the color from color1 towards color2 by rate
     */
    public static int translateColor (int color1, int color2, float rate) {

        String sColor1 = ColorControlUtil.calculateColor(color1);
        String sColor2 = ColorControlUtil.calculateColor(color2);

        String sTemColor = ColorControlUtil.translateColor(sColor1, sColor2, rate);

        // Color.parseColor accepts the lower-case digits that toHexString produces.
        int result = Color.parseColor(sTemColor);

        return result;
    }

    /**
     * interpolate each channel of two "#AARRGGBB" strings, the rate is from 0 to 1
     */
    public static String translateColor(String sColor1, String sColor2, float rate) {

        String resultR = null;String resultG = null;
        String resultB = null;String resultA = null;

        // The substrings at 1, 3, 5 and 7 split the eight digits after "#" into alpha, red, green
        // and blue pairs.
        int A1 = Integer.parseInt(sColor1.substring(1, 3), 16);
        int R1 = Integer.parseInt(sColor1.substring(3, 5), 16);
        int G1 = Integer.parseInt(sColor1.substring(5, 7), 16);
        int B1 = Integer.parseInt(sColor1.substring(7), 16);

        int A2 = Integer.parseInt(sColor2.substring(1, 3), 16);
        int R2 = Integer.parseInt(sColor2.substring(3, 5), 16);
        int G2 = Integer.parseInt(sColor2.substring(5, 7), 16);
        int B2 = Integer.parseInt(sColor2.substring(7), 16);

        // Each channel is a linear blend, cast toward zero. From #ff000000 to #ffffffff at rate
        // 0.5, red is (255 - 0) * 0.5 + 0 = 127.5, stored as 127 ("7f"), giving "#ff7f7f7f". A
        // rate of 0 returns color1's channels and a rate of 1 returns color2's.
        int temA = (int)((A2-A1) * rate + A1);
        int temR = (int)((R2-R1) * rate + R1);
        int temG = (int)((G2-G1) * rate + G1);
        int temB = (int)((B2-B1) * rate + B1);

        resultA = ColorControlUtil.getHexString(temA);
        resultR = ColorControlUtil.getHexString(temR);
        resultG = ColorControlUtil.getHexString(temG);
        resultB = ColorControlUtil.getHexString(temB);

        return '#'+resultA+resultR+resultG+resultB;

    }

    /**
     * scale the alpha of the color int value with the rate ( 0 -1 )
     */
    public static int updateColorWithAlphaRate(int colorInt, float rate) {
        int result;

        //-- change the int value to Hex String with "#"
        String sColor = calculateColor(colorInt);

        int A = Integer.parseInt(sColor.substring(1, 3), 16);
        int R = Integer.parseInt(sColor.substring(3, 5), 16);
        int G = Integer.parseInt(sColor.substring(5, 7), 16);
        int B = Integer.parseInt(sColor.substring(7), 16);

        // Only alpha is scaled: alpha 255 at rate 0.4 gives 102 ("66"), while red, green and blue
        // keep their digits.
        String temA = getHexString((int) (A * rate));
        String temR = getHexString(R);
        String temG = getHexString(G);
        String temB = getHexString(B);

        String sTemColor = '#'+temA+temR+temG+temB;
        result = Color.parseColor(sTemColor);

        return result;
    }

}
