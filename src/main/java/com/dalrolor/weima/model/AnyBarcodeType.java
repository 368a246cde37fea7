/*
 * Lists fifteen barcode content kinds, among them NONE, TEXT, URI and PRODUCT.
 */
package com.dalrolor.weima.model;

public enum AnyBarcodeType {
    NONE, TEXT, URI, EMAIL_ADDRESS, TEL, ADDRESSBOOK, SMS, GEO, WIFI, CALENDAR, ISBN, PRODUCT, VCODE, WEIBO, WEIXIN;
}
