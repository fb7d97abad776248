// Stand-in for the phone's AR SDK: a session that holds the trackables, camera pose and scene mesh
// its caller puts into it, and hands them out a frame at a time.
package com.huawei.hiar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ignores the context and only stores the config; update() builds frames from the caller's
 * trackables, camera pose and scene mesh, not from camera input like the SDK.
 */
public class ARSession {
  private final List<ARTrackable> mTrackables = new ArrayList<>();
  private ARPose mCameraPose = new ARPose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});
  private ARSceneMesh mSceneMesh;
  private ARConfigBase mConfig;
  private boolean mRunning;

  public ARSession(Context context) {
  }

  public void configure(ARConfigBase config) {
    mConfig = config;
  }

  public ARConfigBase getConfig() {
    return mConfig;
  }

  public void resume() {
    mRunning = true;
  }

  public void stop() {
    mRunning = false;
  }

  public ARFrame update() {
    if (!mRunning) {
      throw new IllegalStateException("session is not running");
    }
    return new ARFrame(mTrackables, mSceneMesh, mCameraPose);
  }

  public <T extends ARTrackable> Collection<T> getAllTrackables(Class<T> type) {
    return ofType(mTrackables, type);
  }

  public void addTrackable(ARTrackable trackable) {
    mTrackables.add(trackable);
  }

  public void removeTrackable(ARTrackable trackable) {
    mTrackables.remove(trackable);
  }

  public void setCameraPose(ARPose cameraPose) {
    mCameraPose = cameraPose;
  }

  public void setSceneMesh(ARSceneMesh sceneMesh) {
    mSceneMesh = sceneMesh;
  }

  static <T extends ARTrackable> Collection<T> ofType(List<ARTrackable> trackables, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (ARTrackable trackable : trackables) {
      if (type.isInstance(trackable)) {
        found.add(type.cast(trackable));
      }
    }
    return found;
  }
}
