/*
 * Holds the library object and the requested plane orientations, which start as ALL. The getter
 * and setter pass the set itself rather than a copy.
 */
package com.cocos.arbase;

import java.util.EnumSet;

public abstract class ARFeaturePlaneDetectionGeneric<T> extends ARFeaturePlaneDetection {
  protected final T mLib;

  protected EnumSet<PlaneDetectionMode> mPlaneDetectionMode = PlaneDetectionMode.ALL;

  public ARFeaturePlaneDetectionGeneric(T lib) {
    mLib = lib;
  }

  public EnumSet<PlaneDetectionMode> getPlaneDetectionMode() {
    return mPlaneDetectionMode;
  }

  public void setPlaneDetectionMode(EnumSet<PlaneDetectionMode> planeDetectionMode) {
    mPlaneDetectionMode = planeDetectionMode;
  }
}
