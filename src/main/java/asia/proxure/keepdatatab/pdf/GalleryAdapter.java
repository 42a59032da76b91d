/*
 * Feeds a Gallery with one thumbnail cell per entry in the PDF download queue, each labelled with
 * its 1-based page number. getView reuses cells through a ViewCache tag, tags each ImageView with
 * the entry's local path, and asks DownLoadQueue for the bitmap. A later callback finds the view
 * by that same path tag, so it only updates a cell still showing that path. setCurPageNo sets
 * which page number getView colours green.
 */
package asia.proxure.keepdatatab.pdf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import asia.proxure.keepdatatab.ViewCache;

import jp.co.zalrotia.R;

public class GalleryAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private Gallery mGallery;
	/**
	 * Page numbers are 1-based; getView compares curPageNo - 1 with the 0-based position.
	 */
	private int curPageNo = 1;
	/**
	 * Resource id from the first attribute of the Gallery1 styleable, or 0 when the theme leaves
	 * it unset; getView uses it as each thumbnail's background.
	 */
	private int mGalleryItemBackground;

	public GalleryAdapter(Context c, Gallery g) {
		mContext = c;
		mGallery = g;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TypedArray Attr = mContext.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground = Attr.getResourceId(0, 0);
		Attr.recycle();
	}
	
	public void setCurPageNo(int page){
		curPageNo = page;
	}

	public int getCount() {
		// The count follows the shared queue's current size, so the adapter reports entries as
		// they are queued.
		return DownLoadQueue.getPdfDlQueue().size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewCache holder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.pdf_galley_item, null);
			holder = new ViewCache(convertView, R.id.pdfThumnail);
			convertView.setTag(holder);
		}else{
			holder = (ViewCache)convertView.getTag();
		}
		
		DownLoadQueue dlData = DownLoadQueue.getPdfDlQueue().get(position);
		String imageUrl  = dlData.getLocalPath();
		ImageView imageView = holder.getImageView();
		if(imageView == null){
			imageView = (ImageView)convertView.findViewById(R.id.pdfThumnail);
		}
		// The async callback below searches for this path tag; once a recycled cell is retagged
		// with another path, a late callback for the old path no longer finds it.
		imageView.setTag(imageUrl);
		imageView.setBackgroundResource(mGalleryItemBackground);

		Bitmap bitmap = DownLoadQueue.loadBitmap(imageUrl, new DownLoadQueue.ImageCallback() {
			public void imageCallback(Bitmap bitmap, String imageUrl) {
				ImageView iv = (ImageView) mGallery.findViewWithTag(imageUrl);
	            if (iv != null) {
	            	iv.setImageBitmap(bitmap);
	                iv.invalidate();
	            }
			}
		});
		// A returned bitmap is shown only once the entry is marked downloaded; otherwise the
		// progress icon is shown until the callback sets the image.
		if(bitmap != null && dlData.isDownloaded()){
			imageView.setImageBitmap(bitmap);
		}else{
			imageView.setImageResource(R.drawable.icon_process);
		}
		
		TextView pageTxt = (TextView)convertView.findViewById(R.id.pdfPage);
		pageTxt.setText(String.valueOf(position + 1));
		if( position == (curPageNo - 1)){
			pageTxt.setTextColor(android.graphics.Color.GREEN);
		}
		
		return convertView;

	}

}
