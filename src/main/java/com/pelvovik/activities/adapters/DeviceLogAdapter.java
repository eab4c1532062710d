/*
 * Binds an array of log entries to list cells, each showing a formatted creation date, a thumbnail
 * loaded through Universal Image Loader, and either a download button or a progress bar. getView
 * inflates a cell only when no recycled view is offered, and caches the cell's child views in a
 * holder stored as the view's tag. Whether the button or the progress bar shows is read again from
 * the shared VideoDownloader on every bind. Taps on the thumbnail and on the download button go to
 * the two optional listeners, which the owner registers through the setters.
 */
package com.pelvovik.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.model.VideoDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovik.R;

import java.text.SimpleDateFormat;

public class DeviceLogAdapter extends ArrayAdapter<Object>
{

	/**
	 * Same array given to the superclass. getView indexes it directly and casts each element to
	 * DeviceLogItem, so an element of any other type throws ClassCastException when its row is
	 * bound.
	 */
	private Object[] mDeviceLogItems;
	private DisplayImageOptions mOptions;

	private OnCellTouchedListener mOnCellTouchedListener;
	private OnDownloadButtonListener mOnDownloadButtonListener;

	public void setOnCellTouchedListener(OnCellTouchedListener mOnCellTouchedListener)
	{
		this.mOnCellTouchedListener = mOnCellTouchedListener;
	}

	public void setOnDownloadButtonListener(OnDownloadButtonListener mOnDownloadButtonListener)
	{
		this.mOnDownloadButtonListener = mOnDownloadButtonListener;
	}

	public DeviceLogAdapter(Context context, Object[] deviceLogItems)
	{
		// Resource id 0 is passed because getView inflates device_log_cell itself and never uses
		// the superclass's default view creation.
		super(context, 0, deviceLogItems);
		this.mDeviceLogItems = deviceLogItems;
		// Built once and reused for every thumbnail, so after the first load an image comes from
		// the memory or disk cache.
		this.mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DeviceLogViewHolder deviceLogViewHolder;

		// A null convertView means no recycled cell is available, so one is inflated, its children
		// are looked up once and the holder is parked in the tag so later binds skip findViewById.
		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_log_cell, null);
			deviceLogViewHolder = new DeviceLogViewHolder();

			// The typeface is loaded from assets only for freshly inflated cells; recycled cells
			// keep the one already applied.
			Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "AvenirLTStd-Book.otf");

			deviceLogViewHolder.dateTextView = (TextView) convertView.findViewById(R.id.date_text_view);
			deviceLogViewHolder.dateTextView.setTypeface(typeFace);

			deviceLogViewHolder.logImageView = (ImageView) convertView.findViewById(R.id.log_image_view);

			deviceLogViewHolder.downloadVideoButton = (ImageButton) convertView.findViewById(R.id.download_video_button);
			deviceLogViewHolder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);

			convertView.setTag(deviceLogViewHolder);
		}
		else
		{
			deviceLogViewHolder = (DeviceLogViewHolder) convertView.getTag();
		}

		DeviceLogItem deviceLogItem = (DeviceLogItem) mDeviceLogItems[position];

		// The pattern comes from a string resource, and the formatter is rebuilt on each bind.
		String callHistoryDateFormat = getContext().getString(R.string.call_history_date_format_string);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(callHistoryDateFormat);

		String formattedDate = simpleDateFormat.format(deviceLogItem.getCreationDate());
		deviceLogViewHolder.dateTextView.setText(formattedDate);

		VideoDownloader videoDownloader = VideoDownloader.getInstance(getContext());
		// Both visibilities are set on every bind because a recycled cell may still show the state
		// of the item it displayed before.
		if(videoDownloader.isDownloading(deviceLogItem.getIdentifier()))
		{
			deviceLogViewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
			deviceLogViewHolder.downloadVideoButton.setVisibility(View.GONE);
		}
		else
		{
			deviceLogViewHolder.downloadProgressBar.setVisibility(View.GONE);
			deviceLogViewHolder.downloadVideoButton.setVisibility(View.VISIBLE);
		}


		final DeviceLogViewHolder holder = deviceLogViewHolder;

		// Listeners are replaced on each bind so that a reused cell reports the item at its
		// current position.
		deviceLogViewHolder.downloadVideoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cell switches to the progress bar before the listener is checked, so it
				// changes even when no listener is registered; the next bind resets it from
				// VideoDownloader.
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				holder.downloadVideoButton.setVisibility(View.GONE);

				if(mOnDownloadButtonListener != null)
				{
					mOnDownloadButtonListener.onDownloadButtonTouched(deviceLogItem);
				}
			}
		});

		deviceLogViewHolder.logImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mOnCellTouchedListener != null)
				{
					mOnCellTouchedListener.onCellTouched(deviceLogItem);
				}
			}
		});

		String url = deviceLogItem.getThumbnailUrl();

		if(deviceLogViewHolder.logImageView != null)
		{
			ImageLoader.getInstance().displayImage(url, deviceLogViewHolder.logImageView, this.mOptions);
		}

		return convertView;
	}

	/**
	 * Holds the child views of one cell; stored with setTag and read back with getTag when the
	 * cell is recycled.
	 */
	private static class DeviceLogViewHolder
	{
		TextView dateTextView;
		ImageView logImageView;
		ImageButton downloadVideoButton;
		ProgressBar downloadProgressBar;
	}

	/**
	 * Implemented by the owner to react to a thumbnail tap; receives the item bound to that cell.
	 */
	public interface OnCellTouchedListener
	{
		void onCellTouched(DeviceLogItem deviceLogItem);
	}

	public interface OnDownloadButtonListener
	{
		void onDownloadButtonTouched(DeviceLogItem deviceLogItem);
	}
}
