/*
 * Selects the planes the AR engine tracks that match the requested detection modes and reports
 * them as added, updated and removed float records. configure turns the mode set into the engine's
 * plane-finding mode. update, run each frame, keeps tracking planes of an accepted type that face
 * the camera and orders them farthest first. It then classifies each plane by whether it has a ref
 * and whether another plane has subsumed it. Each getter serialises one list and empties it, so
 * results are read once per update.
 */
package com.cocos.arenginelib;

import com.cocos.arbase.ARFeaturePlaneDetection;
import com.cocos.arbase.ARFeaturePlaneDetectionGeneric;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARTrackable;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class AREngineFeaturePlaneDetection extends ARFeaturePlaneDetectionGeneric<CocosAREngineLib> {
  private final List<Integer> mAddedPlanes = new ArrayList<>();

  private final List<Integer> mRemovedPlanes = new ArrayList<>();

  private final List<Integer> mUpdatedPlanes = new ArrayList<>();

  /**
   * Refs already reported removed; this list is never cleared here, so a subsumed plane is
   * reported removed at most once, even though the session keeps returning it.
   */
  private final List<Integer> hasRemovedPlanes = new ArrayList<>();


  public AREngineFeaturePlaneDetection(CocosAREngineLib api) {
    super(api);
  }

  public void configure(ARWorldTrackingConfig config) {
    // Horizontal covers both the upward and downward modes; with no mode requested, plane finding
    // stays DISABLED.
    ARConfigBase.PlaneFindingMode planeFindingMode = ARConfigBase.PlaneFindingMode.DISABLED;
    EnumSet<ARFeaturePlaneDetection.PlaneDetectionMode> mode = getPlaneDetectionMode();
    boolean enableHorizontal = mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD) || mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD);
    boolean enableVertical = mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL);
    if (enableHorizontal && enableVertical) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.ENABLE;
    } else if (enableHorizontal) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY;
    } else if (enableVertical) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.VERTICAL_ONLY;
    }
    config.setPlaneFindingMode(planeFindingMode);
  }

  public void update() {
    // Disabled means the lists are emptied, so the getters return empty arrays.
    if (!mEnable) {
      mAddedPlanes.clear();
      mUpdatedPlanes.clear();
      mRemovedPlanes.clear();
      return;
    }

    // Reads all planes rather than just this frame's updates, so an unchanged known plane is
    // reported as updated every frame.
    Collection<ARPlane> allPlanes = this.mLib.getSession().getAllTrackables(ARPlane.class);
    List<AREngineFeaturePlaneDetection.SortablePlane> sortedPlanes = new ArrayList<>();
    ARPose cameraPose = this.mLib.getCameraOrientedPose();

    float distance;
    for (ARPlane plane : allPlanes) {
      if (plane.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
        if (checkPlaneType(plane.getType())) {
          distance = calculateDistanceToPlane(plane.getCenterPose(), cameraPose);
          // A negative distance puts the camera behind the plane's normal side, for example below
          // a floor, and such a plane is skipped.
          if (distance < 0) {
            continue;
          } else {
            sortedPlanes.add(new AREngineFeaturePlaneDetection.SortablePlane(distance, plane));
          }
        }
      }
    }

    // Sorted by descending distance, so the farthest plane comes first in each list.
    sortedPlanes.sort((a, b) -> {
      return Float.compare(b.distance, a.distance);
    });
    mAddedPlanes.clear();
    mUpdatedPlanes.clear();
    mRemovedPlanes.clear();

    for (AREngineFeaturePlaneDetection.SortablePlane sortedPlane : sortedPlanes) {
      ARPlane plane = sortedPlane.plane;
      Integer planeIndex = this.mLib.getTrackableRef(plane);
      ARPlane subsumedByPlane = plane.getSubsumedBy();
      // A new plane is added even if already subsumed; only a plane that already has a ref can be
      // reported removed.
      if (planeIndex == null) {
        planeIndex = this.mLib.addTrackableRef(plane);
        this.mAddedPlanes.add(planeIndex);
      } else if (subsumedByPlane != null) {
        if (!this.mRemovedPlanes.contains(planeIndex) && !hasRemovedPlanes.contains(planeIndex)) {
          this.mRemovedPlanes.add(planeIndex);
          hasRemovedPlanes.add(planeIndex);

        }
      }
      else {
        this.mUpdatedPlanes.add(planeIndex);
      }
    }
  }

  public float[] getAddedPlanesInfo() {
    return this.getPlanesInfoFromList(this.mAddedPlanes);
  }

  public float[] getUpdatedPlanesInfo() {
    return this.getPlanesInfoFromList(this.mUpdatedPlanes);
  }

  public float[] getRemovedPlanesInfo() {
    return this.getPlanesInfoFromList(this.mRemovedPlanes);
  }

  public float[] getPolygonOf(int planeRef) {
    if (!mEnable) {
      return new float[0];
    }
    ARPlane plane = (ARPlane) this.mLib.getTrackable(planeRef);
    // array() hands back the buffer's whole backing array, regardless of its position and limit.
    FloatBuffer polygon = plane.getPlanePolygon();
    return polygon.array();
  }

  private static void copyPlaneToArray(ARPlane src, int index, float[] arr, int offset) {
    arr[offset++] = index;
    // The plane type becomes a single bit flag; for example, ordinal 2 gives 4.
    arr[offset++] = 1 << src.getType().ordinal();
    // The tracking-state ordinal is shifted down by one before it is stored.
    arr[offset++] = src.getTrackingState().ordinal() - 1;
    arr[offset++] = src.getExtentX();
    arr[offset++] = src.getExtentZ();
    ARPose pose = src.getCenterPose();
    CocosAREngineLib.copyPoseToArray(pose, arr, offset);
  }

  private boolean checkPlaneType(ARPlane.PlaneType planeType) {
    // Planes of unknown facing are never reported. When the mode is ALL, any other type passes;
    // otherwise each type needs its own mode flag.
    if (planeType == ARPlane.PlaneType.UNKNOWN_FACING) {
      return false;
    } else if (mPlaneDetectionMode == ARFeaturePlaneDetection.PlaneDetectionMode.ALL) {
      return true;
    } else if (planeType == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD)) {
      return true;
    } else if (planeType == ARPlane.PlaneType.HORIZONTAL_DOWNWARD_FACING && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD)) {
      return true;
    } else {
      return planeType == ARPlane.PlaneType.VERTICAL_FACING && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL);
    }
  }

  private float[] getPlanesInfoFromList(List<Integer> planeIndices) {
    // Twelve floats per plane: ref, type flag, state, two extents and seven pose floats.
    float[] planesInfo = new float[12 * planeIndices.size()];
    int offset = 0;

    for (Integer index : planeIndices) {
      ARPlane plane = (ARPlane) this.mLib.getTrackable(index);
      copyPlaneToArray(plane, index, planesInfo, offset);
      offset += 12;
    }

    // Emptied after reading, so a second call before the next update returns an empty array.
    planeIndices.clear();
    return planesInfo;
  }

  /**
   * Pairs a plane with its camera distance so update can sort without recomputing it.
   */
  private static class SortablePlane {
    final float distance;
    final ARPlane plane;

    SortablePlane(float distance, ARPlane plane) {
      this.distance = distance;
      this.plane = plane;
    }
  }


  /**
   * Signed distance from the camera to the plane: the camera-minus-centre vector dotted with the
   * plane pose's Y axis, its normal. For a floor plane at height 0 with the camera at 1.4, the
   * result is 1.4; a camera below the plane gives a negative value.
   */
  public static float calculateDistanceToPlane(ARPose planePose, ARPose cameraPose) {
    float[] planeNormal = new float[3];
    float cameraX = cameraPose.tx();
    float cameraY = cameraPose.ty();
    float cameraZ = cameraPose.tz();
    planePose.getTransformedAxis(1, 1.0f, planeNormal, 0);
    return (cameraX - planePose.tx()) * planeNormal[0]
      + (cameraY - planePose.ty()) * planeNormal[1]
      + (cameraZ - planePose.tz()) * planeNormal[2];
  }
}
