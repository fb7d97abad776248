// Stand-in for the phone's AR SDK: a tracked face with the pose and blend shapes the caller gives it.
package com.huawei.hiar;

public class ARFace extends ARTrackable {
  private final ARPose mPose;
  private final ARFaceBlendShapes mFaceBlendShapes;

  public ARFace(ARPose pose, ARFaceBlendShapes faceBlendShapes) {
    mPose = pose;
    mFaceBlendShapes = faceBlendShapes;
  }

  public ARPose getPose() {
    return mPose;
  }

  public ARFaceBlendShapes getFaceBlendShapes() {
    return mFaceBlendShapes;
  }
}
