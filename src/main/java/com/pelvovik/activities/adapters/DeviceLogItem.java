/*
 * Holds one device log entry's identifiers, media locations, comment and timestamps as a mutable
 * bean. Most getters return their field unchanged, but the thumbnail and path getters derive
 * values from the stored thumbnail string and the media base URL.
 */
package com.pelvovik.activities.adapters;

import com.welritra.iDoorCam.utils.SKBConstants;

import java.util.Date;

public class DeviceLogItem
{
	private String mIdentifier;
	private String mPelvoVikIdentifier;
	private String mThumbnailUrl;
	private String mVideoUrl;
	private String mComment;
    private Date mUpdateDate;
    private Date mCreationDate;
    private String mPath;

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier)
    {
        this.mIdentifier = mIdentifier;
    }

    public String getPelvoVikIdentifier()
    {
        return mPelvoVikIdentifier;
    }

    public void setPelvoVikIdentifier(String mBellIdentifier)
    {
        this.mPelvoVikIdentifier = mBellIdentifier;
    }

    public String getThumbnailUrl()
    {
        // Prepends the media base URL to the stored value, then replaces every ".mp4" with ".jpg"
        // in the joined string, so a stored "clips/a.mp4" yields the base followed by
        // "clips/a.jpg".
        return (String.format("%s%s", SKBConstants.MEDIA_BASE_URL, mThumbnailUrl)).replace(".mp4", ".jpg");
    }

    public void setThumbnailUrl(String mThumbnailUrl)
    {
        this.mThumbnailUrl= mThumbnailUrl;
    }

    public String getVideoUrl()
    {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.mVideoUrl = videoUrl;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String comment)
    {
        this.mComment = comment;
    }

    public Date getUpdateDate()
    {
        return mUpdateDate;
    }

    public void setUpdateDate(Date updateDate)
    {
        this.mUpdateDate = updateDate;
    }

    public Date getCreationDate()
    {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.mCreationDate = creationDate;
    }

	public String getPath()
	{
		// Removes every occurrence of the media base URL from the raw thumbnail value and keeps
		// the original extension; it throws NullPointerException if no thumbnail was set.
		return this.mThumbnailUrl.replace(SKBConstants.MEDIA_BASE_URL, "");
	}
}
