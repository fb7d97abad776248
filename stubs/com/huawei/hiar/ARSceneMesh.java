// Stand-in for the phone's AR SDK: a scene mesh with the buffers the caller gives it.
package com.huawei.hiar;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ARSceneMesh {
  private final FloatBuffer mVertices;
  private final IntBuffer mTriangleIndices;
  private final FloatBuffer mVertexNormals;
  private boolean mReleased;

  public ARSceneMesh(FloatBuffer vertices, IntBuffer triangleIndices, FloatBuffer vertexNormals) {
    mVertices = vertices;
    mTriangleIndices = triangleIndices;
    mVertexNormals = vertexNormals;
  }

  public FloatBuffer getVertices() {
    return mVertices;
  }

  public IntBuffer getTriangleIndices() {
    return mTriangleIndices;
  }

  public FloatBuffer getVertexNormals() {
    return mVertexNormals;
  }

  public void release() {
    mReleased = true;
  }

  public boolean isReleased() {
    return mReleased;
  }
}
