/*
 * One entry of a file listing: a display name, the server path it came from and a type code. The
 * code converts to and from the letters "d" and "f".
 */
package net.eltevik.client.models;

public class FilesListItemModel {
	
	public static final int TYPE_FILE = 4;
	public static final int TYPE_DIRECTORY = 5;
	
	private String fileName;
	private String responsePath;
	private int fileType;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getResponsePath() {
		return responsePath;
	}

	public void setResponsePath(String responsePath) {
		this.responsePath = responsePath;
	}

	public String getFileTypeString() {
		String type= "";
		// Codes other than the two constants give "".
		switch(fileType){
			case TYPE_DIRECTORY:{
				type = "d";
				break;
			}
			case TYPE_FILE:{
				type = "f";
				break;
			}
			default:{
				break;
			}
		}
		return type;
	}
	
	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	/**
	 * Any string other than "d", "f" included, maps to TYPE_FILE, so an unknown type reads back as
	 * "f".
	 */
	public void setFileType(String strFileType) {
		int fileType;
		if(strFileType.equals("d"))
			fileType = TYPE_DIRECTORY;
		else if (strFileType.equals("f"))
			fileType =  TYPE_FILE;
		else
			fileType = TYPE_FILE;
		this.fileType = fileType;
	}
	
}
