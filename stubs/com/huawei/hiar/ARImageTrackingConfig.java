// Stand-in for the phone's AR SDK: the image tracking configuration.
package com.huawei.hiar;

public class ARImageTrackingConfig extends ARConfigBase {
  public ARImageTrackingConfig(ARSession session) {
  }
}
