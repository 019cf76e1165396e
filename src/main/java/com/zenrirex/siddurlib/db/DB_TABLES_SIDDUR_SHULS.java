/*
 * Names the single shuls table and resolves it by name to its content URI.
 */
package com.zenrirex.siddurlib.db;

import android.net.Uri;

public enum DB_TABLES_SIDDUR_SHULS {
	siddur_shuls;
	
	public Uri getUri() {
		return DB_SiddurShuls.getInstance().uriForTableName(this.name());
	}

}
