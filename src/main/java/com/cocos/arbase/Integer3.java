/*
 * Immutable triple of ints used as a hash key. equals and hashCode both use all three fields, so
 * equal triples collapse into one entry in a HashSet.
 */
package com.cocos.arbase;

import java.util.Objects;

/**
 * Three ints, equal by value.
 */
public class Integer3 {
  private final int mX;
  private final int mY;
  private final int mZ;

  public Integer3(int x, int y, int z) {
    mX = x;
    mY = y;
    mZ = z;
  }

  @Override
  public boolean equals(Object other) {
    // Also false for null.
    if (!(other instanceof Integer3)) {
      return false;
    }
    Integer3 that = (Integer3) other;
    return mX == that.mX && mY == that.mY && mZ == that.mZ;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mX, mY, mZ);
  }
}
