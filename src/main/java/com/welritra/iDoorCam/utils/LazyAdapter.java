/*
 * Fills list rows from a list of HashMaps, where each row's Integer "type" entry chooses one of
 * six layouts. getView inflates a layout only when no recycled view is given and caches the title,
 * icon and mask views in a holder stored as the view's tag. It then copies row fields into keyed
 * view tags that depend on the type, loads a remote icon for type 2 with Universal Image Loader,
 * sets the title, and alternates background colour and corner mask by position parity. The ints
 * used in getView match the ordinals of Type, from LISTROW = 0 to LISTROW_WITH_CHECKBOX = 5.
 */
package com.welritra.iDoorCam.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritra.iDoorCam.SKBLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovik.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {
	public enum Type {
		LISTROW, LISTROW_WITH_TOGGLE, LISTROW_WITH_IMAGE, LISTROW_WITH_EDITTEXT, LISTROW_TEXT_ONLY, LISTROW_WITH_CHECKBOX
	}

	/**
	 * Rows are read by key: "type" is required, and getView reads others such as "title", "icon"
	 * and "value" depending on the type.
	 */
	protected ArrayList<HashMap<String, Object>> data;
	protected LayoutInflater inflater = null;
	protected int viewTypeCount = 1;
	private DisplayImageOptions mOptions;
	private Context mContext;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, Object>> d) {

		data = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mContext = a.getApplicationContext();

		// Images are cached both in memory and on disk, so reused rows do not fetch the same icon
		// again.
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

	}

	public LazyAdapter(Activity a, ArrayList<HashMap<String, Object>> d, int typeCount) {
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = a.getApplicationContext();

		// ListView needs getItemViewType to stay below this count for recycling, so lists that mix
		// types need a count of at least six.
		viewTypeCount = typeCount;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position rather than the row map; callers read row data from data or from
		// the view tags.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return viewTypeCount;
	}

	public int getItemViewType(int position) {
		
		// Unboxes the "type" entry, so a row without it throws NullPointerException.
		return (Integer) data.get(position).get("type");
	}

	private static class DevicesViewHolder {
		TextView deviceNameTextView;    // device name/title
		ImageView deviceImageView;      // image icon
		ImageView maskImageView;        // rounded corners
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		// Holder pattern
		DevicesViewHolder devicesViewHolder = null;

		HashMap<String, Object> listRow = data.get(position);
		
		// Don't inflate a new view unless we have to...
		if (convertView == null) {
			
			// Inflating with a null parent ignores the root layout params of the row XML, which is
			// what the InflateParams suppression covers.
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			
			switch (getItemViewType(position)) {
			case 1:
				convertView = layoutInflater.inflate(
						R.layout.list_row_with_toggle, null);
				break;
			case 2:
				convertView = layoutInflater.inflate(
						R.layout.list_row_with_image, null);
				break;
			case 3:
				convertView = layoutInflater.inflate(
						R.layout.list_row_with_edittext, null);
				break;
			case 4:
				convertView = layoutInflater.inflate(
						R.layout.list_row_text_only, null);
				break;
			case 5:
				convertView = layoutInflater.inflate(
						R.layout.list_row_with_checkbox, null);
				break;
			default:
				convertView = layoutInflater.inflate(
						R.layout.list_row, null);
				break;
			}
			
			// Initialize our holder with the view items
			devicesViewHolder = new DevicesViewHolder();
			// The font is loaded from assets for each newly inflated row, not for recycled ones.
			Typeface typeFace=Typeface.createFromAsset(mContext.getAssets(),"AvenirLTStd-Book.otf");	

			// Layouts without list_image or mask_image leave those holder fields null; the code
			// below checks for this before using them.
			devicesViewHolder.deviceNameTextView = (TextView) convertView.findViewById(R.id.title);
			devicesViewHolder.deviceNameTextView.setTypeface(typeFace);
			devicesViewHolder.deviceImageView = (ImageView) convertView.findViewById(R.id.list_image);
			devicesViewHolder.maskImageView = (ImageView) convertView.findViewById(R.id.mask_image);

			convertView.setTag(devicesViewHolder);
		}
		else {
			// Re-use the holder of the recycled view
			devicesViewHolder = (DevicesViewHolder) convertView.getTag();
		}

		// ---------------------- SETTINGS VIEW --------------------
		switch (getItemViewType(position)) {
			case 2:
				// Tags keyed by string resource ids carry the device fields on the row view, so
				// handlers holding only the view can read them.
				convertView.setTag(R.string.device_id, listRow.get("id"));
				convertView.setTag(R.string.device_capabilities, listRow.get("video_settings"));
				convertView.setTag(R.string.device_title, listRow.get("title"));
				convertView.setTag(R.string.device_network, listRow.get("network"));
				convertView.setTag(R.string.device_last_seen, listRow.get("last_seen"));
				convertView.setTag(R.string.do_not_disturb, listRow.get("do_not_disturb"));
				convertView.setTag(R.string.motion_sensor, listRow.get("motion_sensor"));
				convertView.setTag(R.string.digital_doorbell, listRow.get("digital_doorbell"));
				convertView.setTag(R.string.firmware_version, listRow.get("firmware_version"));
				convertView.setTag(R.string.serial_number, listRow.get("serial_number"));
				
				// use Universal Image Loader to fetch the image...
				String image_url = SKBConstants.IMAGE_BASE_URL + listRow.get("icon");
				String icon_name = (String) listRow.get("icon");

				if ((devicesViewHolder.deviceImageView != null) && (!icon_name.isEmpty())){
					ImageLoader.getInstance()
							.displayImage(image_url, devicesViewHolder.deviceImageView, mOptions);
				}
			    break;
			case 3:
				// The edit-text layout's value view is looked up on each call because the holder
				// does not cache it.
				TextView value = (TextView)convertView.findViewById(R.id.value);
				value.setText((String)listRow.get("value"));
			    break;
			default:
				convertView.setTag(R.string.id, listRow.get("id"));
				convertView.setTag(R.string.title, listRow.get("title"));
				convertView.setTag(R.string.username, listRow.get("username"));
				convertView.setTag(R.string.first_name, listRow.get("firstname"));
				convertView.setTag(R.string.last_name, listRow.get("lastname"));
				break;
		}



		// ----------- TITLE/NAME OF DEVICE ------------
		try {
			devicesViewHolder.deviceNameTextView.setText((String) listRow.get("title"));
		}
		catch (Exception e) {
			SKBLogger.d("LazyAdapter:" + e.toString());
		}

		Resources resources = mContext.getResources();

		// Even rows get a lighter grey and the clear mask, odd rows a darker grey and the dark
		// mask; for example, position 3 is odd and gets 0xffdedede. The colours are ARGB with full
		// alpha.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(0xfff1f3f5);
			Drawable mask = resources.getDrawable(R.drawable.mask_row_clear_color);
			if ((mask != null) && (devicesViewHolder != null)
					&& (devicesViewHolder.maskImageView != null)) {
				devicesViewHolder.maskImageView.setImageDrawable(mask);
			}
		}
		else {
			convertView.setBackgroundColor(0xffdedede);
			Drawable mask = resources.getDrawable(R.drawable.mask_row_dark_color);
			if ((mask != null) && (devicesViewHolder != null)
					&& (devicesViewHolder.maskImageView != null)) {
				devicesViewHolder.maskImageView.setImageDrawable(mask);
			}
		}

		return convertView;
	}
}
