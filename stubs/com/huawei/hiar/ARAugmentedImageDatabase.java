// Stand-in for the phone's AR SDK: the images to track, each name with its width in meters (null
// when none was given).
package com.huawei.hiar;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ARAugmentedImageDatabase {
  private final Map<String, Float> mImages = new LinkedHashMap<>();

  public ARAugmentedImageDatabase(ARSession session) {
  }

  public void addImage(String name, Bitmap bitmap, float widthInMeters) {
    mImages.put(name, widthInMeters);
  }

  public void addImage(String name, Bitmap bitmap) {
    mImages.put(name, null);
  }

  public Map<String, Float> getImages() {
    return mImages;
  }
}
