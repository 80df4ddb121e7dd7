/*
 * Tracks a browsing location as a list of directory items. Each item carries a display ("fake")
 * name and a server ("real") path, and the model also holds an optional selected file and one
 * pending directory. add stages a directory and commit appends it, while rollback drops the
 * pending directory and the file. The path can be serialised as two divider-joined strings,
 * rebuilt from them or from a filesystem path, and printed with slashes by pathToString.
 */
package net.eltevik.client.models;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilePathModel {
	
	private static final String SERIALISE_DIVIDER = "%%";
	private static final int TYPE_REAL = 1;
	private static final int TYPE_FAKE = 2;
	
	/**
	 * mPath holds committed directories, root first. mUncommitedModel is the staged directory
	 * awaiting commit, and mFile is the selected file, if any.
	 */
	List<FilesListItemModel> mPath;
	FilesListItemModel mUncommitedModel;
	FilesListItemModel mFile;
	
	
	public FilePathModel(){
		mPath = new LinkedList<FilesListItemModel>();
		mFile = null;
		mUncommitedModel = null;
	}
	
	public String getSerialisePathReal(){
		return getSerialisePath(TYPE_REAL);
	}
	
	public String getSerialisePathFake() {
		return getSerialisePath(TYPE_FAKE);
	}
	
	/**
	 * Each element is followed by the divider, so directories "a" and "b" give "a%%b%%".
	 */
	public String getSerialisePath(int pathType) {
		String ret = "";
		for(FilesListItemModel model : mPath){
			ret += (pathType == TYPE_REAL ? model.getResponsePath() : model.getFileName()) + SERIALISE_DIVIDER;
		}
		return ret;
	}

	public void setSerialisedPath(String serialisedPathReal, String serialisedPathFake){
		mPath.clear();
		int length;
		// String.split drops trailing empty strings, so "a%%b%%" yields two items, not three.
		String[] pathReal = serialisedPathReal.split(SERIALISE_DIVIDER);
		String[] pathFake = serialisedPathFake.split(SERIALISE_DIVIDER);
		// When the two lists differ in length, the shorter side is padded with "" for the missing
		// names.
		length = pathReal.length > pathFake.length ? pathReal.length : pathFake.length;
		
		for(int i = 0; i < length; i++){
			add((pathFake.length <= i) ? "" : pathFake[i], (pathReal.length <= i) ? "" : pathReal[i]);
			// add only stages a directory, so each one must be committed before the next add
			// replaces it.
			commit();
		}
	}

	public String getRealPath(){
		return pathToString(TYPE_REAL, false);
	}
	
	public String getFakePath(){
		return pathToString(TYPE_FAKE, false);
	}
	
	public void add(String realDir) {
		add(realDir, realDir);
	}

	/**
	 * Both names are trimmed, and the item is always typed as a directory, so add(model) stages it
	 * unless its name is "..".
	 */
	public void add(String fakeDir, String realDir){
		fakeDir = fakeDir.trim();
		realDir = realDir.trim();
		
		FilesListItemModel model = new FilesListItemModel();
		model.setFileName(fakeDir);
		model.setResponsePath(realDir);
		model.setFileType(FilesListItemModel.TYPE_DIRECTORY);
		
		add(model);
	}
	
	// ".." goes one level up, a file replaces the current file, a directory waits for commit()
	public void add(FilesListItemModel dirModel) {
		int pathSize = mPath.size();
		
		if(dirModel.getFileName().equals("..")){
			if(pathSize > 0)
				mPath.remove(pathSize - 1);
			mFile = null;
		}else{
			if(dirModel.getFileType() == FilesListItemModel.TYPE_FILE){
				mFile = dirModel;
			}else{
				mUncommitedModel = dirModel;
			}
		}
	}
	
	/**
	 * A pending ".." is discarded rather than appended.
	 */
	public void commit() {
		if(mUncommitedModel != null){
			if(!mUncommitedModel.getFileName().equals(".."))
				mPath.add(mUncommitedModel);
			mUncommitedModel = null;
		}
	}
	
	public void rollback(){
		mUncommitedModel = null;
		mFile = null;
	}
	
	public boolean isCommited(){
		return mUncommitedModel == null;
	}

	/**
	 * The result starts with "/", and a slash is inserted only when neither side already has one.
	 * Empty directory names are skipped. For example, directories "home" and "music" with file
	 * "a.mp3" give "/home/music/a.mp3". With onlyPath set, the file and the pending directory are
	 * left out.
	 */
	private String pathToString(int pathType, boolean onlyPath) {
		String ret = "/";
		String responsePath;
		for(FilesListItemModel model : mPath){
			responsePath = ( pathType == TYPE_REAL ) ? model.getResponsePath() : model.getFileName();
			if(!responsePath.isEmpty()){
				if(!ret.endsWith("/") && !responsePath.startsWith("/")){
					ret += "/";
				}
				ret += responsePath;
			}
		}
		
		if(mFile != null && !onlyPath){
			responsePath = ( pathType == TYPE_REAL ) ? mFile.getResponsePath() : mFile.getFileName();
			if(!ret.endsWith("/") && !responsePath.startsWith("/")){
				ret += "/";
			}
			ret += responsePath;
		}
		
		if(mUncommitedModel != null && !onlyPath){
			responsePath = ( pathType == TYPE_REAL ) ? mUncommitedModel.getResponsePath() : mUncommitedModel.getFileName();
			if(!ret.endsWith("/") && !responsePath.startsWith("/")){
				ret += "/";
			}
			ret += responsePath;
		}
		
		return ret;
	}


	/**
	 * ".." moves one level up through add. Any other value replaces the whole path with the
	 * components of its absolute form, each one committed in turn.
	 */
	public void setPath(String realPath) {
		if(realPath.equals("..")){
			add("..");
		}else{
			mPath.clear();
			mFile = null;
			File fReal = new File(realPath);
			
			List<String> splitRealPath = splitFilePath(fReal);
			for(String dirReal : splitRealPath){
				add(dirReal, dirReal);
				commit();
			}
		}
	}
	
	/**
	 * Walks parent links upward from the absolute file and inserts at the front, so "/a/b" gives
	 * the root's name, then "a", then "b". A relative path is first resolved against the working
	 * directory.
	 */
	private static List<String> splitFilePath(File f) {

	    if(f == null) throw new NullPointerException();

	    List<String> result = new ArrayList<String>();

	    File temp = f.getAbsoluteFile();

	    while(temp != null) {
	        result.add(0, temp.getName());
	        temp = temp.getParentFile();
	    }

	    return result;
	}

	public String getLastItemTypeString() {
		// Requires a selected file or at least one committed directory, otherwise mPath.get(-1)
		// throws.
		return mFile != null ? mFile.getFileTypeString() : mPath.get(mPath.size()-1).getFileTypeString();
	}
}
