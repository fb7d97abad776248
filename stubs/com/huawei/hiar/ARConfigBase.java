// Stand-in for the phone's AR SDK: a session configuration that keeps what it is set to.
package com.huawei.hiar;

public class ARConfigBase {
  public enum PlaneFindingMode { DISABLED, ENABLE, HORIZONTAL_ONLY, VERTICAL_ONLY }

  private PlaneFindingMode mPlaneFindingMode = PlaneFindingMode.DISABLED;
  private long mEnableItem;
  private ARAugmentedImageDatabase mAugmentedImageDatabase;

  public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
    mPlaneFindingMode = planeFindingMode;
  }

  public PlaneFindingMode getPlaneFindingMode() {
    return mPlaneFindingMode;
  }

  public void setEnableItem(long enableItem) {
    mEnableItem = enableItem;
  }

  public long getEnableItem() {
    return mEnableItem;
  }

  public void setAugmentedImageDatabase(ARAugmentedImageDatabase augmentedImageDatabase) {
    mAugmentedImageDatabase = augmentedImageDatabase;
  }

  public ARAugmentedImageDatabase getAugmentedImageDatabase() {
    return mAugmentedImageDatabase;
  }
}
