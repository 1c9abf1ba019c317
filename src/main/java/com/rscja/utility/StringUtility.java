/*
 * A holder for one static constant; it has no state and no methods.
 */
package com.rscja.utility;

public class StringUtility {
   /** Prefix of the library's log tags. */
   public static final String TAG = "DeviceAPI_";
}
