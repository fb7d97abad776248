/*
 * Runs one scripted session and prints each feature's output for three frames. It writes an 8x8
 * PNG and enables planes, images and scene mesh on a CocosAREngineLib before starting it. It then
 * places two upward planes, the image, a face with two blend shapes, a scene mesh and a cloud
 * object on the session. Each frame calls update once, prints the added and updated arrays, and
 * ends the scene-mesh hold after reading it. Nothing is asserted; the output is only printed.
 */
package com.cocos.arenginelib;

import android.app.Activity;
import android.graphics.Bitmap;

import com.huawei.hiar.ARAugmentedImage;
import com.huawei.hiar.ARFace;
import com.huawei.hiar.ARFaceBlendShapes;
import com.huawei.hiar.ARObject;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSceneMesh;
import com.huawei.hiar.ARSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Does the engine's part: starts the lib with an Activity, feeds the AR SDK stand-in's session and
 * prints what each feature reports, frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * The identity rotation in x, y, z, w order.
   */
  private static final float[] NO_ROTATION = {0, 0, 0, 1};

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File image = new File(activity.getCacheDir(), "poster.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    CocosAREngineLib lib = new CocosAREngineLib(activity);
    lib.getPlaneDetection().setEnable(true);
    lib.getImageTracking().setEnable(true);
    // Images go in before start, because start builds the image database from them.
    lib.getImageTracking().addImage(image.getPath(), 0.3f);
    lib.getSceneMesh().setEnable(true);
    lib.start();

    ARSession session = lib.getSession();
    // The camera is 1.5 m up, above both planes at y 0 and y 1.
    session.setCameraPose(new ARPose(new float[] {0, 1.5f, 0}, NO_ROTATION));
    // Width 2, height 3, with a six-float polygon.
    session.addTrackable(new ARPlane(ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING,
        new ARPose(new float[] {0, 0, -1}, NO_ROTATION), 2, 3, FloatBuffer.wrap(new float[] {-1, -1, 1, -1, 1, 1})));
    session.addTrackable(new ARPlane(ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING,
        new ARPose(new float[] {0, 1, -1}, NO_ROTATION), 1, 1, FloatBuffer.wrap(new float[] {0, 0, 1, 0, 1, 1})));
    session.addTrackable(new ARAugmentedImage(image.getPath(), null, 0.3f, 0.2f,
        new ARPose(new float[] {0.5f, 1, -2}, NO_ROTATION)));
    // Face tracking is not enabled above, yet faces are still tracked, as the tests show.
    session.addTrackable(new ARFace(new ARPose(new float[] {0.2f, 1.5f, -0.5f}, NO_ROTATION),
        new ARFaceBlendShapes(new String[] {"Animoji_Jaw_Open", "Animoji_Cheek_Puff"}, FloatBuffer.wrap(new float[] {0.5f, 0.8f}))));
    // Ten zero vertices. Added meshes come out only from the second update, so frame 0 prints
    // null.
    session.setSceneMesh(new ARSceneMesh(FloatBuffer.wrap(new float[30]), IntBuffer.wrap(new int[] {0, 1, 2, 2, 3, 4, 4, 5, 6, 7}), null));
    // Counted at the end of each frame.
    session.addTrackable(new ARObject());

    for (int frame = 0; frame < 3; frame++) {
      lib.update();
      System.out.println("frame " + frame);
      AREngineFeaturePlaneDetection planes = lib.getPlaneDetection();
      print("planes added", planes.getAddedPlanesInfo());
      print("planes updated", planes.getUpdatedPlanesInfo());
      // Refs come from one counter, and update runs planes, then images, then faces. So on the
      // first frame the two planes, the image and the face are expected to take 0 to 3, which is
      // why 0 and 3 are read here.
      print("plane 0 polygon", planes.getPolygonOf(0));
      AREngineFeatureImageTracking images = lib.getImageTracking();
      print("images added", images.getAddedImagesInfo());
      print("images updated", images.getUpdatedImagesInfo());
      AREngineFeatureFaceTracking faces = lib.getFaceTracking();
      print("faces added", faces.getAddedFacesInfo());
      print("faces updated", faces.getUpdatedFacesInfo());
      print("face 3 blend shapes", faces.getBlendShapesOf(3));
      float[] meshes = lib.getSceneMesh().getAddedSceneMesh();
      print("scene meshes added", meshes);
      // Null until the mesh is first added, so this block skips frame 0.
      if (meshes != null) {
        print("scene mesh 0 vertices", lib.getSceneMesh().getSceneMeshVertices(0));
        System.out.println("  scene mesh 0 indices: " + Arrays.toString(lib.getSceneMesh().getSceneMeshTriangleIndices(0)));
        // Ends this frame's hold, so added and updated read null until the next update.
        lib.getSceneMesh().endRequireSceneMesh();
      }
      System.out.println("  cloud objects: " + session.getAllTrackables(ARObject.class).size());
    }
    // Stops the session started above.
    lib.stop();
  }

  private static void print(String what, float[] values) {
    System.out.println("  " + what + ": " + Arrays.toString(values));
  }
}
