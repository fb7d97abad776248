/*
 * JUnit tests under Robolectric that drive CocosAREngineLib as the engine would. Each test sets up
 * features, calls start, places trackables, camera poses or scene meshes on the session, then
 * calls update and checks the packed arrays each feature returns. setUp gives every test a fresh
 * Activity and lib. The expected arrays fix the record layouts: planes and images take 12 floats
 * beginning with the ref, faces take 8, and poses run tx, ty, tz, qx, qy, qz, qw.
 */
package com.cocos.arenginelib;

import static com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD;
import static com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD;
import static com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode;
import com.cocos.arbase.Mesh;
import com.huawei.hiar.ARAugmentedImage;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARConfigBase.PlaneFindingMode;
import com.huawei.hiar.ARFace;
import com.huawei.hiar.ARFaceBlendShapes;
import com.huawei.hiar.ARObject;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPlane.PlaneType;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSceneMesh;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARTrackable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the lib as the engine does, start then a frame at a time, feeding the AR SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosAREngineLibTest {
  /**
   * The identity quaternion in x, y, z, w order, so poses built with it carry only a position.
   */
  private static final float[] NO_ROTATION = {0, 0, 0, 1};

  private Activity activity;
  private CocosAREngineLib lib;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    lib = new CocosAREngineLib(activity);
  }

  private static ARPose at(float x, float y, float z) {
    return new ARPose(new float[] {x, y, z}, NO_ROTATION);
  }

  /**
   * An upward-type plane at height y, one meter ahead at z = -1, with extents 2 by 3 and a
   * four-float polygon that getPolygonOf should hand back unchanged.
   */
  private static ARPlane plane(PlaneType type, float y) {
    return new ARPlane(type, at(0, y, -1), 2, 3, FloatBuffer.wrap(new float[] {-1, -1, 1, 1}));
  }

  /**
   * Writes a 4x4 PNG into the cache dir so image tracking has a file it can decode, and returns
   * its path.
   */
  private String writeImage(String name) throws IOException {
    File file = new File(activity.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  @Test
  public void sessionRunsFramesAndHandsOutRefs() {
    lib.start();
    // (0, 0.6, 0, 0.8) is a unit quaternion, so getCameraPose can be checked value for value.
    lib.getSession().setCameraPose(new ARPose(new float[] {1, 2, 3}, new float[] {0, 0.6f, 0, 0.8f}));
    // Cloud object recognition queries it on every frame.
    lib.getSession().addTrackable(new ARObject());
    lib.update();
    assertArrayEquals(new float[] {1, 2, 3, 0, 0.6f, 0, 0.8f}, lib.getCameraPose(), 0);

    ARObject first = new ARObject();
    ARObject second = new ARObject();
    // Refs come from the lib's counter, so two adds give different values. Recycling the first
    // clears it in both directions and leaves the second intact.
    int firstRef = lib.addTrackableRef(first);
    int secondRef = lib.addTrackableRef(second);
    assertNotEquals(firstRef, secondRef);
    assertEquals(Integer.valueOf(secondRef), lib.getTrackableRef(second));
    assertSame(first, lib.getTrackable(firstRef));
    lib.recycleTrackableRef(firstRef);
    assertNull(lib.getTrackableRef(first));
    assertNull(lib.getTrackable(firstRef));
    assertSame(second, lib.getTrackable(secondRef));
  }

  @Test
  public void planeFindingModeFollowsRequestedModes() {
    // Each row holds the requested modes and the plane-finding mode the config must get. Either
    // horizontal mode alone gives HORIZONTAL_ONLY, vertical alone gives VERTICAL_ONLY, downward
    // plus vertical gives ENABLE, and the empty set gives DISABLED.
    Object[][] cases = {
      {EnumSet.of(HORIZONTAL_UPWARD), PlaneFindingMode.HORIZONTAL_ONLY},
      {EnumSet.of(HORIZONTAL_DOWNWARD), PlaneFindingMode.HORIZONTAL_ONLY},
      {EnumSet.of(VERTICAL), PlaneFindingMode.VERTICAL_ONLY},
      {EnumSet.of(HORIZONTAL_DOWNWARD, VERTICAL), PlaneFindingMode.ENABLE},
      {EnumSet.noneOf(PlaneDetectionMode.class), PlaneFindingMode.DISABLED},
    };
    for (Object[] modes : cases) {
      @SuppressWarnings("unchecked")
      EnumSet<PlaneDetectionMode> requested = (EnumSet<PlaneDetectionMode>) modes[0];
      // Plane detection is never enabled in this test, yet start still writes the mode. Each start
      // makes a new session, so getSession is read after it.
      lib.getPlaneDetection().setPlaneDetectionMode(requested);
      lib.start();
      assertEquals(requested.toString(), modes[1], lib.getSession().getConfig().getPlaneFindingMode());
    }
  }

  @Test
  public void planesOfRequestedTypesComeFarthestFirst() {
    AREngineFeaturePlaneDetection planes = lib.getPlaneDetection();
    planes.setEnable(true);
    // Enable and modes are set before start, because the config is built then.
    planes.setPlaneDetectionMode(EnumSet.of(HORIZONTAL_UPWARD));
    lib.start();
    ARSession session = lib.getSession();
    // The camera is 1.5 m up, so the planes at y 1 and 0 lie below it and the one at y 2 above it.
    session.setCameraPose(at(0, 1.5f, 0));
    ARPlane near = plane(PlaneType.HORIZONTAL_UPWARD_FACING, 1);
    ARPlane far = plane(PlaneType.HORIZONTAL_UPWARD_FACING, 0);
    ARPlane vertical = plane(PlaneType.VERTICAL_FACING, 0);
    ARPlane unknown = plane(PlaneType.UNKNOWN_FACING, 0);
    ARPlane above = plane(PlaneType.HORIZONTAL_UPWARD_FACING, 2);
    for (ARPlane plane : new ARPlane[] {near, far, vertical, unknown, above}) {
      session.addTrackable(plane);
    }
    lib.update();
    float[] added = planes.getAddedPlanesInfo();
    // Two records of 12 floats: only near and far are added. The vertical and unknown planes are
    // filtered out by mode, and the plane above the camera is left out too.
    assertEquals(24, added.length);
    // Far comes first, ahead of near at y 1. Its record is the ref, 1, 0, extents 2 and 3,
    // position 0, 0, -1 and the identity rotation.
    assertArrayEquals(new float[] {lib.getTrackableRef(far), 1, 0, 2, 3, 0, 0, -1, 0, 0, 0, 1},
        Arrays.copyOf(added, 12), 0);
    assertEquals(lib.getTrackableRef(near), added[12], 0);

    // The full set takes the vertical plane too, never the unknown-facing one.
    planes.setPlaneDetectionMode(PlaneDetectionMode.ALL);
    lib.update();
    // Under ALL the vertical plane is added, and its second field is 4 where upward planes give 1.
    // Near and far from the first frame now fill updated, 24 floats.
    assertArrayEquals(new float[] {lib.getTrackableRef(vertical), 4}, Arrays.copyOf(planes.getAddedPlanesInfo(), 2), 0);
    assertEquals(24, planes.getUpdatedPlanesInfo().length);
    // The unknown-facing plane never got a ref.
    assertNull(lib.getTrackableRef(unknown));
  }

  @Test
  public void subsumedPlaneIsRemovedOnceAndDisabledGivesNothing() {
    AREngineFeaturePlaneDetection planes = lib.getPlaneDetection();
    planes.setEnable(true);
    lib.start();
    lib.getSession().setCameraPose(at(0, 1.5f, 0));
    ARPlane kept = plane(PlaneType.HORIZONTAL_UPWARD_FACING, 0);
    ARPlane merged = plane(PlaneType.HORIZONTAL_UPWARD_FACING, 0.5f);
    lib.getSession().addTrackable(kept);
    lib.getSession().addTrackable(merged);
    lib.update();
    // Marking the plane subsumed after it was reported makes the next frame drop it.
    merged.setSubsumedBy(kept);
    lib.update();
    float[] removed = planes.getRemovedPlanesInfo();
    // One 12-float record for the merged plane, while kept alone stays in updated.
    assertEquals(12, removed.length);
    assertEquals(lib.getTrackableRef(merged), removed[0], 0);
    assertEquals(12, planes.getUpdatedPlanesInfo().length);
    lib.update();
    // The removal is reported on one frame only.
    assertEquals(0, planes.getRemovedPlanesInfo().length);
    assertArrayEquals(new float[] {-1, -1, 1, 1}, planes.getPolygonOf(lib.getTrackableRef(kept)), 0);

    planes.setEnable(false);
    // Disabling takes effect on the next update without a new start. Polygon lookups then give an
    // empty array, not null.
    lib.update();
    assertEquals(0, planes.getUpdatedPlanesInfo().length);
    assertEquals(0, planes.getPolygonOf(lib.getTrackableRef(kept)).length);
  }

  @Test
  public void localImageDatabaseSkipsMissingFiles() throws IOException {
    AREngineFeatureImageTracking images = lib.getImageTracking();
    images.setEnable(true);
    String wide = writeImage("wide.png");
    String plain = writeImage("plain.png");
    // The missing file comes first and is skipped, so the database holds only wide and plain, in
    // the order they were added.
    images.addImage(new File(activity.getCacheDir(), "missing.png").getPath(), 0.5f);
    images.addImage(wide, 0.3f);
    images.addImage(plain, 0);
    lib.start();
    Map<String, Float> database = lib.getSession().getConfig().getAugmentedImageDatabase().getImages();
    assertEquals(Arrays.asList(wide, plain), new ArrayList<>(database.keySet()));
    assertEquals(0.3f, database.get(wide), 0);
    // A width of 0 adds plain without a width, so its map value is null.
    assertNull(database.get(plain));

    // Named plain, with no cloud id, extents 0.2 by 0.1, placed at (1, 2, 3).
    lib.getSession().addTrackable(new ARAugmentedImage(plain, null, 0.2f, 0.1f, at(1, 2, 3)));
    lib.update();
    float[] added = images.getAddedImagesInfo();
    // added[0] is the ref and is not checked. The 1 after it equals plain's position in the
    // database once the missing file was skipped.
    assertArrayEquals(new float[] {added[0], 1, 0, 0.2f, 0.1f, 1, 2, 3, 0, 0, 0, 1}, added, 0);
  }

  @Test
  public void imageThatLeavesIsRemovedThenAddedAgain() throws IOException {
    AREngineFeatureImageTracking images = lib.getImageTracking();
    images.setEnable(true);
    String path = writeImage("poster.png");
    images.addImage(path, 0);
    lib.start();
    ARAugmentedImage image = new ARAugmentedImage(path, null, 1, 1, at(0, 0, -1));
    lib.getSession().addTrackable(image);
    lib.update();
    float ref = images.getAddedImagesInfo()[0];
    lib.update();
    // Seen again on the next frame, the image is listed as updated under the same ref.
    assertEquals(ref, images.getUpdatedImagesInfo()[0], 0);
    lib.getSession().removeTrackable(image);
    lib.update();
    assertEquals(ref, images.getRemovedImagesInfo()[0], 0);
    lib.getSession().addTrackable(image);
    lib.update();
    // Added again, it keeps its earlier ref and is not also listed as updated on that frame.
    assertEquals(ref, images.getAddedImagesInfo()[0], 0);
    assertEquals(0, images.getUpdatedImagesInfo().length);
    // An image that leaves right after it is added, or added again, is reported removed.
    lib.getSession().removeTrackable(image);
    ARAugmentedImage brief = new ARAugmentedImage(path, null, 1, 1, at(0, 0, -2));
    lib.getSession().addTrackable(brief);
    // One update sees both: the old image removed and brief added.
    lib.update();
    assertEquals(ref, images.getRemovedImagesInfo()[0], 0);
    float briefRef = images.getAddedImagesInfo()[0];
    lib.getSession().removeTrackable(brief);
    lib.update();
    assertEquals(briefRef, images.getRemovedImagesInfo()[0], 0);
  }

  @Test
  public void cloudModeIndexesRecordsByCloudImageId() {
    AREngineFeatureImageTracking images = lib.getImageTracking();
    images.setEnable(true);
    // In cloud mode the names are cloud ids, not files.
    images.setUseCloud(true);
    images.addImage("cloud-a", 0);
    images.addImage("cloud-b", 0);
    lib.start();
    ARConfigBase config = lib.getSession().getConfig();
    // In cloud mode the test expects an enable item of 32L and no local database.
    assertEquals(32L, config.getEnableItem());
    assertNull(config.getAugmentedImageDatabase());
    lib.getSession().addTrackable(new ARAugmentedImage("poster", "cloud-b", 1, 1, at(0, 0, -1)));
    lib.update();
    // cloud-b is the second image added, and the record's second value is 1.
    assertEquals(1, images.getAddedImagesInfo()[1], 0);
  }

  @Test
  public void faceIsAddedUpdatedThenRemovedWithItsRefRecycled() {
    // Face tracking is never enabled in this test, yet faces are reported.
    AREngineFeatureFaceTracking faces = lib.getFaceTracking();
    lib.start();
    ARFace face = new ARFace(at(0, 0, -1), new ARFaceBlendShapes(
        new String[] {"Animoji_Jaw_Open", "Not_A_Shape", "Animoji_Eye_Blink_Left"},
        FloatBuffer.wrap(new float[] {0.5f, 0.9f, 0.25f})));
    lib.getSession().addTrackable(face);
    lib.update();
    float[] added = faces.getAddedFacesInfo();
    // Eight floats: the ref, then the seven pose values.
    assertEquals(8, added.length);
    int ref = (int) added[0];
    // The expected values are 17, the jaw's 0.5, a 0 and the blink's 0.25. Not_A_Shape's 0.9
    // appears nowhere.
    assertArrayEquals(new float[] {17, 0.5f, 0, 0.25f}, faces.getBlendShapesOf(ref), 0);
    lib.update();
    assertEquals(ref, faces.getUpdatedFacesInfo()[0], 0);
    // A face seen on an earlier frame appears only in updated.
    assertEquals(0, faces.getAddedFacesInfo().length);

    // A STOPPED state counts as removal even though the face is still on the session.
    face.setTrackingState(ARTrackable.TrackingState.STOPPED);
    lib.update();
    assertEquals(ref, faces.getRemovedFacesInfo()[0], 0);
    // Removal recycles the ref, so it no longer maps back and its blend shapes are null.
    assertNull(lib.getTrackableRef(face));
    assertNull(faces.getBlendShapesOf(ref));
    lib.update();
    // The removal is reported once.
    assertEquals(0, faces.getRemovedFacesInfo().length);
  }

  @Test
  public void facePoseIsMirroredAcrossTheCamera() {
    lib.start();
    // Turned a quarter about Y, so the camera's right is -Z.
    float half = (float) Math.sqrt(0.5);
    lib.getSession().setCameraPose(new ARPose(new float[] {0, 1.5f, 0}, new float[] {0, half, 0, half}));
    lib.getSession().addTrackable(new ARFace(
        new ARPose(new float[] {0.2f, 1.5f, -0.5f}, new float[] {0.1f, 0.2f, 0.3f, 0.927f}), null));
    lib.update();
    float[] added = lib.getFaceTracking().getAddedFacesInfo();
    // The face's offset from the camera is (0.2, 0, -0.5). Its part along the camera's right (-Z)
    // is (0, 0, -0.5), and subtracting that twice gives (0.2, 0, 0.5). So z becomes 0.5 while x
    // and y stay, and the rotation's y and z turn negative.
    assertArrayEquals(new float[] {added[0], 0.2f, 1.5f, 0.5f, 0.1f, -0.2f, -0.3f, 0.927f}, added, 1e-6f);
  }

  @Test
  public void sceneMeshIsTakenReportedAndReleasedInTurn() {
    AREngineFeatureSceneMesh sceneMesh = lib.getSceneMesh();
    sceneMesh.setEnable(true);
    lib.start();
    // Thirty floats make ten vertices, all zero except the y of the second one at index 4.
    float[] vertices = new float[30];
    vertices[4] = 1;
    int[] indices = {0, 1, 2, 2, 3, 4, 4, 5, 6, 7};
    ARSceneMesh mesh = new ARSceneMesh(FloatBuffer.wrap(vertices), IntBuffer.wrap(indices), null);
    lib.getSession().setSceneMesh(mesh);
    lib.update();
    // Nothing is added on the frame the mesh first appears. It comes out on the next frame.
    assertNull(sceneMesh.getAddedSceneMesh());
    lib.update();
    float[] added = sceneMesh.getAddedSceneMesh();
    assertEquals(8, added.length);
    // requireSceneMesh hands back the same ref that added[0] carries.
    int ref = sceneMesh.requireSceneMesh()[0];
    assertEquals(ref, added[0], 0);
    assertArrayEquals(vertices, sceneMesh.getSceneMeshVertices(ref), 0);
    assertArrayEquals(indices, sceneMesh.getSceneMeshTriangleIndices(ref));
    lib.update();
    // Still held on the next frame, the mesh moves to updated under the same ref.
    assertEquals(ref, sceneMesh.getUpdatedSceneMesh()[0], 0);
    // After endRequireSceneMesh, both reads give null until a later update.
    sceneMesh.endRequireSceneMesh();
    assertNull(sceneMesh.getAddedSceneMesh());
    assertNull(sceneMesh.getUpdatedSceneMesh());

    // Held for 50 frames in all, then released once nothing waits to be read.
    for (int frame = 3; frame < 51; frame++) {
      lib.update();
      sceneMesh.endRequireSceneMesh();
    }
    assertFalse(mesh.isReleased());
    lib.update();
    assertTrue(mesh.isReleased());
  }

  @Test
  public void recordMeshDataWritesMeshAndCameraAsJson() throws IOException {
    lib.start();
    lib.getSession().setCameraPose(at(1, 2, 3));
    lib.update();
    // Normals and bound are null here. recordMeshData writes the vertices, the indices and the
    // camera pose of the last update.
    lib.getSceneMesh().recordMeshData(new Mesh(FloatBuffer.wrap(new float[] {1, 2, 3}),
        IntBuffer.wrap(new int[] {0, 1, 2}), null, null));
    // Exactly one .json file in the app's external SceneMesh folder.
    File[] files = activity.getExternalFilesDir("SceneMesh").listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().endsWith(".json"));
    // cam holds the seven pose values with no spaces, while vert and tri are written with a space
    // after each comma.
    assertEquals("{\"cam\":[1.0,2.0,3.0,0.0,0.0,0.0,1.0],\"vert\":[1.0, 2.0, 3.0],\"tri\":[0, 1, 2]}",
        new String(Files.readAllBytes(files[0].toPath())));
  }
}
