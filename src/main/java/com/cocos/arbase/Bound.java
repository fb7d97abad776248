/*
 * Axis-aligned box built from a flat vertex buffer, with its corners, its centre and an equality
 * check built on Vector3.compareTo.
 */
package com.cocos.arbase;

import java.nio.FloatBuffer;

/**
 * An axis-aligned box.
 */
public class Bound {
  private final Vector3 mMin;
  private final Vector3 mMax;

  public Bound(Vector3 min, Vector3 max) {
    mMin = min;
    mMax = max;
  }

  /**
   * The box around the x, y, z triplets up to the buffer's limit.
   */
  public static Bound getBoundFrom(FloatBuffer vertices) {
    // Starting at the extremes lets the first vertex replace them. With no full triplet, min stays
    // at MAX_VALUE and max at -MAX_VALUE.
    float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    // Reads by absolute index from 0 to the limit, ignoring the buffer's position, and drops 1 or
    // 2 trailing floats. A limit of 7 reads the triplets at 0 and 3 only.
    for (int i = 0; i + 2 < vertices.limit(); i += 3) {
      for (int axis = 0; axis < 3; axis++) {
        min[axis] = Math.min(min[axis], vertices.get(i + axis));
        max[axis] = Math.max(max[axis], vertices.get(i + axis));
      }
    }
    return new Bound(new Vector3(min[0], min[1], min[2]), new Vector3(max[0], max[1], max[2]));
  }

  public Vector3 getMin() {
    return mMin;
  }

  public Vector3 getMax() {
    return mMax;
  }

  public Vector3 getCenter() {
    return new Vector3((mMin.getX() + mMax.getX()) / 2, (mMin.getY() + mMax.getY()) / 2,
        (mMin.getZ() + mMax.getZ()) / 2);
  }

  /**
   * True when both corners are equal.
   */
  public boolean compareTo(Bound other) {
    // Each compareTo is true when any coordinate is greater. Being false both ways for both
    // corners therefore means every coordinate is equal.
    return !mMin.compareTo(other.mMin) && !other.mMin.compareTo(mMin)
        && !mMax.compareTo(other.mMax) && !other.mMax.compareTo(mMax);
  }
}
