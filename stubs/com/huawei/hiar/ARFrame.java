// Stand-in for the phone's AR SDK: one frame, holding what the session held when it was updated.
package com.huawei.hiar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ARFrame {
  private final List<ARTrackable> mTrackables;
  private final ARSceneMesh mSceneMesh;
  private final ARCamera mCamera;

  ARFrame(List<ARTrackable> trackables, ARSceneMesh sceneMesh, ARPose cameraPose) {
    mTrackables = new ArrayList<>(trackables);
    mSceneMesh = sceneMesh;
    mCamera = new ARCamera(cameraPose);
  }

  public <T extends ARTrackable> Collection<T> getUpdatedTrackables(Class<T> type) {
    return ARSession.ofType(mTrackables, type);
  }

  public ARSceneMesh acquireSceneMesh() {
    return mSceneMesh;
  }

  public ARCamera getCamera() {
    return mCamera;
  }
}
