-- Version 3: misheberach names. Columns are the keys MishaberachItem packs
CREATE TABLE misheberach (_id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, motherName TEXT, gender TEXT, dateModified TEXT, dateLastSynced TEXT, GUID TEXT, isDeleted INTEGER DEFAULT 0, isPublic INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
