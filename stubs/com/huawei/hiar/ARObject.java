// Stand-in for the phone's AR SDK: a recognized object, a plain trackable.
package com.huawei.hiar;

public class ARObject extends ARTrackable {
}
