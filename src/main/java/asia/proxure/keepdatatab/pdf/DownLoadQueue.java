/*
 * One entry per PDF page image, holding a local path and a downloaded flag, all kept in a static
 * list plus a static path-keyed thumbnail cache. addDlQueue builds that list, with page 1 preset
 * as downloaded, and replaces any earlier list. setDownloaded posts the path to the entry's
 * Handler, which loads or reuses a thumbnail and passes it to the most recently registered
 * ImageCallback. releaseBitmap recycles the listed paths' thumbnails and drops the list. Because
 * the state is static, only one queue exists per process at a time.
 */
package asia.proxure.keepdatatab.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import asia.proxure.keepdatatab.util.AppCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownLoadQueue {
    /**
     * Null until addDlQueue runs, and null again after releaseBitmap.
     */
    private static List<DownLoadQueue> pdfDlQueue = null;
    private String localPath = "";
    private boolean downloaded = false;
    private static HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    /**
     * Set by each loadBitmap call and shared by every entry's handler.
     */
    private static ImageCallback mImageCallback = null;

    public interface ImageCallback {
        public void imageCallback(Bitmap bitmap, String imageUrl);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Nothing is posted for a false flag or a null path, so building the list through addDlQueue
     * loads no thumbnails.
     */
    public void setDownloaded(boolean downloaded, String filePath) {
        this.downloaded = downloaded;

        if(downloaded && thumnialHandler != null && filePath != null) {
            Message msg = new Message();
            msg.obj = filePath;
            thumnialHandler.sendMessage(msg);
        }
    }

    /**
     * Paths come from swapping "1.jpg" in the first page's path; ".../doc-1.jpg" with count 3
     * gives doc-1, doc-2 and doc-3. Entry 0 starts as downloaded, so the worker skips it.
     */
    public void addDlQueue(int countFiles, String localFilePath){
        List<DownLoadQueue> pdfDlQueue = new ArrayList<DownLoadQueue>();

        for(int idx = 0; idx < countFiles; idx++) {
            DownLoadQueue dlData = new DownLoadQueue();

            dlData.setLocalPath(localFilePath.replace("1.jpg", String.valueOf(idx + 1) + ".jpg"));
            if(idx == 0) {
                dlData.setDownloaded(true, null);
            }else {
                dlData.setDownloaded(false, null);
            }

            pdfDlQueue.add(dlData);
        }

        DownLoadQueue.setPdfDlQueue(pdfDlQueue);
    }

    public static List<DownLoadQueue> getPdfDlQueue() {
        return pdfDlQueue;
    }

    public static void setPdfDlQueue(List<DownLoadQueue> pdfDlQueue) {
        DownLoadQueue.pdfDlQueue = pdfDlQueue;
    }

    /**
     * Can return null when decoding fails; nothing is cached then, and the next call tries again.
     */
    public static Bitmap loadBitmap(String filePath, ImageCallback callback) {
        mImageCallback = callback;

        Bitmap cacheBp = null;
        if(imageCache.containsKey(filePath)) {
            cacheBp = imageCache.get(filePath);
        }else {
            // The target for the longest side is 72 units, so 144 pixels at density 2.
            float density = AppCommon.getTerminalDensity();
            cacheBp = getPdfThumnail(filePath, (int)(72.0F * density));
        }

        return cacheBp;
    }

    /**
     * Only bitmaps whose paths are in the current list are recycled; cache entries for other paths
     * stay.
     */
    public static void releaseBitmap() {
        if(pdfDlQueue == null || imageCache == null) return;

        for(int idx = 0; idx < pdfDlQueue.size(); idx++) {
            String key = pdfDlQueue.get(idx).getLocalPath();
            Bitmap delBitmap = imageCache.get(key);

            if(delBitmap != null) {
                imageCache.remove(key);
                delBitmap.recycle();
            }
        }

        pdfDlQueue.clear();
        pdfDlQueue = null;
    }

    /**
     * Each entry makes its own Handler on the thread that constructs it, so decoding and the
     * callback run there rather than on the downloader.
     */
    private Handler thumnialHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String filePath = String.valueOf(msg.obj);

            Bitmap cacheBp = null;
            if(imageCache.containsKey(filePath)) {
                cacheBp = imageCache.get(filePath);
            }else {
                float density = AppCommon.getTerminalDensity();
                cacheBp = getPdfThumnail(filePath, (int)(72.0F * density));
            }

            if(mImageCallback != null) {
                mImageCallback.imageCallback(cacheBp, filePath);
            }
        }
    };

    /**
     * The first pass reads bounds only. A 1200x800 page with target 144 samples by 8 to 150x100,
     * then scales to 144x96 so the longest side matches exactly.
     */
    private static Bitmap getPdfThumnail(String srcPath, int imageSize) {
        Bitmap originalBm = null;
        try {
            BitmapFactory.Options bmOp = new BitmapFactory.Options();
            bmOp.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, bmOp);
            int size = ((bmOp.outHeight < bmOp.outWidth) ? bmOp.outWidth : bmOp.outHeight);
            // An image smaller than the target yields 0, which the decoder treats as no
            // subsampling.
            bmOp.inSampleSize = size / imageSize;
            bmOp.inJustDecodeBounds = false;
            originalBm = BitmapFactory.decodeFile(srcPath, bmOp);
            if (originalBm != null) {
                int width = -1;
                if(originalBm.getWidth() > originalBm.getHeight()) {
                    width = originalBm.getWidth();
                }else {
                    width = originalBm.getHeight();
                }

                int nWidth = originalBm.getWidth() * imageSize / width;
                int nHeight = originalBm.getHeight() * imageSize / width;
                originalBm =Bitmap.createScaledBitmap(originalBm, nWidth, nHeight, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only successful decodes are cached, so a later call retries a failed path.
        if (originalBm != null) {
            // キャッシュに画像を保存する
            imageCache.put(srcPath, originalBm);
        } else {
            originalBm = null;
        }

        return originalBm;
    }
}
