-- Version 1: saved locations. Columns are the keys SiddurLibLocation packs; booleans are 0/1
CREATE TABLE rb_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, elevation REAL, timeZone TEXT, latitude REAL, longitude REAL, inIsrael INTEGER, candleLightingOffset INTEGER, isAuto INTEGER DEFAULT 0, canEdit INTEGER DEFAULT 1, sort_order INTEGER, GUID TEXT, dateModified TEXT, isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
-- The automatic location row. _id 1 is left for the site location that MainActivity stores
INSERT INTO rb_location (_id, name, inIsrael, isAuto, canEdit, sort_order, isDeleted, syncStatus) VALUES (2, 'Automatic', 0, 1, 0, 0, 0, 0);
