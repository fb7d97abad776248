package com.cocos.arbase;

/**
 * The enabled flag that the features share; the engine sets it.
 */
public abstract class ARFeature {
  protected boolean mEnable = false;

  public void setEnable(boolean enable) {
    mEnable = enable;
  }
}
