/*
 * Plain album entry whose constructor always sets groupIndex to zero.
 */
package com.cmcc.poc.ui.models;

public class Album {
	public long 		id;
	public String		date;
	public String		cover;
	public int			groupIndex;
	
	public Album(long id, String date, String cover){
		this.id 		= id;
		this.date 		= date;
		this.cover 		= cover;
		this.groupIndex = 0;
	}
}
