// Stand-in for the phone's AR SDK: a rigid pose, a translation and a rotation quaternion (x, y, z, w).
package com.huawei.hiar;

public class ARPose {
  private final float[] mTranslation;
  private final float[] mRotation;

  public ARPose(float[] translation, float[] rotation) {
    mTranslation = translation.clone();
    mRotation = rotation.clone();
  }

  public float tx() {
    return mTranslation[0];
  }

  public float ty() {
    return mTranslation[1];
  }

  public float tz() {
    return mTranslation[2];
  }

  public float qx() {
    return mRotation[0];
  }

  public float qy() {
    return mRotation[1];
  }

  public float qz() {
    return mRotation[2];
  }

  public float qw() {
    return mRotation[3];
  }

  /** Writes the local axis (0 = X, 1 = Y, 2 = Z), rotated into world space and scaled, at offset. */
  public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
    float[] unit = new float[3];
    unit[axis] = 1;
    float[] rotated = rotate(unit);
    for (int i = 0; i < 3; i++) {
      dest[offset + i] = rotated[i] * scale;
    }
  }

  /** v + 2w (q x v) + 2 q x (q x v), with q the quaternion's vector part. */
  private float[] rotate(float[] v) {
    float x = mRotation[0];
    float y = mRotation[1];
    float z = mRotation[2];
    float w = mRotation[3];
    float cx = 2 * (y * v[2] - z * v[1]);
    float cy = 2 * (z * v[0] - x * v[2]);
    float cz = 2 * (x * v[1] - y * v[0]);
    return new float[] {
      v[0] + w * cx + (y * cz - z * cy),
      v[1] + w * cy + (z * cx - x * cz),
      v[2] + w * cz + (x * cy - y * cx)
    };
  }
}
