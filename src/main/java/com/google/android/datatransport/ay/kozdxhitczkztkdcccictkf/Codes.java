/*
 * Declares three public int constants and contains no behaviour.
 */
package com.google.android.datatransport.ay.kozdxhitczkztkdcccictkf;

public final class Codes {
  public static final int CODE_ONE = -620647099;

  public static final int CODE_TWO = -1298921486;

  public static final int CODE_THREE = -2050950480;
}
