/*
 * Shrinks a video file by decoding its video track onto a surface and encoding it again at a lower
 * bit rate into an MPEG-4 file, while audio samples are copied across unchanged.
 * CheckVideoCompress decides whether a file qualifies. getCompressParam turns the matching
 * bit-rate band into encoder settings, using frame-rate and key-frame-interval figures measured by
 * getFrameRateByCount and getIFrameInterval. VideoCompress first calls getDstFormatsByPreDecode, a
 * short decode/encode pass whose only job is to learn the encoder's output format, because every
 * muxer track must be added before the muxer starts. Both passes poll a KeepWorkCallBack between
 * steps and stop early when it returns false, and each one releases its codecs, surfaces,
 * extractor and retriever in a finally block.
 */
package com.lorsalix.cleanmaster.Engine.MiddleWare;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * CheckVideoCompress returns false below API 18, the level that introduced MediaMuxer and encoder
 * input surfaces; the other entry points do no such check.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class VideoCompressImplGL {

    // Tracks are classified by testing their MIME string against these prefixes.
    public static final String TYPE_VIDEO_TITLE    = "video/";
    public static final String TYPE_AUDIO_TITLE    = "audio/";

    // Encoder settings filled in by getCompressParam; -1 or null means no band matched and the
    // field was never set.
    public static class VideoCompressParam{
        /**
         * Package-private; getCompressParam sets it to MPEG-4 and VideoCompress passes it to the
         * MediaMuxer constructor.
         */
        int muxerFormat = 0;
        public String strMIME = null;
        public int nBitRate = -1;
        /**
         * Frames per second as measured by getFrameRateByCount; it is a float because the encoder
         * format stores it with setFloat.
         */
        public float nFrameRate = -1;
        /**
         * Seconds between key frames, taken from getIFrameInterval and at least 1.
         */
        public int nIFrameInterval = -1;
        public int nWidth = -1;
        public int nHeight = -1;
    }

    // One bit-rate band: pixel counts in [minPixels, maxPixels) that also exceed minSourceBitRate
    // are re-encoded at targetBitRate.
    public static class VideoBitRateInterzone
    {
        int minPixels;
        int maxPixels;
        int targetBitRate;       // 单位：bit / s
        /**
         * getCompressParam multiplies both width and height by this factor; 1.0 keeps the source
         * size.
         */
        float scale;
        int minSourceBitRate;           // 大于此码率才会被压缩
    };

    // Policy shared by CheckVideoCompress and getCompressParam: the container types accepted, the
    // bands, and an audio bit rate that is subtracted from the file's total bit rate to estimate
    // the video bit rate.
    public static class VideoOptimizeParam
    {
        /**
         * The lists start empty, so with no DefaultSetting call CheckVideoCompress has no accepted
         * formats and always returns false.
         */
        public VideoOptimizeParam() {
            nAudioBitrate = 512000;
            listFormat    = new ArrayList<String>();
            listInterzone = new ArrayList<VideoBitRateInterzone>();
        }

        /**
         * Appends the default bands, which adjoin at their edges. For example, 640x480 = 307200
         * falls in the first band because minPixels is inclusive, 1280x720 = 921600 falls in the
         * second (737280 <= 921600 < 922320), and 1920x1080 = 2073600 falls in the third. Calling
         * this twice adds duplicates, but the first matching band always wins.
         */
        public void DefaultSetting()
        {
            // Matched as a substring of the retriever's container MIME type, so a value such as
            // "video/mp4" qualifies.
            listFormat.add("mp4");

            VideoBitRateInterzone zone;
            zone = new VideoBitRateInterzone();
            zone.minPixels = 307200;
            zone.maxPixels = 737280;
            zone.targetBitRate = 2048000;
            zone.scale = 1.0f;
            zone.minSourceBitRate = 3072000;
            listInterzone.add(zone);

            zone = new VideoBitRateInterzone();
            zone.minPixels = 737280;
            zone.maxPixels = 922320;
            zone.targetBitRate = 2560000;
            zone.scale = 1.0f;
            zone.minSourceBitRate = 4096000;
            listInterzone.add(zone);

            zone = new VideoBitRateInterzone();
            zone.minPixels = 922320;
            zone.maxPixels = 2090048;
            zone.targetBitRate = 4096000;
            zone.scale = 1.0f;
            zone.minSourceBitRate = 6144000;
            listInterzone.add(zone);

            nAudioBitrate = 512000;
        }

        public int nAudioBitrate;
        public ArrayList<String> listFormat;
        public ArrayList<VideoBitRateInterzone> listInterzone;
    };

    public interface KeepWorkCallBack{

        boolean CheckNeedKeepWorking();
        boolean WaitWorking();

    }

    public interface ProgressCallBack{
        void OnProgress(long position, long full);
    }

    // Returns true only if every track is audio or video, the file has video, its container MIME
    // type contains one of listFormat, and the pixel count and estimated video bit rate fall
    // inside some band. Every other outcome, including any exception, returns false.
    public static boolean CheckVideoCompress(String srcPath, VideoOptimizeParam param){

        if(Build.VERSION.SDK_INT < 18)
            return false;

        MediaMetadataRetriever retriever = null;
        // These flags are set only after setDataSource succeeds, so finally releases only objects
        // that were fully set up.
        boolean bRelRetriever = false;
        MediaExtractor extractor = null;
        boolean bRelExtractor = false;

        try{

            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            bRelExtractor = true;
            int trackCount = extractor.getTrackCount();

            // A single track of any other kind, such as subtitles or timed metadata, makes the
            // whole file ineligible.
            boolean bAllTrackVaild =true;               // 是否所有的track都是音轨或视轨
            for(int i= 0; i<trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mine = format.getString(MediaFormat.KEY_MIME);
                if(!mine.startsWith(TYPE_VIDEO_TITLE) && !mine.startsWith(TYPE_AUDIO_TITLE)){
                    bAllTrackVaild = false;
                }
            }

            if(!bAllTrackVaild){
                return false;
            }

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            bRelRetriever = true;

            String strMine = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);


            String strVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // If the key is absent, strVideo is null and equals throws; the catch below turns that
            // into false.
            if(!strVideo.equals("yes")){
                return false;
            }

            // 视频
            int nWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int nHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // A missing or non-numeric value makes Integer.valueOf throw, which also ends in
            // false.
            int nSrcBitRate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // 这里过滤掉音频码率
            nSrcBitRate -= param.nAudioBitrate;

            // Worked example: a 1280x720 file with a total of 5000000 bit/s gives 4488000 after
            // the 512000 audio deduction and 921600 pixels.
            int nPixels = nWidth * nHeight;
            boolean bMineVaild = false;

            // An empty listFormat leaves bMineVaild false and rejects every file.
            for(String strTmp : param.listFormat){
                if(strMine.contains(strTmp)){
                    bMineVaild = true;
                    break;
                }
            }

            if(!bMineVaild){
                return false;
            }

            // Continuing the example: 921600 lies in the second default band and 4488000 >
            // 4096000, so the file qualifies. At exactly 4096000 it would not, because the
            // comparison is strict.
            if(param.listInterzone != null && param.listInterzone.size() > 0){
                for(VideoBitRateInterzone tmp : param.listInterzone){
                    if(nPixels >= tmp.minPixels && nPixels < tmp.maxPixels
                            && nSrcBitRate > tmp.minSourceBitRate){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Release errors are swallowed so they cannot change the answer.
            try{
                if(retriever != null && bRelRetriever){
                    retriever.release();
                }
                if(extractor != null && bRelExtractor){
                    extractor.release();
                }
            }catch(Exception e){

            }

        }
        // Reached when no band matched, when the callee returned early through finally without a
        // match, or after an exception.
        return false;
    }

    // Applies the same band test as CheckVideoCompress and copies the first matching band into a
    // new VideoCompressParam. If no band matches, the result keeps its -1 and null defaults and is
    // still returned. Any exception, including one thrown by the frame-rate or key-frame helpers,
    // returns null instead.
    public static VideoCompressParam getCompressParam(String srcPath, VideoOptimizeParam param){

        VideoCompressParam resultParam = new VideoCompressParam();
        MediaMetadataRetriever retriever = null;
        boolean bRelRetriever = false;

        try{
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            bRelRetriever = true;


            // 视频
            int nWidth         = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int nHeight        = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int nSrcBitRate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // 这里过滤掉音频码率
            nSrcBitRate -= param.nAudioBitrate;

            int nPixels = nWidth * nHeight;

            if(param.listInterzone != null && param.listInterzone.size() > 0){
                for(VideoBitRateInterzone tmp : param.listInterzone){
                    if(nPixels >= tmp.minPixels && nPixels < tmp.maxPixels
                            && nSrcBitRate > tmp.minSourceBitRate){
                        resultParam.nBitRate = tmp.targetBitRate;
                        // Compound assignment of an int with a float narrows back to int by
                        // truncation, so a scale of 0.5f turns 1281 into 640.
                        nWidth *= tmp.scale;
                        nHeight *= tmp.scale;
                        resultParam.nHeight = nHeight;
                        resultParam.nWidth = nWidth;
                        // Each helper opens the file again with its own extractor and scans the
                        // video samples.
                        resultParam.nFrameRate = getFrameRateByCount(srcPath);
                        resultParam.nIFrameInterval = getIFrameInterval(srcPath);
                        // The output is always an MPEG-4 container with AVC video, whatever the
                        // source codec was.
                        resultParam.muxerFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
                        resultParam.strMIME = MediaFormat.MIMETYPE_VIDEO_AVC;

                        // 暂时不需要优化音轨

                        break;
                    }
                }
            }
        }catch(Exception e){
            return null;
        }finally{
            if(retriever != null && bRelRetriever){
                try{
                    retriever.release();
                }catch(Exception e){

                }
            }
        }

        return resultParam;
    }

    /**
     * 视轨经解码再编码写入dstPath，音轨原样写入，成功返回true
     */
    @SuppressLint({ "NewApi" })
    public static boolean VideoCompress(String srcPath, String dstPath, VideoCompressParam param, KeepWorkCallBack keepWorkCallBack,
                                        ProgressCallBack progressCallBack){

        // Each bRel flag is set only after its object has been started or opened, so finally stops
        // and releases only what actually got that far. The method returns true only when the
        // sample loop ends normally and every release succeeds.
        MediaCodec decoder = null;
        boolean bRelDecoder = false;
        OutputSurface outputSurface = null;
        InputSurface inputSurface = null;
        MediaCodec encoder = null;
        boolean bRelEncoder = false;
        MediaMuxer muxer = null;
        boolean bRelMuxer = false;

        MediaMetadataRetriever retriever = null;
        boolean bRelRetriver = false;

        MediaExtractor extractor = null;
        boolean bRelExtractor = false;

        boolean bResult = false;

        try{
            // This must run first: MediaMuxer needs every track format before start, and the
            // encoder's output video format exists only after an encoder has produced
            // INFO_OUTPUT_FORMAT_CHANGED.
            ArrayList<MediaFormat> dstFormats = getDstFormatsByPreDecode(srcPath, param, keepWorkCallBack, progressCallBack);
            if(dstFormats == null || dstFormats.isEmpty())
                return false;

            // Cancellation is checked again between the costly setup steps; returning here still
            // runs finally.
            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return false;

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            bRelRetriver = true;

            // 需要修正时长
            long nFullPlayTime = 0;
            // A missing duration makes Long.parseLong throw NumberFormatException, leaving 0,
            // which disables progress reports. A value such as "12345" ms becomes 12345000 µs, the
            // same unit as extractor sample times.
            try{
                String strPlayTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // 毫秒转为微秒
                nFullPlayTime       = Long.parseLong(strPlayTime) * 1000;
            }catch(NumberFormatException e){
                // 无时长信息
            }


            /////////////////////////////////////////////////
            //初始化解码器,作为编码的数据来源
            /////////////////////////////////////////////////////

            int nVideoTrackIndex = -1;
            // Used to size the audio copy buffer below, so one audio sample must fit in it.
            int nAudioTrackIndex = -1;
            int nAudioBufferSize = 1 * 1024 * 1024;   // 默认缓存为1M

            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            bRelExtractor = true;

            int trackCount = extractor.getTrackCount();
            // Every track is selected, so the extractor returns audio and video samples
            // interleaved. With several tracks of one kind, the last one's index wins, and samples
            // whose track matches neither index are skipped over by the loop without being
            // written.
            for(int i = 0; i < trackCount; i++){
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // 音轨
                if(mime.startsWith(TYPE_AUDIO_TITLE)){
                    if(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)){
                        nAudioBufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    }
                    nAudioTrackIndex = i;
                }

                // 视轨
                if(mime.startsWith(TYPE_VIDEO_TITLE)){
                    nVideoTrackIndex = i;
                }

                extractor.selectTrack(i);
            }

            /////////////////////////////////////////////////////////////////
            //初始化编码器部分
            //////////////////////////////////////////////////////////////

            MediaFormat format = MediaFormat.createVideoFormat(param.strMIME, param.nWidth, param.nHeight);
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.nBitRate);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, param.nFrameRate);
            // COLOR_FormatSurface tells the encoder that frames arrive through its input surface
            // rather than through byte buffers.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, param.nIFrameInterval);
            // 编码器的输入来自Surface
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            encoder = MediaCodec.createEncoderByType(param.strMIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface to be called after configure and before
            // start.
            inputSurface = new InputSurface(encoder.createInputSurface());

            // makeCurrent runs before the encoder starts and before OutputSurface is created; the
            // later drawImage and swapBuffers calls depend on this order.
            inputSurface.makeCurrent();
            // The legacy getOutputBuffers array is read after start and re-read whenever the
            // encoder reports INFO_OUTPUT_BUFFERS_CHANGED.
            encoder.start();
            bRelEncoder = true;

            //outputBuffes需要在encoder Start之后获取
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            //////////////////////////////////////////
            //完成解码相关的准备工作,此处为decoder使用的必需参数
            ////////////////////////////////////////////

            MediaFormat decodeInputFormat = extractor.getTrackFormat(nVideoTrackIndex);
            outputSurface = new OutputSurface();

            // The rotation is zeroed so the decoder emits unrotated frames; the angle is instead
            // written to the container through setOrientationHint below.
            if (decodeInputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                // 解码时不做旋转
                decodeInputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
            }

            decoder =  MediaCodec.createDecoderByType(decodeInputFormat.getString(MediaFormat.KEY_MIME));
            // The decoder renders into OutputSurface's Surface, so decoded frames never pass
            // through Java buffers.
            decoder.configure(decodeInputFormat, outputSurface.getSurface(), null, 0);
            decoder.start();
            bRelDecoder = true;

            final ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return false;

            ByteBuffer mediaExtractBuffer = ByteBuffer.allocate(nAudioBufferSize);
            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return false;

            MediaCodec.BufferInfo mediaExtractInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo mediaInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();

            muxer = new MediaMuxer(dstPath, param.muxerFormat);

            // dstFormats中的Format信息来自getDstFormatsByPreDecode
            int nOutputVideoTrack = -1;
            // Audio formats come first in dstFormats and the video format last, matching the order
            // in which the pre-decode pass appended them.
            int nOutputAudioTrack = -1;
            Iterator<MediaFormat> itor = dstFormats.iterator();
            while(itor.hasNext()){
                MediaFormat dstMediaFormat = itor.next();

                String mime = dstMediaFormat.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith(TYPE_VIDEO_TITLE)){
                    nOutputVideoTrack = muxer.addTrack(dstMediaFormat);
                }else if(mime.startsWith(TYPE_AUDIO_TITLE)){
                    nOutputAudioTrack = muxer.addTrack(dstMediaFormat);
                }
            }

            try{
                // Stores the source rotation in degrees in the output container so players rotate
                // the re-encoded frames.
                String strRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if(strRotation != null)
                    muxer.setOrientationHint(Integer.parseInt(strRotation));
            }catch(NumberFormatException ignored){

            }

            // No more tracks can be added after start, which is why all formats had to be known
            // beforehand.
            muxer.start();
            bRelMuxer = true;

            boolean encodeOutputDone = false;
            // Each pass handles one extractor sample. When the extractor is exhausted, one pass
            // sends end of stream to the decoder and to the audio track and then exits.
            while(!encodeOutputDone){

                if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking()){
                    return false;
                }

                // -1 means no samples remain; the same value drives the end-of-stream branches
                // below.
                int nSampleTrackIndex = extractor.getSampleTrackIndex();
                long nSampleTime = extractor.getSampleTime();
                // 当前样本是否已被处理，处理后才能advance
                boolean bSampleConsumed = true;

                // With a zero timeout the decoder may have no free input slot; the sample then
                // stays unconsumed and is offered again on the next pass, while the output drain
                // below still runs.
                if (nSampleTrackIndex < 0 || nSampleTrackIndex == nVideoTrackIndex) {
                    int inIndex = decoder.dequeueInputBuffer(0);
                    if(inIndex < 0){
                        bSampleConsumed = false;
                    } else if (nSampleTrackIndex >= 0) {
                        ByteBuffer inputBuffer = decoderInputBuffers[inIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        boolean isKeyFrame = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                        decoder.queueInputBuffer(inIndex, 0, sampleSize, nSampleTime, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    } else {
                        // End of stream is queued as an empty buffer; if no slot was free it is
                        // retried, because the extractor does not advance.
                        decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                    // Drains every decoder output that is ready right now. Negative statuses other
                    // than try-again, such as format or buffer changes, are skipped.
                    while (true) {
                        int decoderStatus = decoder.dequeueOutputBuffer(decodeInfo, 0);
                        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                            break;
                        if (decoderStatus < 0)
                            continue;

                        if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // A surface-fed encoder cannot receive an input flag, so end of stream
                            // is forwarded with signalEndOfInputStream and the empty buffer is not
                            // rendered.
                            encoder.signalEndOfInputStream();
                            decodeInfo.size = 0;
                        }

                        boolean bDoRender = decodeInfo.size > 0;

                        // Releasing with render set to true sends the frame to the output surface;
                        // awaitNewImage must follow before it is drawn.
                        decoder.releaseOutputBuffer(decoderStatus, bDoRender);
                        if (bDoRender) {
                            outputSurface.awaitNewImage();

                            outputSurface.drawImage();

                            // Microseconds times 1000 gives the nanoseconds the surface expects;
                            // for example, 33333 µs becomes 33333000 ns.
                            inputSurface.setPresentationTime(decodeInfo.presentationTimeUs * 1000);
                            inputSurface.swapBuffers();
                        }

                        // 把编码器当前的输出写入muxer
                        while (true) {
                            // The encoder is drained after every decoder output so its buffers
                            // keep flowing.
                            int encoderStatus = encoder.dequeueOutputBuffer(mediaInfo, 0);
                            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                                break;
                            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                encoderOutputBuffers = encoder.getOutputBuffers();
                                continue;
                            }
                            if (encoderStatus < 0)
                                continue;

                            if ((mediaInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // The end-of-stream buffer keeps its flags but gets zero size and
                                // time, so it is written as an empty sample.
                                mediaInfo.set(0, 0, 0, mediaInfo.flags);
                            }

                            // Codec-config buffers are not written, because the track format from
                            // the pre-decode pass already carries the codec-specific data.
                            if ((mediaInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                encoder.releaseOutputBuffer(encoderStatus, false);
                            } else {
                                muxer.writeSampleData(nOutputVideoTrack, encoderOutputBuffers[encoderStatus], mediaInfo);
                                encoder.releaseOutputBuffer(encoderStatus, false);
                            }
                        }
                    }
                }

                // 音轨直接写入muxer
                if (nSampleTrackIndex < 0 || nSampleTrackIndex == nAudioTrackIndex) {
                    // Audio is copied straight from the extractor without any decoding.
                    mediaExtractBuffer.clear();
                    if (nSampleTrackIndex >= 0) {
                        int nSampleSize  = extractor.readSampleData(mediaExtractBuffer, 0);
                        // Converts the extractor's sync flag into the codec sync flag that
                        // writeSampleData understands.
                        int nSampleFlags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                        mediaExtractInfo.set(0, nSampleSize, nSampleTime, nSampleFlags);
                        muxer.writeSampleData(nOutputAudioTrack, mediaExtractBuffer, mediaExtractInfo);
                    } else if (bSampleConsumed) {
                        mediaExtractBuffer.clear();
                        mediaExtractInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (nOutputAudioTrack != -1)
                            muxer.writeSampleData(nOutputAudioTrack, mediaExtractBuffer, mediaExtractInfo);
                    }
                }

                // The loop ends on the pass that queued end of stream to the decoder.
                if (nSampleTrackIndex < 0 && bSampleConsumed) {
                    encodeOutputDone = true;
                }

                if (bSampleConsumed) {
                    // Advancing only after consumption keeps an unqueued video sample as the
                    // current sample for the next pass.
                    extractor.advance();
                }

                if (nSampleTrackIndex == nVideoTrackIndex && nFullPlayTime > 0 && nSampleTime >= 0) {
                    // Progress is reported on a 0–10000 scale; a sample at 6000000 µs in a
                    // 12000000 µs file reports 5000.
                    progressCallBack.OnProgress(nSampleTime * 10000 / nFullPlayTime, 10000);
                }
            }

            // Set only when the loop ends normally; cancellation and exceptions leave it false.
            bResult = true;

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Releases run in a fixed order. A throw from any of them skips the calls after it and
            // makes the method return false.
            try{
                if(retriever != null && bRelRetriver){
                    retriever.release();
                }
                if(extractor != null && bRelExtractor){
                    extractor.release();
                }
                if(inputSurface != null){
                    inputSurface.release();
                }
                if(encoder != null && bRelEncoder){
                    encoder.stop();
                    encoder.release();
                }
                if(outputSurface != null){
                    outputSurface.release();
                }
                if(decoder != null && bRelDecoder){
                    decoder.stop();
                    decoder.release();
                }
                if(muxer != null && bRelMuxer) {
                    muxer.stop();
                    muxer.release();
                }
            }catch(Exception e){
                bResult = false;
            }
        }

        return bResult;
    }

    // Returns the formats the muxer needs: each audio track's extractor format unchanged, plus the
    // encoder's output video format. That format is learned by pushing video frames through a
    // decoder and encoder until the encoder reports INFO_OUTPUT_FORMAT_CHANGED. The result is null
    // on early cancellation, on a release failure, or whenever no video format was obtained.
    public static ArrayList<MediaFormat> getDstFormatsByPreDecode(String srcPath, VideoCompressParam param, KeepWorkCallBack keepWorkCallBack,
                                                                   ProgressCallBack progressCallBack){
        ArrayList<MediaFormat> dstFormats = null;

        //////////////////////////////////////////////
        //为保证之后Muxer干活先来一次预解码
        //找出音轨和编码后视轨的媒体信息
        ///////////////////////////

        MediaMetadataRetriever retriever = null;
        boolean bRelRetriver = false;

        MediaExtractor extractor = null;
        boolean bRelExtractor = false;

        MediaCodec decoder = null;
        boolean bRelDecoder = false;

        MediaCodec encoder = null;
        boolean bRelEncoder = false;

        OutputSurface outputSurface = null;
        InputSurface inputSurface = null;

        try{
            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return null;

            // The list is created only after the first cancellation check, so an early stop
            // returns null.
            dstFormats = new ArrayList<MediaFormat>();

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            bRelRetriver = true;

            // Stays -1 without a video track; getTrackFormat(-1) then throws, and the final check
            // returns null.
            int	nVideoTrackIndex = -1;

            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            bRelExtractor = true;

            int trackCount = extractor.getTrackCount();
            for(int i = 0; i < trackCount; i++){
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Audio formats are taken unchanged because audio is copied, not re-encoded.
                if(mime.startsWith(TYPE_AUDIO_TITLE)){
                    dstFormats.add(format);
                }

                // 只选中视轨
                if(mime.startsWith(TYPE_VIDEO_TITLE)){
                    // Only the video track is selected, so getSampleTrackIndex reports either that
                    // track or -1.
                    extractor.selectTrack(i);
                    nVideoTrackIndex = i;
                }
            }

            /////////////////////////////////////////////////////////////////
            //初始化编码器部分
            //////////////////////////////////////////////////////////////

            MediaFormat format = MediaFormat.createVideoFormat(param.strMIME, param.nWidth, param.nHeight);
            // The encoder setup mirrors VideoCompress so the format learned here matches what that
            // encoder will produce.
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.nBitRate);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, param.nFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, param.nIFrameInterval);
            // 编码器的输入来自Surface
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            encoder = MediaCodec.createEncoderByType(param.strMIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = new InputSurface(encoder.createInputSurface());

            inputSurface.makeCurrent();
            encoder.start();
            bRelEncoder = true;

            //outputBuffes需要在encoder Start之后获取
            encoder.getOutputBuffers();

            //////////////////////////////////////////
            //完成解码相关的准备工作,此处为decoder使用的必需参数
            ////////////////////////////////////////////

            MediaFormat decodeInputFormat = extractor.getTrackFormat(nVideoTrackIndex);
            outputSurface = new OutputSurface();

            if (decodeInputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                // 解码时不做旋转
                decodeInputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
            }

            decoder =  MediaCodec.createDecoderByType(decodeInputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(decodeInputFormat, outputSurface.getSurface(), null, 0);
            decoder.start();
            bRelDecoder = true;

            final ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            // The loop below also checks cancellation on every iteration; if it stops that way, no
            // video format is recorded and null is returned.
            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return null;

            if(!keepWorkCallBack.CheckNeedKeepWorking() || !keepWorkCallBack.WaitWorking())
                return null;

            MediaCodec.BufferInfo mediaInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
            // 视轨读完或拿到编码器输出格式后结束
            boolean bDone = false;

            // Ends when the format is known, when the extractor runs out, or when the callback
            // says to stop.
            while(!bDone && keepWorkCallBack.CheckNeedKeepWorking() && keepWorkCallBack.WaitWorking()){
                int nSampleTrackIndex = extractor.getSampleTrackIndex();
                // At the end of the samples the pass still queues end of stream and drains once
                // before the loop condition ends it.
                if(nSampleTrackIndex < 0)
                    bDone = true;
                long nSampleTime = extractor.getSampleTime();
                boolean bSampleConsumed = true;

                if (nSampleTrackIndex < 0 || nSampleTrackIndex == nVideoTrackIndex) {
                    int inIndex = decoder.dequeueInputBuffer(0);
                    if(inIndex < 0){
                        bSampleConsumed = false;
                    } else if (nSampleTrackIndex < 0) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        ByteBuffer inputBuffer = decoderInputBuffers[inIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        boolean isKeyFrame = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                        decoder.queueInputBuffer(inIndex, 0, sampleSize, nSampleTime, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    }

                    // The label lets the encoder drain either leave entirely once the format is
                    // known, or return to the decoder drain when the encoder has nothing ready.
                    decodeLoop:
                    while (true) {
                        int decoderStatus = decoder.dequeueOutputBuffer(decodeInfo, 0);
                        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                            break;
                        if (decoderStatus < 0)
                            continue;

                        if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.signalEndOfInputStream();
                            decodeInfo.size = 0;
                        }

                        boolean bDoRender = decodeInfo.size > 0;

                        decoder.releaseOutputBuffer(decoderStatus, bDoRender);
                        if (bDoRender) {
                            outputSurface.awaitNewImage();

                            outputSurface.drawImage();

                            inputSurface.setPresentationTime(decodeInfo.presentationTimeUs * 1000);
                            inputSurface.swapBuffers();
                        }

                        while (true) {
                            int encoderStatus = encoder.dequeueOutputBuffer(mediaInfo, 0);
                            // The encoder's output buffer array is read only to acknowledge the
                            // change; this pass never reads its contents.
                            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                encoder.getOutputBuffers();
                                continue;
                            }
                            // Encoders normally report their output format, including
                            // codec-specific data, before the first encoded frame, so the pass can
                            // stop here.
                            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // 记下编码器输出的视频格式
                                dstFormats.add(encoder.getOutputFormat());
                                // bDone also blocks the extractor advance below, and the loop
                                // condition then exits.
                                bDone = true;
                                break decodeLoop;
                            }
                            // With nothing ready from the encoder, control returns to the decoder
                            // drain, which renders further decoded frames or breaks out when none
                            // are left.
                            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                                continue decodeLoop;
                            if (encoderStatus < 0)
                                continue;

                            if ((mediaInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                mediaInfo.set(0, 0, 0, mediaInfo.flags);
                            }

                            // Encoded frames from this pass are discarded; only the format
                            // matters.
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        }
                    }
                }

                // An unconsumed sample is retried on the next iteration without advancing.
                if(bDone || !bSampleConsumed)
                    continue;

                extractor.advance();
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{

            // Same release order as VideoCompress; a failure here discards the result.
            try{
                if(retriever != null && bRelRetriver){
                    retriever.release();
                }

                if(extractor != null && bRelExtractor){
                    extractor.release();
                }

                if(inputSurface != null){
                    inputSurface.release();
                }

                if(encoder != null && bRelEncoder){
                    encoder.stop();
                    encoder.release();
                }

                if(outputSurface != null){
                    outputSurface.release();
                }

                if(decoder != null && bRelDecoder){
                    decoder.stop();
                    decoder.release();
                }
            }catch(Exception e){
                dstFormats = null;
            }
        }

        // A video format appears only if INFO_OUTPUT_FORMAT_CHANGED arrived. For example, if the
        // samples run out before the encoder reports it, null is returned and VideoCompress
        // returns false.
        if(dstFormats != null){
            boolean bContainsVideo = false;
            for(MediaFormat format : dstFormats){
                String strMime = format.getString(MediaFormat.KEY_MIME);
                if(strMime.startsWith(TYPE_VIDEO_TITLE)){
                    bContainsVideo = true;
                }
            }

            if(!bContainsVideo)
                return null;
        }

        return dstFormats;
    }

    // Counts every sample of the first video track and divides by that track's KEY_DURATION in
    // seconds, rounding up. For example, 900 samples over 30000000 µs give 30, and 901 give 30.03,
    // which rounds to 31. Returns 0 on an IOException or when there is no video track; other
    // exceptions reach the caller.
    public static float getFrameRateByCount(String path){
        MediaExtractor mediaExtractor = null;
        boolean bRelExtractor = false;
        float	nFrameRate = 0;

        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(path);
            bRelExtractor  = true;
            int track = mediaExtractor.getTrackCount();
            int targetTrack = 0;
            boolean bSignal = false;
            long duration = 0;
            int height = 0;
            int width = 0;

            // Only the first video track is used, because the loop breaks on the first match.
            for (int i = 0; i < track; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")){
                    targetTrack = i;
                    bSignal = true;
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                    break;
                }
            }

            if(bSignal){
                mediaExtractor.selectTrack(targetTrack);
                // The read buffer is width*height bytes, for example 921600 for 1280x720, and each
                // compressed sample is read into it.
                ByteBuffer byteBuffer = ByteBuffer.allocate(height*width);
                int dataSize = 0;
                long sum  = 0;
                while (true){
                    // clear resets the position and limit so each read starts from an empty
                    // buffer.
                    byteBuffer.clear();
                    dataSize = mediaExtractor.readSampleData(byteBuffer,0);

                    if(dataSize < 0)
                        break;

                    mediaExtractor.advance();
                    ++sum;
                }

                // The long count is divided in floating point; a zero duration would give an
                // infinite or NaN rate, so callers rely on the track reporting one.
                nFrameRate = sum / (duration / 1000000f);
                nFrameRate = (float)Math.ceil(nFrameRate);
            }

        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if(bRelExtractor && mediaExtractor != null){
                mediaExtractor.release();
            }
        }

        return nFrameRate;
    }

    // Returns the whole seconds between the first two sync samples of the first video track, never
    // less than 1. For example, key frames at 0 and 2500000 µs give 2. With only one key frame the
    // track duration in seconds plus 1 is used, and 1 is returned when there is no video track.
    public static int getIFrameInterval(String path) {
        MediaExtractor mediaExtractor = null;
        boolean bRelExtractor = false;
        boolean bSyncRuntimeExcept = false;
        // Stays 1 when an IOException occurs before any measurement.
        int syncTime = 1;		// 默认关键帧间隔为1秒
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(path);
            bRelExtractor  = true;
            int track = mediaExtractor.getTrackCount();
            int targetTrack = 0;
            boolean bSignal = false;
            long duration = 0;
            int height = 0;
            int width = 0;

            for (int i = 0; i < track; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")){
                    targetTrack = i;
                    bSignal = true;
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                    break;
                }
            }

            if(bSignal){
                mediaExtractor.selectTrack(targetTrack);
                int dataSize = 0;
                // -1 marks a key-frame time not yet seen, since real sample times are not
                // negative.
                long nBeginKeyTime = -1;
                long nEndKeyTime = -1;
                long nSampleTime = -1;
                ByteBuffer byteBuffer = ByteBuffer.allocate(height*width);
                while (true) {
                    byteBuffer.clear();		// 每次都需要clear
                    dataSize = mediaExtractor.readSampleData(byteBuffer, 0);
                    if(dataSize < 0)
                        break;

                    int nFlag = mediaExtractor.getSampleFlags();
                    nSampleTime = mediaExtractor.getSampleTime();

                    // 取前两个关键帧的时间差作为间隔
                    if ((nFlag & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        // The first sync sample starts the interval, and the second one ends the
                        // scan.
                        if(nBeginKeyTime == -1){
                            nBeginKeyTime = nSampleTime;
                        }else{
                            nEndKeyTime = nSampleTime;
                            break;
                        }
                    }

                    mediaExtractor.advance();
                }

                // Only one key frame was found, so the whole duration plus one second is used;
                // 10000000 µs gives 11.
                if(nBeginKeyTime != -1 && nEndKeyTime == -1)
                    syncTime = (int)duration / 1000000 + 1;

                // The gap is truncated to whole seconds, so 500000 µs yields 0, which the next
                // line raises to 1.
                if(nBeginKeyTime != -1 && nEndKeyTime != -1)
                    syncTime = (int)((nEndKeyTime - nBeginKeyTime) / 1000 / 1000);

                syncTime = Math.max(syncTime, 1);
            }else {
                // This flag forces a result of 1 when the file has no video track.
                bSyncRuntimeExcept = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(bRelExtractor){
                if(mediaExtractor != null){
                    mediaExtractor.release();
                }
            }
        }

        // The final guard maps the no-video case, and any remaining 0, to 1.
        return syncTime == 0 || bSyncRuntimeExcept ? 1 : syncTime;
    }

}
