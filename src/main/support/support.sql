-- Support data of the junk engine (Engine.prepare reads these tables from the asset support.db).
-- build/make_support_db.py turns this file into that asset: an SQLite file, XOR-coded with Crypt.
-- Paths are relative to the storage root, lower case, folders end with "/"; a path matches every
-- file below it. exist_regular=1 makes the path a regular expression (the engine keys it "REGEXP:").
-- app_info_id_list holds APP_INFO ids, comma separated. critical=1 keeps the item unselected.
-- The scan may skip a folder that leads to no path of AD, CACHE, DATA, APP_PATH or APK_PATH (nor,
-- on a device, to a photo folder of the media store), so the shared folders are listed too.

CREATE TABLE APP_INFO (id INTEGER PRIMARY KEY, pak_name TEXT NOT NULL, app_name TEXT NOT NULL);
CREATE TABLE AD (path TEXT NOT NULL, desc TEXT NOT NULL, app_info_id_list TEXT NOT NULL, exist_regular INTEGER NOT NULL, critical INTEGER NOT NULL);
CREATE TABLE CACHE (path TEXT NOT NULL, desc TEXT NOT NULL, app_info_id_list TEXT NOT NULL, exist_regular INTEGER NOT NULL, critical INTEGER NOT NULL);
CREATE TABLE DATA (path TEXT NOT NULL, desc TEXT NOT NULL, app_info_id_list TEXT NOT NULL, exist_regular INTEGER NOT NULL, critical INTEGER NOT NULL);
CREATE TABLE APP_PATH (content TEXT NOT NULL, app_info_id_list TEXT NOT NULL);
CREATE TABLE APK_PATH (content TEXT NOT NULL);
CREATE TABLE WHITE_LIST (path TEXT NOT NULL, exist_regular INTEGER NOT NULL);
CREATE TABLE FILE_EXT (ext TEXT NOT NULL, type TEXT NOT NULL);
CREATE TABLE SETTING (name TEXT NOT NULL, value TEXT NOT NULL);
CREATE TABLE PATH_KEYWORD (keyword TEXT NOT NULL, type TEXT NOT NULL);
CREATE TABLE CRITICAL_ANDROID_APP (pak_name TEXT NOT NULL, app_name TEXT NOT NULL, machine_name TEXT NOT NULL);

-- Apps that own the paths below.
INSERT INTO APP_INFO VALUES (1, 'com.tencent.mm', 'WeChat');
INSERT INTO APP_INFO VALUES (2, 'com.tencent.mobileqq', 'QQ');
INSERT INTO APP_INFO VALUES (3, 'com.sina.weibo', 'Weibo');
INSERT INTO APP_INFO VALUES (4, 'com.ucmobile', 'UC Browser');
INSERT INTO APP_INFO VALUES (5, 'com.baidu.netdisk', 'Baidu Netdisk');

-- Folders where ad SDKs keep their files.
INSERT INTO AD VALUES ('tencent/ams/', 'Ad cache', '1,2', 0, 0);
INSERT INTO AD VALUES ('ucdownloads/ad/', 'Browser ad cache', '4', 0, 0);

-- Caches that their apps rebuild.
INSERT INTO CACHE VALUES ('tencent/micromsg/cache/', 'Chat cache', '1', 0, 0);
INSERT INTO CACHE VALUES ('tencent/micromsg/[0-9a-f]{32}/sns/', 'Moments cache', '1', 1, 0);
INSERT INTO CACHE VALUES ('tencent/mobileqq/diskcache/', 'QQ image cache', '2', 0, 0);
INSERT INTO CACHE VALUES ('sina/weibo/.weibo_pic_new/', 'Weibo image cache', '3', 0, 0);
INSERT INTO CACHE VALUES ('ucdownloads/cache/', 'Browser cache', '4', 0, 0);

-- Folders left behind once their app is gone (uninstall remains).
INSERT INTO DATA VALUES ('tencent/micromsg/', 'WeChat data', '1', 0, 1);
INSERT INTO DATA VALUES ('tencent/mobileqq/', 'QQ data', '2', 0, 1);
INSERT INTO DATA VALUES ('sina/weibo/', 'Weibo data', '3', 0, 0);
INSERT INTO DATA VALUES ('ucdownloads/', 'UC Browser data', '4', 0, 0);
INSERT INTO DATA VALUES ('baidunetdisk/', 'Baidu Netdisk data', '5', 0, 1);

INSERT INTO APP_PATH VALUES ('tencent/micromsg/', '1');
INSERT INTO APP_PATH VALUES ('tencent/mobileqq/', '2');
INSERT INTO APP_PATH VALUES ('tencent/', '1,2');
INSERT INTO APP_PATH VALUES ('sina/weibo/', '3');
INSERT INTO APP_PATH VALUES ('ucdownloads/', '4');
INSERT INTO APP_PATH VALUES ('baidunetdisk/', '5');
-- Shared folders that any app fills (no owner).
INSERT INTO APP_PATH VALUES ('dcim/', '');
INSERT INTO APP_PATH VALUES ('pictures/', '');
INSERT INTO APP_PATH VALUES ('movies/', '');
INSERT INTO APP_PATH VALUES ('music/', '');
INSERT INTO APP_PATH VALUES ('documents/', '');

-- Folders where downloaded packages gather.
INSERT INTO APK_PATH VALUES ('download/');
INSERT INTO APK_PATH VALUES ('ucdownloads/');
INSERT INTO APK_PATH VALUES ('tencent/tassistant/apk/');

-- Never junk: pictures and files a user saved from chats.
INSERT INTO WHITE_LIST VALUES ('tencent/micromsg/weixin/', 0);
INSERT INTO WHITE_LIST VALUES ('tencent/qq_images/', 0);

INSERT INTO FILE_EXT VALUES ('jpg', 'picture');
INSERT INTO FILE_EXT VALUES ('jpeg', 'picture');
INSERT INTO FILE_EXT VALUES ('png', 'picture');
INSERT INTO FILE_EXT VALUES ('bmp', 'picture');
INSERT INTO FILE_EXT VALUES ('webp', 'picture');
INSERT INTO FILE_EXT VALUES ('mp4', 'video');
INSERT INTO FILE_EXT VALUES ('3gp', 'video');
INSERT INTO FILE_EXT VALUES ('mkv', 'video');
INSERT INTO FILE_EXT VALUES ('mov', 'video');
INSERT INTO FILE_EXT VALUES ('avi', 'video');
INSERT INTO FILE_EXT VALUES ('mp3', 'music');
INSERT INTO FILE_EXT VALUES ('wav', 'music');
INSERT INTO FILE_EXT VALUES ('flac', 'music');
INSERT INTO FILE_EXT VALUES ('aac', 'music');
INSERT INTO FILE_EXT VALUES ('ogg', 'music');
INSERT INTO FILE_EXT VALUES ('m4a', 'music');
INSERT INTO FILE_EXT VALUES ('amr', 'music');
INSERT INTO FILE_EXT VALUES ('wma', 'music');
INSERT INTO FILE_EXT VALUES ('zip', 'compressed');
INSERT INTO FILE_EXT VALUES ('rar', 'compressed');
INSERT INTO FILE_EXT VALUES ('7z', 'compressed');
INSERT INTO FILE_EXT VALUES ('tar', 'compressed');
INSERT INTO FILE_EXT VALUES ('gz', 'compressed');
INSERT INTO FILE_EXT VALUES ('doc', 'document');
INSERT INTO FILE_EXT VALUES ('docx', 'document');
INSERT INTO FILE_EXT VALUES ('xls', 'document');
INSERT INTO FILE_EXT VALUES ('xlsx', 'document');
INSERT INTO FILE_EXT VALUES ('ppt', 'document');
INSERT INTO FILE_EXT VALUES ('pptx', 'document');
INSERT INTO FILE_EXT VALUES ('pdf', 'document');
INSERT INTO FILE_EXT VALUES ('wps', 'document');

-- Size a compressed picture or video keeps: the original size divided by the ratio.
INSERT INTO SETTING VALUES ('PhotoExpectCompressRatio', '4');
INSERT INTO SETTING VALUES ('ScreenshotExpectCompressRatio', '5');
INSERT INTO SETTING VALUES ('VideoRecordExpectCompressRatio', '3');

-- A picture whose path holds one of these is a camera photo or a screenshot.
INSERT INTO PATH_KEYWORD VALUES ('dcim/camera/', 'Photo');
INSERT INTO PATH_KEYWORD VALUES ('dcim/100andro/', 'Photo');
INSERT INTO PATH_KEYWORD VALUES ('/photo', 'Photo');
INSERT INTO PATH_KEYWORD VALUES ('screenshot', 'Screenshot');
INSERT INTO PATH_KEYWORD VALUES ('screencapture', 'Screenshot');

-- System apps the uninstall screen must not offer.
INSERT INTO CRITICAL_ANDROID_APP VALUES ('com.android.systemui', 'System UI', 'android');
INSERT INTO CRITICAL_ANDROID_APP VALUES ('com.android.phone', 'Phone', 'android');
INSERT INTO CRITICAL_ANDROID_APP VALUES ('com.android.settings', 'Settings', 'android');
INSERT INTO CRITICAL_ANDROID_APP VALUES ('com.android.providers.media', 'Media Storage', 'android');
INSERT INTO CRITICAL_ANDROID_APP VALUES ('com.google.android.gms', 'Google Play services', 'android');
