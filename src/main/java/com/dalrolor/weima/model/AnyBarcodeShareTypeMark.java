/*
 * Enumerates four share kinds, with OTHER covering anything outside the three VCODE cases.
 */
package com.dalrolor.weima.model;

public enum AnyBarcodeShareTypeMark {
    VCODE_STATUS, VCODE_USER, VCODE_XINGFUMA, OTHER;
}
