/*
 * Shared Random source; randomInt(n) returns 0 to n inclusive, so n must be at least 0.
 */
package com.obnezo.mw.sdk.util;

import java.util.Random;

public class MWValueUtil {
    public static final Random random = new Random();
    
    public static int randomInt(int upperLimit) {
        return random.nextInt(upperLimit + 1);
    }    
}
