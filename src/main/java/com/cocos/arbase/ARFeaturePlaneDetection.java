/*
 * The three plane orientations a caller may request, with ALL holding every one.
 */
package com.cocos.arbase;

import java.util.EnumSet;

public abstract class ARFeaturePlaneDetection extends ARFeature {
  public enum PlaneDetectionMode {
    HORIZONTAL_UPWARD,
    HORIZONTAL_DOWNWARD,
    VERTICAL;

    public static final EnumSet<PlaneDetectionMode> ALL = EnumSet.allOf(PlaneDetectionMode.class);
  }
}
