package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Garbage.Garbage;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.MiddleWare.VideoCompressImplGL;
import com.lorsalix.cleanmaster.Engine.Param.CleanParam;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Stat.Stat;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine{

	/**
	 * State and result of one engine task. executeClean treats state 3 as a request to stop.
	 */
	static class Task
	{

		public int					nTaskID;
		public TaskInfo				tinfo;
		public AtomicInteger		state;

		public Lock					lrState;
		public Semaphore			semState;


		public Result				res;
		public Param				param;
		public Engine				eg;

		private Task()
		{
			state				= new AtomicInteger( 0 );
			lrState				= new ReentrantLock();
			semState			= new Semaphore( 0 );
			tinfo				= new TaskInfo();
		}
	}


	/**
	 * Per-thread queue of compress work, guarded by lock. The semaphore starts at 0 permits.
	 */
	static class CleanDispatchThreadContext
	{
		final Queue<CompressTask>      	compressTasks;
		final Lock						lock;
		final Semaphore					semaphore;

		private CleanDispatchThreadContext()
		{
			semaphore       	= new Semaphore(0);
			compressTasks		= new LinkedList<>();
			lock				= new ReentrantLock();
		}
	}


	/**
	 * One file handed to a dispatch thread for compression. It starts as INVALID with JPEG output
	 * until the fields are set.
	 */
	static class CompressTask
	{

		public enum COMPRESS_SOURCE_TYPE
		{
			INVALID,
			PICTURE,
			PHOTO,
			SCREENSHOT,
			VIDEO
		}


		public COMPRESS_SOURCE_TYPE 	srctype;
		public String					strAbsoluteUrl;
		public long                     lSize;

		// for picture,phote,screenshot
		public float					fWidthScale;
		public float					fHeightScale;
		public int						nQuality;
		public Bitmap.CompressFormat    img_target_fmt;


		private CompressTask()
		{
			srctype         = COMPRESS_SOURCE_TYPE.INVALID;
			img_target_fmt  = Bitmap.CompressFormat.JPEG;
		}
	}


	private boolean								m_bDebugMode;
	private Context								m_ctx;

	private History								m_history		= new History();
	private ReadWriteLock						m_rwHistory		= new ReentrantReadWriteLock();

	/**
	 * Cleans everything in param.scanres that callbackDispatchAble allows. It removes each handled
	 * entry from the scan result and records a delta for it, then merges the totals into history.
	 */
	private void executeClean( Task task )
	{
		CleanParam		param	= (CleanParam)task.param;
		CleanResult		res		= (CleanResult)task.res;
		ScanResult		scanres	= param.scanres;

		// 任务状态为3时停止清理
		if( taskStateBegin( task ) == 3 )
			return;

		Log.d( "CleanMaster.Workflow", "Clean begin" );

		try{
			AppMain.getInstance().getStat().counter( "Engine.Clean" );

			callbackBegin( task );
            callbackResultChange( task );
            callbackProgress( task, "TotalItemCount", 0, 10000 );
            callbackProgress( task, "TotalSize", 0, 10000 );

            long	lMaxCleanFileCount		= 0;
			long	lMaxCleanFileSize		= 0;
			long	lCleanFileCount		= 0;
			long	lCleanFileSize		= 0;

			try
			{
				scanres.rw.readLock().lock();
				callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_PrepareCleanProgress ) );

				// 统计可清理文件的总数与总大小
				long lT = System.currentTimeMillis();
				// Applies the same null and callbackDispatchAble filters as the cleaning pass, so
				// the totals match what that pass will visit.
				for( Map.Entry<Cmn.GARBAGE_TYPE,GarbageGroup> gge : scanres.listGarbageGroup.entrySet() )
				{
					GarbageGroup gg = gge.getValue();
					if( gg == null )
						continue;
					if( !callbackDispatchAble( task, gg ) )
						continue;

					for( Map.Entry<String,Garbage> gee : gg.garbages.entrySet() )
					{
						Garbage g = gee.getValue();
						if( g == null )
							continue;
						if( !callbackDispatchAble( task, g ) )
							continue;

						for( Map.Entry<String,GarbageFile> ffe : g.files.entrySet() )
						{
							GarbageFile	f	= ffe.getValue();
							if( f == null )
								continue;
							if( !callbackDispatchAble( task, f ) )
								continue;
							lMaxCleanFileCount	++;
							lMaxCleanFileSize	+= f.lSize;

							// Stop is checked per file here too, so a stop during counting returns
							// before any thread starts.
							if( taskStateCheck( task ) == 3 )
								return;
						}
					}

				}

				Log.d( "CleanMaster.Workflow", "CalculateProgressInfo:" + String.valueOf( System.currentTimeMillis() - lT ) + "(ms)" );

				callbackProgress( task, "TotalItemCount", 0, lMaxCleanFileCount );
				callbackProgress( task, "TotalSize", 0, lMaxCleanFileSize );

				// 创建清理线程，同时压缩中的图片数不超过线程数
				Semaphore						semaphore = new Semaphore( param.nMultiThreadCount );
				CleanDispatchThreadContext[]	mthctx = new CleanDispatchThreadContext[param.nMultiThreadCount];
				for( int i=0; i<mthctx.length; i++ )
					mthctx[i] = new CleanDispatchThreadContext();
				CleanDispatchThread[] mth = new CleanDispatchThread[param.nMultiThreadCount];
				for(int i=0;i<mth.length;i++)
				{
					mth[i] = new CleanDispatchThread(this,mthctx[i],semaphore);
					mth[i].start();
				}

				callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_BeginCleanup ) );

				// 应用缓存只清理一次
				boolean bAppCacheCleaned = false;

				Iterator<Map.Entry<Cmn.GARBAGE_TYPE,GarbageGroup>> itgg = scanres.listGarbageGroup.entrySet().iterator();
				while( itgg.hasNext() )
				{
					GarbageGroup gg = itgg.next().getValue();
					if( gg == null )
						continue;
					if( !callbackDispatchAble( task, gg ) )
					{
						AppMain.getInstance().getStat().counter( "Engine.CancelClean." + gg.type.toString() );
						continue;
					}

					AppMain.getInstance().getStat().counter( "Engine.Clean." + gg.type.toString() );
					Log.d( "CleanMaster.Workflow", "Clean Garbage Group : " + gg.type.toString() );
					long lGroupT = System.currentTimeMillis();

					if( gg.type == Cmn.GARBAGE_TYPE.APPCACHE )
					{
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupAppCacheBegin ) );
						if( !bAppCacheCleaned )
						{
							long			lT1				= System.currentTimeMillis();
							PackageManager	mPacManager		= m_ctx.getPackageManager();

							try
							{
								if( !m_bDebugMode )
								{
									// Called by reflection with the whole SD size as the amount to
									// free, so the system clears app caches as far as it can. Its
									// completion callback is ignored, and the expected size is
									// counted at once. In debug mode the call is skipped but the
									// accounting still runs.
									mPacManager.getClass().getMethod( "freeStorageAndNotify", long.class, IPackageDataObserver.class )
										.invoke( mPacManager, Cmn.getSDAllSize(), new IPackageDataObserver.Stub()
										{
											@Override
											public void onRemoveCompleted( String arg0, boolean arg1 )
											{
											}
										} );
								}
								// The whole APPCACHE group is counted as a single cleaned item of
								// its expected size.
								scanres.lExpectCleanSize			-= gg.lExpectCleanSize;
								scanres.lCleanFileCount				-= gg.lFileCount;
								res.lCleanSize						+= gg.lExpectCleanSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, gg.lExpectCleanSize, 1 );

								itgg.remove();
								res.deltas.add( new Result.DeltaInfo( gg ) );
								callbackResultChange( task );
							}
							catch ( Exception e )
							{
								Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
							}
							if( taskStateCheck( task ) == 3 )
								return;

							Log.d( "CleanMaster.Workflow", "CleanAppCache:" + String.valueOf( System.currentTimeMillis() - lT1 ) + "(ms)" );
							bAppCacheCleaned = true;
						}
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupAppCacheEnd ) );
						continue;
					}
					else if( gg.type == Cmn.GARBAGE_TYPE.THUMBNAIL )
					{
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupThumbnailBegin ) );

						long lT1 = System.currentTimeMillis();

						Iterator<Map.Entry<String,Garbage>> itg = gg.garbages.entrySet().iterator();
						while( itg.hasNext() )
						{
							Garbage g = itg.next().getValue();
							Iterator<Map.Entry<String,GarbageFile>> itf = g.files.entrySet().iterator();
							while( itf.hasNext() )
							{
								GarbageFile f = itf.next().getValue();
								if( f == null )
									continue;
								if( !callbackDispatchAble( task, f ) )
									continue;

								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupFile ) + f.strOriginAbsoluteUrl );

								// Thumbnails delete strAbsoluteUrl, not the origin path. Only
								// successful deletions are counted and removed, but the Garbage
								// entry is dropped from the group either way.
								File file = new File( f.strAbsoluteUrl );
								boolean bDelOK=false;
								if(m_bDebugMode==true)
									bDelOK = true;
								else
									bDelOK = file.delete();
								if( bDelOK )
								{
									g.lExpectCleanSize					-= f.lSize;
									g.lFileCount						-= 1;
									gg.lExpectCleanSize					-= f.lSize;
									gg.lFileCount						-= 1;
									scanres.lExpectCleanSize			-= f.lSize;
									scanres.lCleanFileCount				-= 1;
									res.lCleanSize						+= f.lSize;
									res.lCleanCount						+= 1;
									res.addGroupSizeCount( gg.type, f.lSize, 1 );
									itf.remove();
									res.deltas.add( new Result.DeltaInfo( f ) );
									callbackResultChange( task );
								}

								if( taskStateCheck( task ) == 3 )
									return;
							}

							itg.remove();
							res.deltas.add( new Result.DeltaInfo( g ) );
							callbackResultChange( task );
						}

						Log.d( "CleanMaster.Workflow", "CleanThumbnail:" + String.valueOf( System.currentTimeMillis() - lT1 ) + "(ms)" );

						itgg.remove();
						res.deltas.add( new Result.DeltaInfo( gg ) );
						callbackResultChange( task );

						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupThumbnailEnd ) );
						continue;
					}

					// 其他混合性缓存类型
					Iterator<Map.Entry<String,Garbage>> itg = gg.garbages.entrySet().iterator();
					while( itg.hasNext() )
					{
						Garbage g = itg.next().getValue();
						if( g == null )
							continue;
						if( !callbackDispatchAble( task, g ) )
							continue;

						Iterator<Map.Entry<String,GarbageFile>> itf = g.files.entrySet().iterator();
						while( itf.hasNext() )
						{
							GarbageFile	f	= itf.next().getValue();
							if( f == null )
								continue;
							if( !callbackDispatchAble( task, f ) )
								continue;

							boolean bCanclean = false;

							if( (gg.type == Cmn.GARBAGE_TYPE.AD)
									|| (gg.type == Cmn.GARBAGE_TYPE.CACHE)
									|| (gg.type == Cmn.GARBAGE_TYPE.INSTALLED_APK)
									|| (gg.type == Cmn.GARBAGE_TYPE.NOTINSTALLED_APK)
									|| (gg.type == Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN)
									|| (gg.type == Cmn.GARBAGE_TYPE.BIGFILE)
									|| (gg.type == Cmn.GARBAGE_TYPE.MUSIC)
									|| (gg.type == Cmn.GARBAGE_TYPE.GIF)
									||(gg.type == Cmn.GARBAGE_TYPE.COMPRESSED)
									||(gg.type == Cmn.GARBAGE_TYPE.DOCUMENT))
							{
								// 直接删除文件，无论删除成功与否都计入统计
								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupFile ) + f.strOriginAbsoluteUrl );

								File file = new File( f.strOriginAbsoluteUrl );
								boolean bDelOK=false;

								if(m_bDebugMode==true)
									bDelOK=true;
								else
									bDelOK = file.delete();
								// bCanclean only drives progress. The counters below are updated
								// whether or not the delete worked.
								bCanclean = bDelOK;

								g.lExpectCleanSize					-= f.lSize;
								g.lFileCount						-= 1;
								gg.lExpectCleanSize					-= f.lSize;
								gg.lFileCount						-= 1;
								scanres.lExpectCleanSize			-= f.lSize;
								scanres.lCleanFileCount				-= 1;
								res.lCleanSize						+= f.lSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, f.lSize, 1 );
							}
							else if((gg.type == Cmn.GARBAGE_TYPE.PICTURE)
									||(gg.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO)
									||(gg.type==Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT))
							{
								callbackTextNotify(task,m_ctx.getResources().getString(R.string.Engine_OptimizeFile)+f.strOriginAbsoluteUrl);

								// 压缩的工作交给清理线程去做，压缩参数按图片分组类型的序号选择
								CompressTask task1;
								// Cases match the enum's declaration position, not its name, so
								// reordering Cmn.GARBAGE_TYPE changes which settings apply. An
								// ordinal outside 6 to 8 queues nothing, but the estimate below is
								// still counted.
								switch ( gg.type.ordinal() )
								{
									case 6:
										task1 = new CompressTask();
										task1.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										task1.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										task1.lSize = f.lSize;
										task1.fWidthScale = 1.0f;
										task1.fHeightScale = 1.0f;
										task1.nQuality = 100;
										task1.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(task1,mthctx);
										break;
									case 7:
										task1 = new CompressTask();
										task1.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										task1.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										task1.lSize = f.lSize;
										task1.fWidthScale = 0.5f;
										task1.fHeightScale = 0.5f;
										task1.nQuality = 58;
										task1.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(task1,mthctx);
										break;
									case 8:
										task1 = new CompressTask();
										task1.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										task1.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										task1.lSize = f.lSize;
										task1.fWidthScale = 1.0f;
										task1.fHeightScale = 1.0f;
										task1.nQuality = 80;
										task1.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(task1,mthctx);
										break;

									default:
										break;
								}

								long lEstimateReduceSize = getExpectCleanSize(gg.type,f.lSize);

								g.lExpectCleanSize					-= lEstimateReduceSize;
								g.lFileCount						-= 1;
								gg.lExpectCleanSize					-= lEstimateReduceSize;
								gg.lFileCount						-= 1;
								scanres.lExpectCleanSize			-= lEstimateReduceSize;
								scanres.lCleanFileCount				-= 1;
								res.lCleanSize						+= lEstimateReduceSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, lEstimateReduceSize, 1 );

								try
								{
									// With nMultiThreadCount permits, this loop blocks here once
									// that many queued pictures still hold a permit. This keeps
									// pictures in flight no higher than the thread count.
									semaphore.acquire();
								}
								catch (Exception e)
								{
									Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
								}
								// Pictures count as done once queued; the real saving depends on
								// the thread doing the compression.
								bCanclean = true;
							}
							else if( gg.type == Cmn.GARBAGE_TYPE.VIDEO )
							{
								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_OptimizeFile ) + f.strOriginAbsoluteUrl );
								// The expected saving is taken from the size before compression.
								long lExpectSize	= getExpectCleanSize(Cmn.GARBAGE_TYPE.VIDEO,f.lSize);

								{
									VideoCompressImplGL.VideoOptimizeParam param1 = new VideoCompressImplGL.VideoOptimizeParam();
									param1.DefaultSetting();

									VideoCompressImplGL.VideoCompressParam vcparam		= null;
									vcparam		= VideoCompressImplGL.getCompressParam( f.strAbsoluteUrl, param1 );

									bCanclean	= true;
									if( vcparam != null )
									{
										String strURLSrcFile	= f.strAbsoluteUrl;
										// The compressed output goes to a sibling file first, so
										// the original is untouched until compression succeeds.
										String strURLDstFile	= f.strAbsoluteUrl + ".tempvideo";

										class VideoCompressKeepWorkCallBack implements VideoCompressImplGL.KeepWorkCallBack
										{
											@Override
											public boolean CheckNeedKeepWorking()
											{
												return true;
											}

											@Override
											public boolean WaitWorking()
											{
												// Compression keeps going only while the task state
												// is not 3, so a stop request also ends a running
												// video compression.
												return taskStateCheck( task ) != 3;
											}
										}
										VideoCompressImplGL.KeepWorkCallBack wkb	= new VideoCompressKeepWorkCallBack();

										class VideoCompressProgressCallBack implements VideoCompressImplGL.ProgressCallBack
										{

											@Override
											public void OnProgress( long lCur, long lTotal )
											{
												if( lCur>lTotal )
													return;
												if( lCur<0 )
													return;
												if( lTotal<0 )
													return;

												// Scales the expected saving by compression
												// progress. For example, lExpectSize 40,000,000 with
												// lCur 1 of lTotal 4 gives 10,000,000. The guards
												// above keep lCur within 0..lTotal.
												res.lCleanStepSize	= lExpectSize * lCur / lTotal;
												callbackResultChange( task );
											}
										}
										VideoCompressImplGL.ProgressCallBack pcb	= new VideoCompressProgressCallBack();

										boolean ret;

										callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_VideoCompressing ) );
										ret = VideoCompressImplGL.VideoCompress( strURLSrcFile, strURLDstFile, vcparam, wkb, pcb );
										// Clears the in-flight video amount once compression
										// returns, whether it succeeded or not.
										res.lCleanStepSize	= 0;
										if( ret == false )
										{
											// After a failed compression, any partial output is
											// removed so no temp file is left behind.
											File	f_tempvideo = new File( strURLDstFile );
											if( f_tempvideo.exists() )
											{
												if( f_tempvideo.delete() == false )
												{
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file when compress failed!" );
												}
											}

											bCanclean	= false;
										}
										else
										{
											// Debug mode keeps the original and throws away the
											// compressed copy.
											if( m_bDebugMode==true )	// 删除文件就行了
											{
												File	f_tempvideo = new File( strURLDstFile );
												if( f_tempvideo.delete() == false )
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file in debug mode" );
											}
											else	// 删除原始文件，并且将新文件改名成原始文件
											{
												File	f_srcvideo	= new File( strURLSrcFile );
												File	f_tempvideo	= new File( strURLDstFile );
												// The MediaStore row for the source is removed
												// before the rename, and the rename happens only if
												// a row was removed. If no row matches, the
												// compressed copy stays beside the original and the
												// file is not counted as cleaned for progress.
												int n = m_ctx.getContentResolver().delete( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] { f_srcvideo.getPath() } );

												if( n>0 )
												{
													if( f_tempvideo.renameTo( f_srcvideo )==true  )
													{
														// Rescans the replaced path so the media database
														// picks up the compressed file under the original
														// name.
														MediaScannerConnection.scanFile( m_ctx, new String[] { f_srcvideo.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
														{

															@Override
															public void onScanCompleted( String strURL, Uri uri )
															{
																Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete  video success " + strURL );
															}
														} );
													}
													else
													{
														bCanclean	= false;
													}
												}
												else
												{
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete src video file fail" );
													bCanclean	= false;
												}
											}
										}
									}

									// 无论压缩成功与否都按预估值生成统计信息
									long lESize	= getExpectCleanSize(gg.type,f.lSize);

									g.lExpectCleanSize				-= lESize;
									g.lFileCount					-= 1;
									gg.lExpectCleanSize				-= lESize;
									gg.lFileCount					-= 1;
									scanres.lExpectCleanSize		-= lESize;
									scanres.lCleanFileCount			-= 1;
									res.lCleanSize					+= lESize;
									res.lCleanCount					+= 1;

									res.addGroupSizeCount( gg.type, lESize, 1 );
								}
							}
							else
							{
								Log.e( "CleanMaster.Exception", "Not dispatchable garbage type:" + gg.type.toString() + " File:" + f.strOriginAbsoluteUrl );
								// Unknown types are dropped from the scan result without touching
								// the file, but they still count as progress.
								bCanclean	= true;
							}

							if( bCanclean )
							{
								lCleanFileCount		++;
								// Progress adds the full file size even for compressed files, to
								// match lMaxCleanFileSize from the first pass. Files with
								// bCanclean false never advance it, so the bar can end below its
								// maximum.
								lCleanFileSize		+= f.lSize;
								callbackProgress( task, "TotalItemCount", lCleanFileCount, lMaxCleanFileCount );
								callbackProgress( task, "TotalSize", lCleanFileSize, lMaxCleanFileSize );
							}

							// The file is removed from the scan result even when cleaning failed,
							// so it is not offered again in this result.
							itf.remove();
							res.deltas.add( new Result.DeltaInfo( f ) );
							callbackResultChange( task );

							if( taskStateCheck( task ) == 3 )
								return;

							// lCleanFileCount grows only on success, so this logs every 100th
							// cleaned file. It also fires while the count is still 0.
							if( lCleanFileCount % 100 == 0 )
								Log.d( "CleanMaster.Workflow", "Clean File Count:" + String.valueOf( res.lCleanCount ) + " Clean File Size:" + Cmn.getStorageSize( res.lCleanSize, true ) );
						}


						itg.remove();
						res.deltas.add( new Result.DeltaInfo( g ) );
						callbackResultChange( task );
					}

					itgg.remove();
					res.deltas.add( new Result.DeltaInfo( gg ) );
					callbackResultChange( task );

					AppMain.getInstance().getStat().counter( "Engine.Clean.Complete" + gg.type.toString() );

					Log.d( "CleanMaster.Workflow", "Clean." + gg.type.toString() + ":" + String.valueOf( System.currentTimeMillis() - lGroupT ) + "(ms)" );
				}


				// Releases one permit on each thread's context semaphore. The threads are then
				// joined, so the end text and finish callback come only after every dispatch
				// thread exits.
				for(int i=0;i<mthctx.length;i++)
					mthctx[i].semaphore.release();
				for(int i=0;i<mth.length;i++)
				{
					try{
						mth[i].join();
					}
					catch(Exception e)
					{
						Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
					}
				}

				String strText = m_ctx.getResources().getString( R.string.Engine_EndCleanup );
				if( m_bDebugMode )
					strText += "(TimeCost:" + (System.currentTimeMillis() - task.tinfo.stat.lStartTime) + "ms)";
				callbackTextNotify( task, strText );
			}
			finally
			{
				// Released in finally, so every early return on stop still drops the scan read
				// lock.
				scanres.rw.readLock().unlock();
			}

			callbackFinish( task );
		}
		finally
		{
			// Runs on every exit path, including stop and exceptions. Whatever was counted so far
			// is merged into history and stats, and callbackEnd is always called.
			try
			{
				try
				{
					// History is merged and saved under the write lock, so readers never see a
					// half-updated set of nodes.
					m_rwHistory.writeLock().lock();

					for( Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> nodee : res.nodes.entrySet() )
					{
						CleanResult.Node		nd		= nodee.getValue();
						// Per-type totals add up across cleans. The first time a type is seen, it
						// gets a zero node.
						CleanResult.Node	histnd	= m_history.nodes.get( nd.type );

						if( histnd == null )
						{
							histnd		= new CleanResult.Node();
							histnd.type	= nd.type;
							m_history.nodes.put( histnd.type, histnd );
						}
						histnd.lCount += nd.lCount;
						histnd.lSize += nd.lSize;
					}

					saveHistory();
				}
				finally
				{
					m_rwHistory.writeLock().unlock();
				}

				Stat stat = AppMain.getInstance().getStat();
				stat.ranger( "Engine.Clean.Time", System.currentTimeMillis() - task.tinfo.stat.lStartTime );
				stat.ranger( "Engine.Clean.Result.CleanSize", res.lCleanSize );
				stat.ranger( "Engine.Clean.Result.CleanCount", res.lCleanCount );
				stat.ranger( "Engine.Clean.Result.SuccessCleanSize", res.lSuccessCleanSize );
				stat.ranger( "Engine.Clean.Result.SuccessCleanCount", res.lSuccessCleanCount );
				stat.ranger( "Engine.Clean.Result.FailedCleanSize", res.lFailedCleanSize );
				stat.ranger( "Engine.Clean.Result.FailedCleanCount", res.lFailedCleanCount );


				for( Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> nodee : res.nodes.entrySet() )
				{
					CleanResult.Node nd = nodee.getValue();
					stat.ranger( "Engine.Clean.Result.GarbageGroup." + nd.type.toString() + ".Size", nd.lSize );
					stat.ranger( "Engine.Clean.Result.GarbageGroup." + nd.type.toString() + ".Count", nd.lCount );
				}

				stat.counter( "Engine.Clean.Complete" );
			}
			finally
			{
				callbackEnd( task, false );
			}
		}

		// Debug runs dump the final result to last_clean.txt under the result's read lock.
		if( m_bDebugMode )
		{
			try
			{

				task.res.rw.readLock().lock();

				String	strResult = task.res.toString();
				Log.d( "CleanMaster.Result", strResult );
				Cmn.saveStringToFile( Cmn.APP_PATH + "last_clean.txt", strResult );
			}
			finally
			{
				task.res.rw.readLock().unlock();
			}
		}

		Log.d( "CleanMaster.Workflow", "Clean End" );
	}
}
