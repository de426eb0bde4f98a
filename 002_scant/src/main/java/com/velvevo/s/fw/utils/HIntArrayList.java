/*
 * Keeps ints in a backing array whose first fSize slots are in use; addInt doubles the array when
 * it is full, and containsInt scans only those slots.
 */
package com.velvevo.s.fw.utils;

import java.util.Arrays;

/**
 * A growable list of primitive ints.
 */
public class HIntArrayList {

  protected int[] fValues = new int[8];

  protected int fSize = 0;

  public void addInt(int pValue) {
    if (fSize == fValues.length) {
      // Reached only when full; the length starts at 8, so doubling gives 16, 32 and so on and
      // never zero.
      fValues = Arrays.copyOf(fValues, fSize * 2);
    }
    fValues[fSize++] = pValue;
  }

  public boolean containsInt(int pValue) {
    for (int i = 0; i < fSize; i++) {
      if (fValues[i] == pValue) {
        return true;
      }
    }
    return false;
  }
}
