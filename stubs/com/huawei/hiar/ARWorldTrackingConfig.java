// Stand-in for the phone's AR SDK: the world tracking configuration.
package com.huawei.hiar;

public class ARWorldTrackingConfig extends ARConfigBase {
  public ARWorldTrackingConfig(ARSession session) {
  }
}
