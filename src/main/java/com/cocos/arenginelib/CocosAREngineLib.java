/*
 * Owns the AR session and five feature objects, each built with this lib. start creates a session
 * and lets plane detection and image tracking write into one world-tracking config, which is then
 * applied before the session resumes. update takes a new frame, then updates the features in a
 * fixed order. Two maps track refs, drawn from one counter.
 */
package com.cocos.arenginelib;

import android.app.Activity;

import com.huawei.hiar.ARFrame;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARTrackable;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The class the engine calls: it runs the AR session, updates the features once a frame and hands
 * out one int ref per tracked thing.
 */
public class CocosAREngineLib {
  private final Activity mActivity;
  /**
   * Null until start. update, stop and getSession depend on it.
   */
  private ARSession mSession;
  /**
   * Null until the first update, so getCameraPose and getCameraOrientedPose need one update first.
   */
  private ARFrame mFrame;

  private final AREngineFeaturePlaneDetection mPlaneDetection;
  private final AREngineFeatureImageTracking mImageTracking;
  private final AREngineFeatureFaceTracking mFaceTracking;
  private final AREngineFeatureSceneMesh mSceneMesh;
  private final AREngineFeatureObjectCloudRecognition mObjectCloudRecognition;

  /**
   * Inverse maps kept in step: addTrackableRef writes both and recycleTrackableRef removes from
   * both. The counter only rises, so a recycled ref is not handed out again.
   */
  private final Map<ARTrackable, Integer> mTrackableRefs = new HashMap<>();
  private final Map<Integer, ARTrackable> mRefTrackables = new HashMap<>();
  private int mNextRef = 0;

  public CocosAREngineLib(Activity activity) {
    mActivity = activity;
    mPlaneDetection = new AREngineFeaturePlaneDetection(this);
    mImageTracking = new AREngineFeatureImageTracking(this);
    mFaceTracking = new AREngineFeatureFaceTracking(this);
    mSceneMesh = new AREngineFeatureSceneMesh(this);
    mObjectCloudRecognition = new AREngineFeatureObjectCloudRecognition(this);
  }

  public void start() {
    // Each call builds a new session and config from the features' current settings, replacing the
    // previous session.
    mSession = new ARSession(mActivity);
    ARWorldTrackingConfig config = new ARWorldTrackingConfig(mSession);
    // The features write into the config before mSession.configure applies it, so their settings
    // must be made before start.
    mPlaneDetection.configure(config);
    mImageTracking.configure(config);
    mSession.configure(config);
    mSession.resume();
  }

  public void update() {
    // The frame is taken before any feature update, so getFrame already returns this frame while
    // they run.
    mFrame = mSession.update();
    mPlaneDetection.update();
    mImageTracking.update();
    mFaceTracking.update();
    mSceneMesh.update();
    mObjectCloudRecognition.update();
  }

  public void stop() {
    mSession.stop();
  }

  public Activity getActivity() {
    return mActivity;
  }

  public ARSession getSession() {
    return mSession;
  }

  public ARFrame getFrame() {
    return mFrame;
  }

  public AREngineFeaturePlaneDetection getPlaneDetection() {
    return mPlaneDetection;
  }

  public AREngineFeatureImageTracking getImageTracking() {
    return mImageTracking;
  }

  public AREngineFeatureFaceTracking getFaceTracking() {
    return mFaceTracking;
  }

  public AREngineFeatureSceneMesh getSceneMesh() {
    return mSceneMesh;
  }

  public AREngineFeatureObjectCloudRecognition getObjectCloudRecognition() {
    return mObjectCloudRecognition;
  }

  /**
   * The camera pose of this frame as tx, ty, tz, qx, qy, qz, qw.
   */
  public float[] getCameraPose() {
    float[] pose = new float[7];
    copyPoseToArray(mFrame.getCamera().getPose(), pose, 0);
    return pose;
  }

  public ARPose getCameraOrientedPose() {
    return mFrame.getCamera().getDisplayOrientedPose();
  }

  public int addTrackableRef(ARTrackable trackable) {
    // The first ref is 0. Adding the same trackable twice gives it a new ref, while the old ref
    // still maps to it in mRefTrackables.
    int ref = mNextRef++;
    mTrackableRefs.put(trackable, ref);
    mRefTrackables.put(ref, trackable);
    return ref;
  }

  /**
   * The trackable's ref, or null for one never added or already recycled.
   */
  public Integer getTrackableRef(ARTrackable trackable) {
    return mTrackableRefs.get(trackable);
  }

  public ARTrackable getTrackable(int ref) {
    return mRefTrackables.get(ref);
  }

  public void recycleTrackableRef(int ref) {
    // An unknown or already recycled ref changes nothing.
    ARTrackable trackable = mRefTrackables.remove(ref);
    if (trackable != null) {
      mTrackableRefs.remove(trackable);
    }
  }

  /**
   * Writes tx, ty, tz, qx, qy, qz, qw from offset on.
   */
  public static void copyPoseToArray(ARPose pose, float[] arr, int offset) {
    // arr needs at least offset + 7 slots.
    arr[offset] = pose.tx();
    arr[offset + 1] = pose.ty();
    arr[offset + 2] = pose.tz();
    arr[offset + 3] = pose.qx();
    arr[offset + 4] = pose.qy();
    arr[offset + 5] = pose.qz();
    arr[offset + 6] = pose.qw();
  }
}
