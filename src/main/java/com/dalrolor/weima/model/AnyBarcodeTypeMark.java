/*
 * Category set that QRCode parsing assigns from a record's numeric type, tag and object.
 */
package com.dalrolor.weima.model;

public enum AnyBarcodeTypeMark {
    VCODE_STATUS, VCODE_USER, VCODE_WEBSIT, VCODE_XINGFUMA, VCODE_OTHER, OTHER;
}
