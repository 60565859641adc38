package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.MiddleWare.VideoCompressImplGL;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the device state and the support lists. Each has its own read/write lock; m_resource has
 * no lock.
 */
public class Engine {

	private ReadWriteLock		m_rwDevice      = new ReentrantReadWriteLock();
	private Device				m_device        = new Device();

	private ReadWriteLock		m_rwSupport     = new ReentrantReadWriteLock();
	private Support				m_support       = new Support();

	private Resource			m_resource      = new Resource();

	private Context				m_ctx;


	/**
	 * Output of getGarbageInfo. The defaults describe a file that is not garbage.
	 */
	public static class GetGarbageInfoResult
	{
		public Cmn.GARBAGE_TYPE		type        = Cmn.GARBAGE_TYPE.NOTGARBAGE;
		public String				strKey      = "";
		public String				strShowName = "";
		public Drawable				icon        = null;
		public boolean				bCritical   = false;
	};

	/**
	 * Puts the file into the first category that matches, checked in a fixed order: whitelist,
	 * ads, uninstall remains, caches, APK, picture, video, music, GIF, compressed, document, big
	 * file. The whitelist comes first, so it overrides every other category. Fields that the
	 * matching branch does not set keep whatever value ret already held.
	 */
	private void getGarbageInfo(ScanParam param, GarbageFile garbageFile, GetGarbageInfoResult ret)
	{
		// Directories, and paths no longer than the sdcard prefix, are never garbage. This check
		// also keeps the substring below in range.
		if(garbageFile.strAbsoluteUrl.length() <= Cmn.SDCARD_PATH_LEN || garbageFile.bDir)
		{
			ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
			return;
		}

		// All support lists are keyed by this path relative to the sdcard root.
		String strFile = garbageFile.strAbsoluteUrl.substring(Cmn.SDCARD_PATH_LEN);
		String strExt = Cmn.getFileExt(strFile);
		strExt = strExt.toLowerCase();
		// This icon stays in place unless an owner app is installed or the category supplies its
		// own icon.
		ret.icon = m_resource.iconDefault;

		m_rwSupport.readLock().lock();

		try
		{
			// 如果包含再白名单中
			if(param.bIncludeWhiteListTest && !m_support.whites.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.whites.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)		// 大于才是比REGEXP:起始，对于空的字符串，会得到null，所以要判空
				{
					// The regex keys are the ones sorting from "REGEXP:" up to, but not including,
					// the first key after REGEXP_PERFIX_LAST.
					Set<String> subSet = m_support.whites.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = m_support.whites.navigableKeySet().floor(strFile);
				// Only the greatest key not above the path is tried. It counts only when it is a
				// real prefix; for example, key "a/" matches "a/x.log".
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
					return;
				}
			}

			// 如果包含在广告中
			if(param.bIncludeAD && !m_support.ads.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.ads.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.ads.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							// The icon comes from the first owner app, and only if that app is
							// installed.
							Support.ADNode ad = m_support.ads.get(each);
							ret.strKey = ad.strPath;
							ret.strShowName = ad.strDesc;
							ret.type = Cmn.GARBAGE_TYPE.AD;
							ret.bCritical = ad.bCritical;
							if(!ad.ownerapps.isEmpty())
							{
								int nAppIndex = ad.ownerapps.get(0);
								Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
								if (appInfo != null)
								{
									Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
									if (installedAppInfo != null)
									{
										ret.icon = installedAppInfo.icon;
									}
								}
							}
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = m_support.ads.navigableKeySet().floor(strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					Support.ADNode ad = m_support.ads.get(strBiggestPrifix);
					ret.strKey = ad.strPath;
					ret.strShowName = ad.strDesc;
					ret.type = Cmn.GARBAGE_TYPE.AD;
					ret.bCritical = ad.bCritical;
					if(!ad.ownerapps.isEmpty())
					{
						int nAppIndex = ad.ownerapps.get(0);
						Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
						if (appInfo != null)
						{
							Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
							if (installedAppInfo != null)
							{
								ret.icon = installedAppInfo.icon;
							}
						}
					}
					return;
				}
			}

			// 判断是否是卸载残留的文件夹
			if(param.bIncludeUninstalledRemain && !m_support.appdatas.isEmpty())
			{
				String strAppDataName = "";

				// 绝对路径正则表达式匹配
				String strKey = m_support.appdatas.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.appdatas.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							strAppDataName = each;
							break;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = m_support.appdatas.navigableKeySet().floor(strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					// This runs after the regex search, so a prefix match wins over a regex match.
					strAppDataName = strBiggestPrifix;
				}

				if(!strAppDataName.isEmpty())
				{
					ArrayList<Pair<String,String>> commitOwnerList = new ArrayList<>();
					Support.AppData appData = m_support.appdatas.get(strAppDataName);
					if(appData != null)
					{
						for(Integer nOwnerApp : appData.ownerapps)
						{
							Support.AppInfo owner = m_support.appinfos.get(nOwnerApp);
							if(owner != null)
								commitOwnerList.add(new Pair<String, String>(owner.strPackageName, owner.strAppName));
						}
					}
					// The support lock is released before the device lock is taken, so the two are
					// never held together here.
					m_rwSupport.readLock().unlock();

					boolean bHavaInstalledRemain = false;
					try
					{
						m_rwDevice.readLock().lock();

						for(int i = 0; i < commitOwnerList.size(); ++i)
						{
							if(m_device.installedApps.get(commitOwnerList.get(i).first) != null)
							{
								bHavaInstalledRemain = true;
								break;
							}
						}
					}
					finally
					{
						m_rwDevice.readLock().unlock();
					}
					// It is taken again because the finally block below unlocks once.
					m_rwSupport.readLock().lock();
					// This applies only when at least one owner is known and none of them is
					// installed. Otherwise the file goes on to the cache checks. A non-empty list
					// implies appData is not null.
					if(!bHavaInstalledRemain && !commitOwnerList.isEmpty())
					{
						// The first owner's package name becomes the key.
						Pair<String,String> uninstalled = commitOwnerList.get(0);
						ret.strKey = uninstalled.first;
						ret.strShowName = uninstalled.second;
						ret.type = Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN;
						ret.bCritical = appData.bCritical;
						Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(ret.strKey);
						if (installedAppInfo != null)
						{
							ret.icon = installedAppInfo.icon;
						}
						return;
					}
				}
			}

			if (param.bIncludeCache && !m_support.caches.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.caches.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.caches.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							Support.Cache cache = m_support.caches.get(each);
							ret.strKey = cache.strPath;
							ret.strShowName = cache.strDesc;
							ret.type = Cmn.GARBAGE_TYPE.CACHE;
							ret.bCritical = cache.bCritical;
							if(!cache.ownerapps.isEmpty())
							{
								int nAppIndex = cache.ownerapps.get(0);
								Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
								if (appInfo != null)
								{
									Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
									if (installedAppInfo != null)
									{
										ret.icon = installedAppInfo.icon;
									}
								}
							}
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = m_support.caches.navigableKeySet().floor(strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					Support.Cache cache = m_support.caches.get(strBiggestPrifix);
					ret.strKey = cache.strPath;
					ret.strShowName = cache.strDesc;
					ret.type = Cmn.GARBAGE_TYPE.CACHE;
					ret.bCritical = cache.bCritical;
					if(!cache.ownerapps.isEmpty())
					{
						int nAppIndex = cache.ownerapps.get(0);
						Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
						if (appInfo != null)
						{
							Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
							if (installedAppInfo != null)
							{
								ret.icon = installedAppInfo.icon;
							}
						}
					}
					return;
				}
			}

			// 如果是APK
			if(strExt.compareTo("apk") == 0)
			{
				try
				{
					Cmn.ApkInfo apkinfo = Cmn.getApkInfo(m_ctx, garbageFile.strAbsoluteUrl);

					boolean bInstalled;
					// Same lock hand-off as for uninstall remains. If getApkInfo throws, the
					// support lock is still held for the finally block.
					m_rwSupport.readLock().unlock();
					try
					{
						m_rwDevice.readLock().lock();
						bInstalled = m_device.installedApps.get(apkinfo.strPackageName) != null;
					}
					finally
					{
						m_rwDevice.readLock().unlock();
					}
					m_rwSupport.readLock().lock();
					// If neither flag applies, the file goes on to the later checks.
					if (param.bIncludeInstalledAPKFile && bInstalled)
					{
						ret.strKey = strFile;
						ret.strShowName = apkinfo.strShowName;
						ret.type = Cmn.GARBAGE_TYPE.INSTALLED_APK;
						ret.icon = apkinfo.icon;
						return;
					}
					else if (param.bIncludeNotInstalledAPKFile && !bInstalled)
					{
						ret.strKey = strFile;
						ret.strShowName = apkinfo.strShowName;
						ret.type = Cmn.GARBAGE_TYPE.NOTINSTALLED_APK;
						ret.icon = apkinfo.icon;
						return;
					}
				}
				catch (IOException e)
				{
					ret.strKey = strFile;
					ret.strShowName = m_ctx.getResources().getString(R.string.Engine_BrokenPackageFile);
					ret.type = Cmn.GARBAGE_TYPE.NOTINSTALLED_APK;
					return;
				}
				catch (Exception e)
				{
					Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
				}
			}

			// This branch always returns. If the content test fails or the picture type is neither
			// photo nor screenshot, ret.type is left unchanged, and the later checks (such as big
			// file) are never reached.
			if (param.bIncludePicture && m_support.pictureexts.contains(strExt))
			{
				Cmn.PICTURE_TYPE type = getPictureType(garbageFile.strAbsoluteUrl);
				if (type == Cmn.PICTURE_TYPE.PHOTO)
				{
					// The content is tested on the origin path, not on strAbsoluteUrl.
					if (FileTypeLookup.isFileJPEG(garbageFile.strOriginAbsoluteUrl))
					{
						ret.strKey = strFile;
						ret.strShowName = strFile;
						ret.type = Cmn.GARBAGE_TYPE.PICTURE_PHOTO;
						ret.icon = m_resource.iconPicturePhoto;
					}
				}
				else if (type == Cmn.PICTURE_TYPE.SCREENSHOT)
				{
					if (FileTypeLookup.isFilePNG(garbageFile.strOriginAbsoluteUrl))
					{
						ret.strKey = strFile;
						ret.strShowName = strFile;
						ret.type = Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT;
						ret.icon = m_resource.iconPictureScreenshot;
					}
				}
				return;
			}

			if (param.bIncludeVideo && m_support.videoexts.contains(strExt))
			{
				VideoCompressImplGL.VideoOptimizeParam vcp = new VideoCompressImplGL.VideoOptimizeParam();
				vcp.DefaultSetting();
				// The video counts only if it can be compressed under the default settings.
				if(VideoCompressImplGL.CheckVideoCompress(garbageFile.strAbsoluteUrl, vcp))
				{
					ret.strKey = strFile;
					ret.strShowName = strFile;
					ret.type = Cmn.GARBAGE_TYPE.VIDEO;
					ret.icon = m_resource.iconVideo;
					ret.bCritical = false;
				}
				else
					ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
				return;
			}

			if (param.bIncludeMusic && m_support.musicexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.MUSIC;
				ret.icon = m_resource.iconMusic;
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeGif && strExt.compareTo("gif") == 0)
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.GIF;
				ret.icon = m_resource.iconGif;
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeCompressed && m_support.compressedexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.COMPRESSED;
				ret.icon = m_resource.iconCompressed;
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeDocument && m_support.documentexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.DOCUMENT;
				ret.icon = m_resource.iconDocument;
				ret.bCritical = true;
				return;
			}
			// 1024 * 1024 * 10 = 10,485,760 bytes. The size must be strictly greater.
			if (param.bIncludeBigFile && garbageFile.lSize > 1024 * 1024 * 10)
			{
				ret.strKey = strFile;
				ret.strShowName = m_ctx.getResources().getString(R.string.Engine_BigFile);
				ret.type = Cmn.GARBAGE_TYPE.BIGFILE;
				ret.icon = m_resource.iconBigFile;
				ret.bCritical = true;
				return;
			}
		}
		catch(Exception e)
		{
			Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
		}
		finally
		{
			m_rwSupport.readLock().unlock();
		}
		// This is reached only when no branch returned.
		ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
	}
}
