/*
 * A serializable attachment description holding a file name, URL and MIME type, with Gson mapping
 * the JSON keys. The factory is the only way the fields are set here, and there are no setters.
 */
package com.melnerix.helpstack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HSAttachment implements Serializable{
	
	private static final long serialVersionUID = 8417480406914032499L;

	@SerializedName("file_name")
	private String fileName;
	
	@SerializedName("url")
	private String url;
	
	@SerializedName("mime_type")
	private String mimeType;
	
	/**
	 * Note the argument order (URL, then file name, then MIME type), which differs from the field
	 * order.
	 */
	static public HSAttachment createAttachment(String attachmentUrl,String fileName,String mimeType){
		
		HSAttachment hsAttachment = new HSAttachment();
		hsAttachment.fileName = fileName;
		hsAttachment.mimeType = mimeType;
		hsAttachment.url = attachmentUrl;
		
		return hsAttachment;
		
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * HSUploadAttachment opens this value as a local file path.
	 */
	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	

}
