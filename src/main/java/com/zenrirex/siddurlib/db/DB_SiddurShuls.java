/*
 * Provides one shared database instance, created lazily, for the shuls data, registering its table
 * URIs.
 */
package com.zenrirex.siddurlib.db;

import com.zenrirex.app.RBAppInfo;
import com.zenrirex.db.RbDb;
import com.zenrirex.siddurlib.BuildConfig;

public class DB_SiddurShuls extends RbDb {
	private static DB_SiddurShuls instance;
	
	public static DB_SiddurShuls getInstance() {
		if (instance == null) {
			instance = new DB_SiddurShuls();
			instance.onCreate();
		}return instance;
	}
	
	@Override
	public boolean onCreate() {
		instance = this;
		if (RBAppInfo.packageName == null)
			RBAppInfo.init(getContext());
		
		super.init(RBAppInfo.packageName+".siddurshuls",  "siddur_shuls", BuildConfig.DB_SQL_SHULS_VERSION, false);
		super.addUrisFromEnum(DB_TABLES_SIDDUR_SHULS.class);
		// Marks the database as shipped prebuilt from the given asset path instead of being
		// created empty.
		super.setIsPrebuilt(true, "sql/siddur_shuls.db",1);
		return super.onCreate();
	}

}
