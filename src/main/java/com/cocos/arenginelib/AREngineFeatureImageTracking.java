/*
 * Reports augmented images found by the AR engine as flat float arrays of added, updated and
 * removed images. Each record is tied to the index of its source image in the configured library.
 * configure either registers library indices for cloud recognition or builds a local image
 * database on the session config. update then classifies this frame's updated images by comparing
 * them with last frame's set. Each getter reads one list and empties it, so one update's results
 * can be fetched only once.
 */
package com.cocos.arenginelib;

import android.graphics.Bitmap;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.ARFeatureImageTrackingGeneric;
import com.huawei.hiar.ARAugmentedImage;
import com.huawei.hiar.ARAugmentedImageDatabase;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARImageTrackingConfig;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AREngineFeatureImageTracking extends ARFeatureImageTrackingGeneric<CocosAREngineLib> {

    private final List<Integer> mAddedImages = new ArrayList<>();
    private final List<Integer> mRemovedImages = new ArrayList<>();
    private final List<Integer> mUpdatedImages = new ArrayList<>();
    /**
     * Images reported as added or updated last frame; one missing from this frame's updated set is
     * reported removed.
     */
    private final List<ARAugmentedImage> mPreviousUpdatedImages = new ArrayList<>();
    /**
     * Images reported removed that have not come back; one that reappears is reported added again
     * under its old ref.
     */
    private final List<ARAugmentedImage> mPreviousRemovedImages = new ArrayList<>();
    /**
     * Maps an image path or cloud id to its registration order; that index goes into each record
     * so the consumer can tell which library image matched.
     */
    private final Map<String, Integer> mOrderedLibIndexMap = new HashMap<>();
    private int mLibIndexTag = 0;

    public AREngineFeatureImageTracking(CocosAREngineLib lib) {
        super(lib);
    }

    @Override
    public void configure(ARConfigBase config) {
           // Cloud mode loads no bitmaps; it only numbers the library paths, so getCloudImageId
           // values must equal those paths to be found in copyImageToArray.
           if (mUseCloud) {
               List<ARFeatureImageTracking.ImageData> images = getImagesLib();
               for (ARFeatureImageTracking.ImageData imageData : images) {
                addOrderedLibIndex(imageData.getPath());
               }
              config.setEnableItem(32L);
           } else {
              ARSession session= mLib.getSession();
              // Only these two config types take an image database; any other config is left
              // without one.
              if (config instanceof ARImageTrackingConfig) {
                  ((ARImageTrackingConfig) config).setAugmentedImageDatabase(loadImageDatabase(session));
              }
              else if (config instanceof ARWorldTrackingConfig) {
                  ((ARWorldTrackingConfig) config).setAugmentedImageDatabase(loadImageDatabase(session));
              }
          }
    }

    @Override
    public void update() {

        // While disabled the lists keep their contents; the getters clear them once read.
        if (!mEnable) {
            return;
        }
        Collection<ARAugmentedImage> images = this.mLib.getFrame().getUpdatedTrackables(ARAugmentedImage.class);
        mAddedImages.clear();
        mUpdatedImages.clear();
        mRemovedImages.clear();

        // Runs before mPreviousUpdatedImages is rebuilt: an image seen last frame but missing now
        // is reported removed, unless it never got a ref.
        for (ARAugmentedImage augmentedImage : mPreviousUpdatedImages) {
            Integer imageIndex = this.mLib.getTrackableRef(augmentedImage);
            if (!images.contains(augmentedImage) && imageIndex != null) {
                this.mRemovedImages.add(imageIndex);
                mPreviousRemovedImages.add(augmentedImage);
            }
        }
        mPreviousUpdatedImages.clear();
        for (ARAugmentedImage augmentedImage : images) {
            Integer imageIndex = this.mLib.getTrackableRef(augmentedImage);
            // No ref means a first sighting, so a fresh ref is registered.
            if (imageIndex == null) {
                imageIndex = this.mLib.addTrackableRef(augmentedImage);
                this.mAddedImages.add(imageIndex);
            } else {
                // A returning image keeps its ref but is announced as added, so the consumer
                // recreates it.
                if (mPreviousRemovedImages.contains(augmentedImage)) {
                    mAddedImages.add(imageIndex);
                    mPreviousRemovedImages.remove(augmentedImage);
                } else {
                    this.mUpdatedImages.add(imageIndex);
                }
            }
            mPreviousUpdatedImages.add(augmentedImage);
        }
    }

    @Override
    public float[] getAddedImagesInfo() {
        return this.getImagesInfoFromList(this.mAddedImages);
    }

    @Override
    public float[] getUpdatedImagesInfo() {
        return this.getImagesInfoFromList(this.mUpdatedImages);
    }

    @Override
    public float[] getRemovedImagesInfo() {
        return this.getImagesInfoFromList(this.mRemovedImages);
    }

    public ARAugmentedImageDatabase loadImageDatabase(ARSession session) {
        ARAugmentedImageDatabase imageDatabase = new ARAugmentedImageDatabase(session);
        for (ARFeatureImageTracking.ImageData imageData : mImagesLib) {
            // An image whose bitmap cannot be loaded is skipped and gets no library index, so
            // indices count only loaded images.
            Optional<Bitmap> augmentedImageBitmap = loadAugmentedImageBitmap(imageData.getPath());
            if (! augmentedImageBitmap.isPresent()) {
                continue;
            }
            float width = imageData.getWidth();
            // A positive width is passed as the physical size; otherwise the image is added
            // without one.
            if (width > 0) {
                imageDatabase.addImage(imageData.getPath(), augmentedImageBitmap.get(), width);
            } else {
                imageDatabase.addImage(imageData.getPath(), augmentedImageBitmap.get());
            }

            addOrderedLibIndex(imageData.getPath());
        }
        return imageDatabase;
    }

    public void addOrderedLibIndex(String imageName) {
        // Indices follow call order, and registering a name twice keeps the later one: a, b, a
        // maps a to 2 and b to 1.
        mOrderedLibIndexMap.put(imageName, mLibIndexTag++);
    }

    Integer getOrderedLibIndex(String imageName) {
        return mOrderedLibIndexMap.get(imageName);
    }

    float[] getImagesInfoFromList(List<Integer> images) {
        // Twelve floats per image: ref, library index, tracking state, two extents and seven pose
        // floats.
        float[] info = new float[12 * images.size()];
        int offset = 0;

        for (Integer index : images) {
            ARAugmentedImage augmentedImage = (ARAugmentedImage) this.mLib.getTrackable(index);
            this.copyImageToArray(augmentedImage, index, info, offset);
            offset += 12;
        }

        // Clearing here makes each list readable once per update; a second call returns an empty
        // array.
        images.clear();
        return info;
    }

    private void copyImageToArray(ARAugmentedImage src, int index, float[] arr, int offset) {
        arr[offset++] = index;
        if (!mUseCloud) {
            // The name must already be registered, because the Integer is unboxed into the float
            // array.
            arr[offset++] = getOrderedLibIndex(src.getName());
        } else {
            arr[offset++] = getOrderedLibIndex(src.getCloudImageId());
        }
        // The tracking-state ordinal is shifted down by one before it is stored.
        arr[offset++] = src.getTrackingState().ordinal() - 1;
        arr[offset++] = src.getExtentX();
        arr[offset++] = src.getExtentZ();
        ARPose pose = src.getCenterPose();
        CocosAREngineLib.copyPoseToArray(pose, arr, offset);
    }
}
