package com.dorneren.stub.server;

/** One uploaded file: the part's file name, its content type and its bytes. */
final class Upload {

	final String name;
	final String contentType;
	final byte[] data;

	Upload(String name, String contentType, byte[] data) {
		this.name = name == null ? "" : name;
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
		this.data = data;
	}

	/** The file name's extension without the dot, "jpg" when it has none. */
	String extension() {
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "jpg";
		}
		String ext = name.substring(dot + 1).toLowerCase();
		return ext.matches("[a-z0-9]{1,5}") ? ext : "jpg";
	}
}
