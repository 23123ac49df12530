/*
 * Binds a list of FileModel entries to rows. getView inflates a new row or reuses a recycled one,
 * and keeps the row's sub views in a ViewHolder stored as the row's tag. It then shows the file
 * name, a selection mark, a video marker and an image that the shared ImageLoader loads
 * asynchronously. The adapter holds the caller's list by reference, so changes to it show on the
 * next getView, and item ids are just positions.
 */
package ufo.module.thumbnail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ufo.module.thumbnail.R;
import ufo.module.thumbnail.model.FileModel;

public class PhotosListAdapter extends BaseAdapter {
	public static final String SUFFIX_JPG = ".jpg";
	List<FileModel> mData;
	ImageLoader mImageLoader = ImageLoader.getInstance();
	Context mContext;
	/**
	 * Each display waits 200 ms before loading and decodes as RGB_565, which uses two bytes per
	 * pixel and has no alpha.
	 */
	DisplayImageOptions mOptions = new DisplayImageOptions.Builder().delayBeforeLoading(200)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public PhotosListAdapter(Context ctx, List<FileModel> data) {
		mContext = ctx;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rebinds one row by running getView on the given view and discarding the view it returns, so
	 * it only has a visible effect when convertView is the row already on screen.
	 */
	public void notifySingleItem(int position, View convertView, ViewGroup parent) {
		getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View item = convertView;
		if (convertView == null) {
			vh = new ViewHolder();
			// With a null parent, the layout params on the item layout's root are not applied.
			item = LayoutInflater.from(mContext).inflate(R.layout.item_layout_thumbnail, null);
			/** Sub Views **/
			vh.ivPhoto = (ImageView)item.findViewById(R.id.iv_image);
			vh.ivSelected = (ImageView)item.findViewById(R.id.iv_select);
			vh.ivVideoMarker = (ImageView)item.findViewById(R.id.iv_video_flag);
			vh.tvName = (TextView)item.findViewById(R.id.tv_name);
			item.setTag(vh);
		} else {
			vh = (ViewHolder)convertView.getTag();
		}

		FileModel model = mData.get(position);
		// Visibility is set both ways because a reused row may still carry the previous item's
		// selection mark.
		int selectedVisible = model.isSelected() ? View.VISIBLE : View.GONE;
		vh.ivSelected.setVisibility(selectedVisible);
		vh.tvName.setText(model.getFile().getName());

		String uriStr = Uri.fromFile(model.getFile()).toString();
		// A file whose URI lacks SUFFIX_JPG gets the video marker. Its image is loaded from a
		// sibling path with the last four characters replaced, e.g. "clip.mp4" becomes "clip.jpg".
		if (!uriStr.contains(SUFFIX_JPG)) {
			vh.ivVideoMarker.setVisibility(View.VISIBLE);
			uriStr = uriStr.substring(0, uriStr.length() - 4) + SUFFIX_JPG;
		} else {
			// a recycled row may have shown a video
			vh.ivVideoMarker.setVisibility(View.GONE);
		}
		mImageLoader.displayImage(uriStr, vh.ivPhoto, mOptions);

		return item;
	}

	private static class ViewHolder {
		public ImageView ivPhoto;
		TextView tvName;
		public ImageView ivVideoMarker;
		public ImageView ivSelected;
	}
}
