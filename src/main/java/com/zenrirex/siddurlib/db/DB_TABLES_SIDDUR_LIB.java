/*
 * Names the siddurlib tables and resolves each one by name to its content URI.
 */
package com.zenrirex.siddurlib.db;

import android.net.Uri;

public enum DB_TABLES_SIDDUR_LIB {
	rb_location, misheberach, luach;
	
	public Uri getUri() {
		return DB_SiddurLib.getInstance().uriForTableName(this.name());
	}

}
