package com.lorsalix.cleanmaster.Engine;

public class Engine {

    // Size expected to be freed by compressing garbage of the given type; other types are freed whole.
    private long getExpectCleanSize(Cmn.GARBAGE_TYPE type, long size)
    {
        if( type==Cmn.GARBAGE_TYPE.PICTURE || type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO )
        {
            // The ratio divides the original size, so a ratio of 4 shrinks 1000 bytes to 250 and
            // returns 750; the cast truncates fractions.
            return size - (long)(size/m_support.fPhotoExpectCompressRatio);
        }
        else if( type==Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT )
        {
            return size - (long)(size/m_support.fScreenshotExpectCompressRatio);
        }
        else if( type==Cmn.GARBAGE_TYPE.VIDEO )
        {
            return size - (long)(size/m_support.fVideoRecordExpectCompressRatio);
        }
        else
        {
            return size;
        }
    }

    private Support             m_support = new Support();

}
