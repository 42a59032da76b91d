/*
 * Supplies rows for a dialog list from a list of DialogItemBean objects. Each row has an icon, a
 * name, an optional detail line and an optional checkbox. A disabled item is dimmed and reported
 * as not enabled. Ticking a checkbox writes the state back to its bean and then calls the
 * registered OnClickListener. Settings made through the setters take effect on the next getView.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.zalrotia.R;

public class DialogAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private List<DialogItemBean> mDialogList;
    private OnClickListener mClickListener;
    private CheckBoxStatus checkBoxStatus = CheckBoxStatus.GONE;
    private float textSize = 20;
    private int textColor = Color.BLACK;
    /**
     * When on, the detail line is shown for items with non-empty detail text.
     */
    private boolean dispDetail  = false;

    public DialogAdapter(Context context, List<DialogItemBean> dialogList) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialogList = dialogList;
    }

    public enum CheckBoxStatus
    {
    	GONE,
    	INVISIBLE,
    	VISIBLE;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View listView = convertView;

        // Recycles convertView when given and inflates a new row only when it is null. Every
        // visible property is therefore set again below.
        if (listView == null) {
            listView =  inflater.inflate(R.layout.dialog_list_row, null);
        }

        final DialogItemBean dialogItem = mDialogList.get(position);

        ImageView iv = (ImageView)listView.findViewById(R.id.itemIcon);
        TextView itemName = (TextView)listView.findViewById(R.id.itemName);
        itemName.setTextSize(textSize);
        itemName.setText(dialogItem.getItemName());
        if(dialogItem.getItemIcon() != null) {
            iv.setImageDrawable(dialogItem.getItemIcon());
        	iv.setVisibility(View.VISIBLE);
        } else {
        	iv.setVisibility(View.GONE);
        }

        TextView itemDetail = (TextView)listView.findViewById(R.id.itemDetail);
        // Detail is shown only when dispDetail is on and the item's detail is not "".
        if(dispDetail && !"".equals(dialogItem.getItemDetail())) {

        	itemDetail.setVisibility(View.VISIBLE);
            itemDetail.setText(dialogItem.getItemDetail());
        } else {
        	itemDetail.setVisibility(View.GONE);
        }

        if(!dialogItem.isEnabled()) {
        	// Disabled items get icon alpha 100 out of 255, and grey text, instead of textColor.
        	iv.setAlpha(100);
            itemName.setTextColor(Color.GRAY);
            itemDetail.setTextColor(Color.GRAY);
        } else {
        	iv.setAlpha(255);
            itemName.setTextColor(textColor);
            itemDetail.setTextColor(textColor);
        }

        CheckBox checkBox = (CheckBox)listView.findViewById(R.id.checkBox);

        // INVISIBLE and VISIBLE take the same branch here. Both bind the checkbox to the item and
        // attach the listener.
        if(checkBoxStatus == CheckBoxStatus.GONE) {
            checkBox.setVisibility(View.GONE);
            checkBox.setClickable(false);
        } else {
        	listView.setFocusable(true);
            checkBox.setChecked(dialogItem.isChecked());
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	boolean isChecked = ((CheckBox)v).isChecked();
                	// The bean is updated before the callback, so the listener sees the new
                	// checked state.
                	dialogItem.setChecked(isChecked);

            		if(mClickListener != null) {
            			mClickListener.onClickListener();
            		}
                }
            });
        }

        return listView;
	}

	@Override
	public final int getCount() {
		return mDialogList.size();
	}

	@Override
	public final Object getItem(int position) {
		return mDialogList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The ID is the position, so it is not stable if the list changes.
		return position;
	}

    @Override
    public boolean isEnabled(int position) {
      // Disabled items report false here, so the list treats them as not selectable.
      return mDialogList.get(position).isEnabled();
    }

	public void setClickListener(OnClickListener listener) {
		// コールバックを登録する
		mClickListener = listener;
	}

	public void setCheckBoxStatus(CheckBoxStatus checkBoxStatus) {
		this.checkBoxStatus = checkBoxStatus;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setDispDetail(boolean dispDetail) {
		this.dispDetail = dispDetail;

		// Turning detail on resets the text size to 18, overriding an earlier setTextSize. Call
		// setTextSize after this to keep a custom size.
		if(dispDetail) {
			textSize = 18;
		}
	}

	// チェックボックス押下時のコールバック
	public interface OnClickListener {
		public abstract void onClickListener();
	}
}
