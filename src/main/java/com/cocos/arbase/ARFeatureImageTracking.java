package com.cocos.arbase;

public abstract class ARFeatureImageTracking extends ARFeature {
  /**
   * An image file to track; a width of zero or less gives no physical size.
   */
  public static class ImageData {
    private final String mPath;
    private final float mWidth;

    public ImageData(String path, float width) {
      mPath = path;
      mWidth = width;
    }

    public String getPath() {
      return mPath;
    }

    public float getWidth() {
      return mWidth;
    }
  }
}
