package com.cocos.arbase;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * A copy of a mesh's vertices and triangle indices, kept after the buffers it came from are
 * released. Normals are not kept: nothing reads them.
 */
public class Mesh {
  private final float[] mVertices;
  private final int[] mTriangleIndices;
  private final Bound mBound;

  public Mesh(FloatBuffer vertices, IntBuffer indices, FloatBuffer normals, Bound bound) {
    mVertices = new float[vertices.limit()];
    for (int i = 0; i < mVertices.length; i++) {
      mVertices[i] = vertices.get(i);
    }
    mTriangleIndices = new int[indices.limit()];
    for (int i = 0; i < mTriangleIndices.length; i++) {
      mTriangleIndices[i] = indices.get(i);
    }
    mBound = bound;
  }

  public float[] getVertices() {
    return mVertices;
  }

  public int[] getTriangleIndices() {
    return mTriangleIndices;
  }

  public Bound getBound() {
    return mBound;
  }

  /**
   * The grid cells that the vertices fall in, each coordinate rounded to the nearest cell.
   */
  public Set<Integer3> updateGrids(float gridSize) {
    Set<Integer3> grids = new HashSet<>();
    for (int i = 0; i + 2 < mVertices.length; i += 3) {
      grids.add(new Integer3(Math.round(mVertices[i] / gridSize),
          Math.round(mVertices[i + 1] / gridSize), Math.round(mVertices[i + 2] / gridSize)));
    }
    return grids;
  }
}
