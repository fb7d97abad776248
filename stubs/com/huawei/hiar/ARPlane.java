// Stand-in for the phone's AR SDK: a plane with the values the caller gives it.
package com.huawei.hiar;

import java.nio.FloatBuffer;

/**
 * Values stay fixed from construction and the caller sets subsumption, whereas real SDK planes get
 * these from tracking.
 */
public class ARPlane extends ARTrackable {
  public enum PlaneType { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL_FACING, UNKNOWN_FACING }

  private final PlaneType mType;
  private final ARPose mCenterPose;
  private final float mExtentX;
  private final float mExtentZ;
  private final FloatBuffer mPlanePolygon;
  private ARPlane mSubsumedBy;

  public ARPlane(PlaneType type, ARPose centerPose, float extentX, float extentZ, FloatBuffer planePolygon) {
    mType = type;
    mCenterPose = centerPose;
    mExtentX = extentX;
    mExtentZ = extentZ;
    mPlanePolygon = planePolygon;
  }

  public PlaneType getType() {
    return mType;
  }

  public ARPose getCenterPose() {
    return mCenterPose;
  }

  public float getExtentX() {
    return mExtentX;
  }

  public float getExtentZ() {
    return mExtentZ;
  }

  public FloatBuffer getPlanePolygon() {
    return mPlanePolygon;
  }

  public ARPlane getSubsumedBy() {
    return mSubsumedBy;
  }

  public void setSubsumedBy(ARPlane subsumedBy) {
    mSubsumedBy = subsumedBy;
  }
}
