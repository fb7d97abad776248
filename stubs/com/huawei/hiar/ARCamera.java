// Stand-in for the phone's AR SDK: the camera of one frame, at the pose the session was given.
package com.huawei.hiar;

public class ARCamera {
  private final ARPose mPose;

  ARCamera(ARPose pose) {
    mPose = pose;
  }

  public ARPose getPose() {
    return mPose;
  }

  public ARPose getDisplayOrientedPose() {
    return mPose;
  }
}
