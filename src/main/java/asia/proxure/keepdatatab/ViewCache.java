/*
 * Looks up an ImageView by id inside a row view on first request, then returns that same cached
 * view on later calls.
 */
package asia.proxure.keepdatatab;

import android.view.View;
import android.widget.ImageView;

public class ViewCache {
    private View baseView;
    private ImageView imageView;
    private int id;
    public ViewCache(View baseView, int id) {
        this.baseView = baseView;
        this.id = id;
    }

    public ImageView getImageView() {
        if (imageView == null) {
            imageView = (ImageView) baseView.findViewById(id);
        }
        return imageView;
    }
}
