/*
 * Keeps the engine library and, on each update, asks its session for every tracked object.
 */
package com.cocos.arenginelib;

import com.huawei.hiar.ARObject;
import com.huawei.hiar.ARSession;

public class AREngineFeatureObjectCloudRecognition {

  private CocosAREngineLib mAPI;

  private ARSession mSession;

  public AREngineFeatureObjectCloudRecognition(CocosAREngineLib api) {
    mAPI = api;
  }

  public void update() {
    mAPI.getSession().getAllTrackables(ARObject.class);
  }
}
