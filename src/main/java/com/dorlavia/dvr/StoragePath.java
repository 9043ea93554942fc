/*
 * Pairs a path, set only by the constructor, with a settable boolean flag; the defaults are null
 * and false.
 */
package com.dorlavia.dvr;

public class StoragePath {
	private String path;
	private boolean flag;
	
	public StoragePath(){
	}
	public StoragePath(String p){
		path = p;
	}
	public String getPath(){
		return path;
	}
	public boolean getFlag(){
		return flag;
	}
	public void setFlag(boolean flag){
		this.flag = flag;
	}
}
