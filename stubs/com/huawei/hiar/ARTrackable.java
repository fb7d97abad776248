// Stand-in for the phone's AR SDK: a tracked thing whose state the caller sets.
package com.huawei.hiar;

public class ARTrackable {
  public enum TrackingState { UNKNOWN_STATE, TRACKING, PAUSED, STOPPED }

  private TrackingState mTrackingState = TrackingState.TRACKING;

  public TrackingState getTrackingState() {
    return mTrackingState;
  }

  public void setTrackingState(TrackingState trackingState) {
    mTrackingState = trackingState;
  }
}
