/*
 * Models one barcode record built from a JSON object or its text. Each present, non-null key is
 * copied into a field, and absent keys leave the field at zero or null. The format text becomes a
 * ZXing BarcodeFormat through setFormat, and created_at becomes a Date through DateUtils. The
 * nested object text is kept as a string and also parsed into an AnyBarcodeObject.
 * getAnyBarcodeType maps a barcode's type text to an AnyBarcodeType constant.
 */
package com.dalrolor.weima.model;

import com.google.zxing.BarcodeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.Serializable;
import java.util.Date;

public class AnyBarcode implements Serializable {

	private static final long serialVersionUID = 2854778921887691475L;

	private long id;
	private BarcodeFormat format;
	private String type;
	private String content;
	private String content_hash;
	private long num_scanned;
	private long barcode_id;
	private long any_object_id;
	private Date created_at;
	private String object;
	private AnyBarcodeObject barcodeObject;

	public AnyBarcode() {

	}

	public AnyBarcode(JSONObject json) throws WeiboException, JSONException {
		init(json);
	}

	/**
	 * A JSONException from parsing is rethrown as WeiboException whose message is the parser
	 * message, a colon and the whole input text. A WeiboException raised while reading fields
	 * passes through unchanged.
	 */
	public AnyBarcode(String str) throws WeiboException {
		try {
			JSONObject json = new JSONObject(str);
			init(json);
		} catch (JSONException je) {
			throw new WeiboException(je.getMessage() + ":" + str, je);
		}
	}

	/**
	 * Every key is optional, so an empty object {} gives a barcode with id 0, null format and null
	 * barcodeObject. A key present with the wrong kind of value still makes its getter throw
	 * JSONException.
	 */
	private void init(JSONObject json) throws JSONException, WeiboException {
		if (json.has("id") && !json.isNull("id")) {
			this.id = json.getLong("id");
		}
		if(json.has("format")&&!json.isNull("format")){
			setFormat(json.getString("format"));
		}
		if (json.has("type") && !json.isNull("type")) {
			this.type = json.getString("type");
		}
		if (json.has("content") && !json.isNull("content")) {
			this.content = json.getString("content");
		}
		if (json.has("content_hash") && !json.isNull("content_hash")) {
			this.content_hash = json.getString("content_hash");
		}
		if (json.has("num_scanned") && !json.isNull("num_scanned")) {
			this.num_scanned = json.getLong("num_scanned");
		}
		if (json.has("barcode_id") && !json.isNull("barcode_id")) {
			this.barcode_id = json.getLong("barcode_id");
		}
		if (json.has("any_object_id") && !json.isNull("any_object_id")) {
			this.any_object_id = json.getLong("any_object_id");
		}
		if (json.has("created_at") && !json.isNull("created_at")) {
			// HH in the pattern is a 24-hour clock, so an hour written as 18 is read as is.
			this.created_at = DateUtils.parseDate(json.getString("created_at"),
					"yyyy-MM-dd HH:mm:ss");
		}
		if(json.has("object") && !json.isNull("object")){
			// A malformed nested value makes the AnyBarcodeObject constructor throw
			// WeiboException, which aborts the rest of init. setObject later changes only this
			// text, not barcodeObject.
			this.object = json.getString("object");
			barcodeObject = new AnyBarcodeObject(object);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public BarcodeFormat getFormat() {
		return format;
	}

	/**
	 * Starts from QR_CODE and overrides it only on an exact, case-sensitive match with a constant
	 * name, so "ean_13" or any unknown name ends up as QR_CODE. The argument must be non-null
	 * because equals is called on it.
	 */
	public void setFormat(String format) {
		this.format = BarcodeFormat.QR_CODE;if(format.equals("AZTEC")){
			this.format = BarcodeFormat.AZTEC;
		}else if(format.equals("CODABAR")){
			this.format = BarcodeFormat.CODABAR;
		}else if(format.equals("CODE_128")){
			this.format = BarcodeFormat.CODE_128;
		}else if(format.equals("CODE_39")){
			this.format = BarcodeFormat.CODE_39;
		}else if(format.equals("CODE_93")){
			this.format = BarcodeFormat.CODE_93;
		}else if(format.equals("DATA_MATRIX")){
			this.format = BarcodeFormat.DATA_MATRIX;
		}else if(format.equals("EAN_13")){
			this.format = BarcodeFormat.EAN_13;
		}else if(format.equals("EAN_8")){
			this.format = BarcodeFormat.EAN_8;
		}else if(format.equals("ITF")){
			this.format = BarcodeFormat.ITF;
		}else if(format.equals("MAXICODE")){
			this.format = BarcodeFormat.MAXICODE;
		}else if(format.equals("PDF_417")){
			this.format = BarcodeFormat.PDF_417;
		}else if(format.equals("QR_CODE")){
			this.format = BarcodeFormat.QR_CODE;
		}else if(format.equals("RSS_14")){
			this.format = BarcodeFormat.RSS_14;
		}else if(format.equals("RSS_EXPANDED")){
			this.format = BarcodeFormat.RSS_EXPANDED;
		}else if(format.equals("UPC_A")){
			this.format = BarcodeFormat.UPC_A;
		}else if(format.equals("UPC_E")){
			this.format = BarcodeFormat.UPC_E;
		}else if(format.equals("UPC_EAN_EXTENSION")){
			this.format = BarcodeFormat.UPC_EAN_EXTENSION;
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent_hash() {
		return content_hash;
	}

	public void setContent_hash(String content_hash) {
		this.content_hash = content_hash;
	}

	public long getNum_scanned() {
		return num_scanned;
	}

	public void setNum_scanned(long num_scanned) {
		this.num_scanned = num_scanned;
	}

	public long getBarcode_id() {
		return barcode_id;
	}

	public void setBarcode_id(long barcode_id) {
		this.barcode_id = barcode_id;
	}

	public long getAny_object_id() {
		return any_object_id;
	}

	public void setAny_object_id(long any_object_id) {
		this.any_object_id = any_object_id;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public AnyBarcodeObject getBarcodeObject() {
		return barcodeObject;
	}

	public void setBarcodeObject(AnyBarcodeObject barcodeObject) {
		this.barcodeObject = barcodeObject;
	}

	/**
	 * Reads the type of the barcode passed in, not of this instance, and compares
	 * case-insensitively, so "uri" and "URI" both give URI. A null or unrecognised type fails
	 * every test and returns null.
	 */
	public AnyBarcodeType getAnyBarcodeType(AnyBarcode anyBarcode) {
		return "TEXT".equalsIgnoreCase(anyBarcode.getType()) ? AnyBarcodeType.TEXT
				: "URI".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.URI
				:"EMAIL_ADDRESS".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.EMAIL_ADDRESS
				:"TEL".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.TEL
				:"ADDRESSBOOK".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.ADDRESSBOOK
				:"SMS".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.SMS
				:"GEO".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.GEO
				:"WIFI".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.WIFI
				:"CALENDAR".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.CALENDAR
				:"ISBN".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.ISBN
				:"PRODUCT".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.PRODUCT
				:"VCODE".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.VCODE
				:"WEIBO".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.WEIBO
				:"WEIXIN".equalsIgnoreCase(anyBarcode.getType())?AnyBarcodeType.WEIXIN:null;
	}

}
