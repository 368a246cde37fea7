/*
 * Plain holder for one cell tower's identifiers and radio type, exposed as public fields.
 */
package com.dalrolor.weima.model;

/**
 * 基站信息
 */
public class CellIDInfo {
	public int cellId;
	public int locationAreaCode;
	public String mobileCountryCode;
	public String mobileNetworkCode;
	public String radioType;
}
