package asia.proxure.keepdatatab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Base loader with per-instance cache and callbacks keyed by image URL; results reach callbacks
 * through handler.
 */
public class AsyncImageLoader {
	/**
	 * Static, so static loaders use the context of the most recently built loader.
	 */
	protected static Context context;
    protected HashMap<String, Drawable> imageCache;
    protected HashMap<String, ImageCallback> imageCallbacks;
    protected boolean halt_ = false;
    protected Handler handler;

    public AsyncImageLoader(Context ctx) {
    	context = ctx;
        imageCache = new HashMap<String, Drawable>();
        imageCallbacks = new HashMap<String, ImageCallback>();
    }

    public void halt() {
    	halt_ = true;
    }
    public void reStart() {
    	halt_ = false;
    }

    /**
     * Returns the cached drawable, possibly null, on a hit; on a miss registers the callback,
     * returns null and delivers the image later through imageLoaded.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
    	Drawable drawable = null;
        if (imageCache.containsKey(imageUrl))
            return imageCache.get(imageUrl);
        else {
        	// One callback per URL; a later call replaces it. The handler is rebuilt on each miss
        	// on the calling thread, which must have a Looper.
        	imageCallbacks.put(imageUrl, imageCallback);
            // 別スレッドで取得した画像をhandler経由でコールバックへ渡す

	        handler = new Handler() {
		        @Override
		        public void handleMessage(Message message) {
		            MessageItem msgItem = (MessageItem) message.obj;
		        	// Messages for URLs without a callback are dropped.
		        	if (imageCallbacks.containsKey(msgItem.getImageUrl())) {
		        		final ImageCallback imgCallback = imageCallbacks.get(msgItem.getImageUrl());
		        		//画面に割り当て呼出し
		        		imgCallback.imageLoaded(msgItem.getDrawable(), msgItem.getImageUrl());
		        	}
		        }
	        };
        }
        return drawable;
    }

    /**
     * Always null here; AsyncCloudImageLoader hides it with its own static version.
     */
    public static Drawable loadImageFromUrl(final String info) {
        return null;
    }

    /** 画像生成後のCallbackInterface */
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable,String filePath);
    }

    class MessageItem {
        private Drawable drawable;
        private String imageUrl;
        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
        public Drawable getDrawable() {
            return drawable;
        }
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        public String getImageUrl() {
            return imageUrl;
        }
    }
}
