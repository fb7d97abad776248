/*
 * Immutable 3D vector. subtract, multiply and project return new instances and leave this one
 * unchanged.
 */
package com.cocos.arbase;

public class Vector3 {
  private final float mX;
  private final float mY;
  private final float mZ;

  public Vector3(float x, float y, float z) {
    mX = x;
    mY = y;
    mZ = z;
  }

  public float getX() {
    return mX;
  }

  public float getY() {
    return mY;
  }

  public float getZ() {
    return mZ;
  }

  public Vector3 subtract(Vector3 other) {
    return new Vector3(mX - other.mX, mY - other.mY, mZ - other.mZ);
  }

  public Vector3 multiply(float scale) {
    return new Vector3(mX * scale, mY * scale, mZ * scale);
  }

  /**
   * This vector projected onto the given one.
   */
  public Vector3 project(Vector3 onto) {
    float dot = mX * onto.mX + mY * onto.mY + mZ * onto.mZ;
    float lengthSquared = onto.mX * onto.mX + onto.mY * onto.mY + onto.mZ * onto.mZ;
    // Scales onto by dot / lengthSquared. Projecting (1, 2, 0) onto (0, 3, 0) gives 6 / 9 × (0, 3,
    // 0) = (0, 2, 0). A zero onto gives 0 / 0, so every component is NaN.
    return onto.multiply(dot / lengthSquared);
  }

  /**
   * True when any coordinate is greater than the other's.
   */
  public boolean compareTo(Vector3 other) {
    // This is not an ordering: (1, 0, 0) and (0, 1, 0) each count as greater than the other.
    return mX > other.mX || mY > other.mY || mZ > other.mZ;
  }
}
