/*
 * Provides one shared database instance, created lazily, that sets up its authority, file name and
 * version and registers a content URI for each table enum constant.
 */
package com.zenrirex.siddurlib.db;

import com.zenrirex.app.RBAppInfo;
import com.zenrirex.db.RbDb;
import com.zenrirex.siddurlib.BuildConfig;

public class DB_SiddurLib extends RbDb {
	private static DB_SiddurLib instance;
	
	public static DB_SiddurLib getInstance() {
		if (instance == null) {
			instance = new DB_SiddurLib();
			instance.onCreate();
		}return instance;
	}
	
	@Override
	public boolean onCreate() {
		// Set before init so that a later getInstance call returns this object even when onCreate
		// ran on an instance created elsewhere.
		instance = this;
		if (RBAppInfo.packageName == null)
			RBAppInfo.init(getContext());
		
		super.init(RBAppInfo.packageName+".siddurlib",  "siddurlib", BuildConfig.DB_VERSION, false);
		super.addUrisFromEnum(DB_TABLES_SIDDUR_LIB.class);
		return super.onCreate();
	}

}
