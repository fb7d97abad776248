// Stand-in for the phone's AR SDK: blend shape names with one weight each.
package com.huawei.hiar;

import java.nio.FloatBuffer;

public class ARFaceBlendShapes {
  private final String[] mBlendShapeType;
  private final FloatBuffer mBlendShapeData;

  public ARFaceBlendShapes(String[] blendShapeType, FloatBuffer blendShapeData) {
    mBlendShapeType = blendShapeType;
    mBlendShapeData = blendShapeData;
  }

  public String[] getBlendShapeType() {
    return mBlendShapeType;
  }

  public FloatBuffer getBlendShapeData() {
    return mBlendShapeData;
  }
}
