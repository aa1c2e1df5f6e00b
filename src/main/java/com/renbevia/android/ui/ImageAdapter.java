package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

import java.util.List;

/**
 * Grid adapter over pictures for selection. Each cell is loaded from "file:///" + path through the
 * image loader, so its memory cache holds the thumbnails that the send view and the current
 * picture buffer read back.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<PictureForSelection> mPictures;
	private DisplayImageOptions mOptions;

	/**
	 * Holder of the cell bound last by getView; the grid and the list controller set its marker
	 * before calling notifyDataSetChanged, which binds every cell again from the selected flags.
	 */
	public ViewHolder holder;

	public static class ViewHolder {
		public ImageView imageView;
		public View imageViewSelected;
	}

	public ImageAdapter(Context context, List<PictureForSelection> pictures) {
		mContext = context;
		mPictures = pictures;
		// RGB_565 keeps each cached thumbnail at half the memory of ARGB_8888, without alpha;
		// considerExifParams turns pictures by their EXIF orientation.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.android_thumb)
				.showImageOnFail(R.drawable.invalid_image)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return mPictures.size();
	}

	@Override
	public Object getItem(int position) {
		return mPictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Flips the selected flag of the picture at the position.
	 */
	public void switchPicSelection(int position) {
		// Does not redraw; the caller calls notifyDataSetChanged.
		PictureForSelection pic = mPictures.get(position);
		pic.setIfSelected(!pic.isPicSelected());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewGridItem);
			holder.imageViewSelected = convertView.findViewById(R.id.imageViewSelected);
			// Square cells of the grid's requested column width, centred in the stretched column
			int side = FileBrowserDialog.getReqGridColumnWidth();
			// FrameLayout params, which take effect only when the image's parent in grid_item is a
			// FrameLayout.
			holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PictureForSelection pic = mPictures.get(position);

		// Set on every bind, recycled cell or not, so a reused cell never keeps the previous
		// picture's marker.
		holder.imageViewSelected.setVisibility(pic.isPicSelected() ? View.VISIBLE : View.INVISIBLE);

		// Names that do not start with "/" are the sample pictures, kept as resources
		String uri = pic.getPicturePath().startsWith("/") ? "file:///" + pic.getPicturePath()
				: "drawable://" + ((MainActivity) mContext).samples.get(pic.getPicturePath());
		// The listener is made per bind and holds the picture bound here, so a failure marks that
		// picture.
		ImageLoader.getInstance().displayImage(uri, holder.imageView, mOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// A picture that cannot be decoded cannot be selected
						pic.setPictureToInvalid();
					}
				});

		return convertView;
	}

}
