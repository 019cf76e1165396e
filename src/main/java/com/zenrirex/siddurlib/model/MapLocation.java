package com.zenrirex.siddurlib.model;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.Unpackable;

/**
 * Map location item 
 *
 */
public class MapLocation extends RBBaseModel {
	
	public enum OS {
		ios, android, artscroll
	}

	public Float longitude, latitude;
	public OS os;
	
	
	@Override
	protected void unpack(Unpackable u) {
		super.unpack(u);
		
		longitude = u.getFloat("longitude");
		latitude = u.getFloat("latitude");
		
		//Map the os key to the enum, anything else is ios
		
		String key = u.getString("os");
		
		// The os key must be present, because a switch on a null String throws
		// NullPointerException.
		switch (key) {
		case "android": os = OS.android;
			break;
		case "artscroll": os = OS.artscroll;
		break;
		default: os = OS.ios;
			
		}
	}
}
