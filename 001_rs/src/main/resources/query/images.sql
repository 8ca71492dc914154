-- Creates the images table (logos and pictures kept in the database). Run by
-- DatabaseCheck.createImages through ScriptRunner when the table is missing.
CREATE TABLE IF NOT EXISTS `images` (
  `ImagesID` BIGINT(20) NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL DEFAULT '',
  `Image` LONGBLOB NULL,
  PRIMARY KEY (`ImagesID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
