/*
 * Scene-mesh feature: update once a frame, then read added meshes as floats.
 */
package com.cocos.arbase;

public abstract class ARFeatureSceneMesh extends ARFeature {
  public abstract void update();

  public abstract float[] getAddedSceneMesh();
}
