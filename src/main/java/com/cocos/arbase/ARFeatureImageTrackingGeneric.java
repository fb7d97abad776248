/*
 * Base for image tracking over a library object of type T. Callers fill the image list with
 * addImage and pick cloud mode, and configure then sets up the session config from them. Each
 * frame, update fills the added, updated and removed arrays, and image files are read as bitmaps
 * through loadAugmentedImageBitmap.
 */
package com.cocos.arbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.hiar.ARConfigBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class ARFeatureImageTrackingGeneric<T> extends ARFeatureImageTracking {
  protected final T mLib;

  protected boolean mUseCloud = false;

  protected final List<ImageData> mImagesLib = new ArrayList<>();

  public ARFeatureImageTrackingGeneric(T lib) {
    mLib = lib;
  }

  public abstract void configure(ARConfigBase config);

  public abstract void update();

  public abstract float[] getAddedImagesInfo();

  public abstract float[] getUpdatedImagesInfo();

  public abstract float[] getRemovedImagesInfo();

  public List<ImageData> getImagesLib() {
    // Returns the list itself, not a copy, so a caller can change it.
    return mImagesLib;
  }

  public void addImage(String path, float width) {
    // No check on the path or width, and a path added twice is kept twice.
    mImagesLib.add(new ImageData(path, width));
  }

  public void setUseCloud(boolean useCloud) {
    mUseCloud = useCloud;
  }

  /**
   * Empty when the file can't be opened or decoded.
   */
  public Optional<Bitmap> loadAugmentedImageBitmap(String path) {
    try (InputStream stream = new FileInputStream(path)) {
      // decodeStream gives null for data it can't decode, which ofNullable turns into an empty
      // result. Try-with-resources closes the stream on both paths.
      return Optional.ofNullable(BitmapFactory.decodeStream(stream));
    } catch (IOException e) {
      return Optional.empty();
    }
  }
}
