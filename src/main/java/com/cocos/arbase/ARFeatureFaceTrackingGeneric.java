/*
 * Base for face tracking over a library object of type T. After each update, callers read packed
 * float arrays of added, updated and removed faces, then per-face mesh and blend-shape arrays by
 * ref.
 */
package com.cocos.arbase;

public abstract class ARFeatureFaceTrackingGeneric<T> {
  protected final T mLib;

  public ARFeatureFaceTrackingGeneric(T lib) {
    mLib = lib;
  }

  public abstract void update();

  public abstract float[] getAddedFacesInfo();

  public abstract float[] getUpdatedFacesInfo();

  public abstract float[] getRemovedFacesInfo();

  public abstract float[] getMeshTexCoordsOf(int faceRef);

  public abstract float[] getMeshIndicesOf(int faceRef);

  public abstract float[] getMeshVerticesOf(int faceRef);

  public abstract float[] getMeshNormalsOf(int faceRef);

  public abstract float[] getBlendShapesOf(int faceRef);
}
