/*
 * Turns an HSAttachment into an upload body by opening its URL as a local file path. Each call
 * opens a new file stream that the caller is responsible for closing.
 */
package com.melnerix.helpstack.model;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class HSUploadAttachment {
	
	private HSAttachment attachment;
	
	public HSUploadAttachment(HSAttachment hsAttachment){
		this.attachment = hsAttachment;
	}

	/**
	 * The multipart body is named after the attachment's file name, or "attachment" when that name
	 * is null, and carries the attachment's MIME type.
	 */
	public InputStreamBody generateStreamToUpload() throws FileNotFoundException{
		InputStream is = generateInputStreamToUpload();

		String name = "attachment";
		if(attachment.getFileName() != null){
			name = attachment.getFileName();
		}

		InputStreamBody isb = new InputStreamBody(is, attachment.getMimeType(),
				name);

		return isb;
	}

	/**
	 * Throws FileNotFoundException when no file exists at the attachment's URL path.
	 */
	public InputStream generateInputStreamToUpload() throws FileNotFoundException {

		InputStream is;

		is = new FileInputStream(attachment.getUrl());

		return is;
	}
	
	public HSAttachment getAttachment(){
		return this.attachment;
	}
	

}
