package com.dalrolor.weima.model;

/**
 * 接收wifi信息的实体类<br/>
 * 
 * 
 */

public class WifiInfo {
    
    /**
     * MAC地址
     */
    public String mac;
}
