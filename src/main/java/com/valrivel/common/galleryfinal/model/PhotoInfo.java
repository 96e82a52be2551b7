package com.valrivel.common.galleryfinal.model;

import java.io.Serializable;

/** One picked photo: the path of a local file holding it. */
public class PhotoInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String photoPath;

	public PhotoInfo(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}
}
