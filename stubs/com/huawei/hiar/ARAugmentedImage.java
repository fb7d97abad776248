// Stand-in for the phone's AR SDK: a tracked image with the values the caller gives it.
package com.huawei.hiar;

public class ARAugmentedImage extends ARTrackable {
  private final String mName;
  private final String mCloudImageId;
  private final float mExtentX;
  private final float mExtentZ;
  private final ARPose mCenterPose;

  public ARAugmentedImage(String name, String cloudImageId, float extentX, float extentZ, ARPose centerPose) {
    mName = name;
    mCloudImageId = cloudImageId;
    mExtentX = extentX;
    mExtentZ = extentZ;
    mCenterPose = centerPose;
  }

  public String getName() {
    return mName;
  }

  public String getCloudImageId() {
    return mCloudImageId;
  }

  public float getExtentX() {
    return mExtentX;
  }

  public float getExtentZ() {
    return mExtentZ;
  }

  public ARPose getCenterPose() {
    return mCenterPose;
  }
}
