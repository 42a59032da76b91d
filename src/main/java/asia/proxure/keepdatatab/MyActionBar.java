/*
 * Provides a custom title bar and an anchored popup menu. Each MyActionBar only works through the
 * Activity or Window it was built with. The Activity-based methods wire the list and icon view
 * toggles, the menu item, the user name and the folder path, and the toggles report the chosen
 * mode through CommHandler's static mode and its display handler. The Window-based methods install
 * the custom title layout and set its title. MyPopupMenu builds a ListView of DialogItemBean rows,
 * places it under its parent's right edge and reports the clicked row to a listener after closing
 * itself.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.ResouceValue;

import java.util.List;

import jp.co.zalrotia.R;

public class MyActionBar {

	/**
	 * Set only by the Activity constructor; initActionBar, setUserName and setFolderPath look
	 * views up through it.
	 */
	private Activity mActivity;
	/**
	 * Set only by the Window constructor; dispActionBar and setTitle look views up through it.
	 */
	private Window mW;
	/**
	 * Read when the menu item is clicked, not when the click listener is attached, so it may be
	 * set before or after initActionBar or dispActionBar.
	 */
	private MenuClickListener mMenuClickListener = null;

	public interface MenuClickListener {
		public void OnClick(View v);
	}

	public MyActionBar(Window w) {
		mW = w;
	}

	public MyActionBar(Activity a) {
		mActivity = a;
	}

	public void setOnMenuClickListener(MenuClickListener l) {
		mMenuClickListener = l;
	}

	/**
	 * Needs the Activity constructor and views with these ids already in the content layout. It
	 * always resets the display mode to 0, so every call starts in list mode, and the menu item is
	 * only made visible when isAccFlag is true; otherwise the layout's own visibility stands.
	 */
	public void initActionBar(boolean isAccFlag, boolean directory) {
		// 0: list mode, 1: icon list mode
		CommHandler.setDisplayMode(0);
		// The two toggle buttons are only looked up and wired when directory is true. The selected
		// state shown on them is kept in step with the mode sent.
		if (directory) {
			final ImageButton iBtnList = (ImageButton) mActivity
					.findViewById(R.id.iBtnList);

			final ImageButton iBtnIconList = (ImageButton) mActivity
					.findViewById(R.id.iBtnIconList);
			iBtnList.setSelected(true);
			iBtnIconList.setSelected(false);
			iBtnList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommHandler.setDisplayMode(0);
					// The shared mode is stored first, so a display handler registered later can
					// still read it. A message is only sent when a handler exists, and msg.what
					// carries the same value as the mode, 0 for list and 1 for icon list.
					if (CommHandler.getDisplayHandler() != null) {
						Message msg = new Message();
						msg.what = 0;
						CommHandler.getDisplayHandler().sendMessage(msg);
					}
					iBtnList.setSelected(true);
					iBtnIconList.setSelected(false);
				}
			});
			iBtnIconList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommHandler.setDisplayMode(1);
					if (CommHandler.getDisplayHandler() != null) {
						Message msg = new Message();
						msg.what = 1;
						CommHandler.getDisplayHandler().sendMessage(msg);
					}
					iBtnList.setSelected(false);
					iBtnIconList.setSelected(true);
				}
			});
		}
		LinearLayout itemMenu = (LinearLayout) mActivity
				.findViewById(R.id.itemMenu);
		if (isAccFlag) {
			itemMenu.setVisibility(View.VISIBLE);
		}

		ImageView img = (ImageView) itemMenu.findViewById(R.id.itemIcon);
		img.setBackgroundResource(R.drawable.ic_menu_more_light);
		// The listener is null-checked at click time, so a click before setOnMenuClickListener
		// does nothing.
		itemMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMenuClickListener != null) {
					mMenuClickListener.OnClick(v);
				}
			}
		});
	}

	public void setUserName(String userName) {
		TextView userNameTv = (TextView) mActivity
				.findViewById(R.id.txtUserName);

		// For the INET provider the view is hidden but its text is still set, so a later change of
		// visibility would show the current name.
		if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.INET) {
			userNameTv.setVisibility(View.GONE);
		}
		userNameTv.setText(mActivity.getString(R.string.user_name) + userName);
	}

	/**
	 * Needs the Activity constructor. For "send", "info" and "offline", nodeId is shown as plain
	 * text with a fixed icon. Any other viewType is treated as a folder id and resolved to a full
	 * path, with the icon chosen from nodeId and isRW.
	 */
	public void setFolderPath(String nodeId, String viewType, boolean isRW) {
		TextView dirTv = (TextView) mActivity.findViewById(R.id.txtDirName);
		ImageView dirImg = (ImageView) mActivity.findViewById(R.id.imgDir);
		dirImg.setVisibility(View.VISIBLE);
		if ("send".equals(viewType)) {
			dirTv.setText(nodeId);
			dirImg.setImageResource(R.drawable.ic_tab_uploadstatus_on);
		} else if ("info".equals(viewType)) {
			dirTv.setText(nodeId);
			dirImg.setImageResource(R.drawable.ic_tab_info_on);
		} else if ("offline".equals(viewType)) {
			dirTv.setText(nodeId);
			dirImg.setImageResource(R.drawable.ic_tab_folder_setting_on);
		} else {
			// Only "share" uses FOLDER_LIST_ID; every other type, including null, resolves against
			// ALBUM_LIST_ID.
			int authFlag = ConstUtils.FOLDER_LIST_ID;
			if (!"share".equals(viewType)) {
				authFlag = ConstUtils.ALBUM_LIST_ID;
			}
			dirTv.setText(ResouceValue.getFolderFullPath(mActivity, nodeId,
					authFlag));

			// An empty resolved path hides the icon, so no icon appears without a path beside it.
			if ("".equals(dirTv.getText().toString())) {
				dirImg.setVisibility(View.GONE);
			} else {
				dirImg.setVisibility(View.VISIBLE);
				dirImg.setImageResource(ResouceValue.getFolderIcon(nodeId,
						isRW));
			}
		}
	}

	/**
	 * Needs the Window constructor. By the Android custom title rules, FEATURE_CUSTOM_TITLE must
	 * have been requested before setContentView, as NetPrintListView does, before this call
	 * replaces the title with the actionbar layout.
	 */
	public void dispActionBar(int resourceId, boolean isAccFlag) {
		mW.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

		LinearLayout itemHome = (LinearLayout) mW.findViewById(R.id.itemHome);
		ImageView img = (ImageView) itemHome.findViewById(R.id.itemIcon);
		img.setBackgroundResource(R.drawable.titleicon);

		TextView tv = (TextView) mW.findViewById(R.id.TextViewTitle);
		tv.setText(resourceId);

		LinearLayout itemMenu = (LinearLayout) mW.findViewById(R.id.itemMenu);
		if (isAccFlag) {
			itemMenu.setVisibility(View.VISIBLE);
		}

		img = (ImageView) itemMenu.findViewById(R.id.itemIcon);
		img.setBackgroundResource(R.drawable.ic_menu_more_light);
		itemMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMenuClickListener != null) {
					mMenuClickListener.OnClick(v);
				}
			}
		});
	}

	/**
	 * Only valid after dispActionBar has installed the layout that holds TextViewTitle.
	 */
	public void setTitle(String title) {
		TextView tv = (TextView) mW.findViewById(R.id.TextViewTitle);
		tv.setText(title);
	}

	/**
	 * The context argument of the constructor is not kept; mContext comes from the parent view and
	 * must be an Activity, because dipToPixel casts it.
	 */
	public static class MyPopupMenu extends PopupWindow {
		public interface OnPopupSelectionListener {
			void onSelection(int item, long id);
		}

		OnPopupSelectionListener mOnPopupSelectionListener;
		public void setOnPopupSelectionListener(OnPopupSelectionListener l) {
			mOnPopupSelectionListener = l;
		}

		private List<DialogItemBean> mMenuItems;

		/**
		 * Must be called before showPopupView, which hands the current list to a new DialogAdapter
		 * each time.
		 */
		public void setmMenuItems(List<DialogItemBean> menuItems) {
			this.mMenuItems = menuItems;
		}

		private final View mParent;
		private final Context mContext;

		public MyPopupMenu(Context context, View parent) {
			super(parent);
			mParent = parent;
			mContext = parent.getContext();
		}

		/**
		 * Defaults to a width of 230 dip and a text size of 14.
		 */
		public void showPopupView() {
			showPopupView(230, 14);
		}

		public void showPopupView(int width, float textSize) {
			setAnimationStyle(android.R.style.Animation_Dialog);
			setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.popmenu_bg));
			ListView view = new ListView(mContext);
			// A transparent cache color hint stops the ListView from painting a solid colour over
			// the popup background while it scrolls.
			view.setCacheColorHint(0);
			setContentView(view);
			setWidth(dipToPixel(mContext, width));
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			DialogAdapter adapter = new DialogAdapter(mContext, mMenuItems);
			adapter.setTextSize(textSize);
			view.setAdapter(adapter);
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The popup is closed before the listener runs, so the listener may open
					// another window. It receives the row position and adapter id.
					dismiss();
					if (mOnPopupSelectionListener != null) {
						mOnPopupSelectionListener.onSelection(position, id);
					}
				}
			});
			view.setOnKeyListener(mKeyListener);
			// The popup must be focusable for its list to receive the key events that mKeyListener
			// handles.
			setFocusable(true);
			setTouchable(true);
			setOutsideTouchable(false);
			// getWidth returns the pixel width set above, which is used to right-align the menu.
			showAtLocation(getWidth());
		}

		/**
		 * Places the menu just below the parent, with its right edge on the parent's right edge.
		 * For example, a parent at x=500 that is 100 px wide, with a 345 px menu, gives x = 500 +
		 * 100 - 345 = 255 and y = parent top + parent height.
		 */
		private void showAtLocation(int menuWidth) {
			int[] targetPos = new int[2];
			mParent.getLocationInWindow(targetPos);
			super.showAtLocation(mParent, Gravity.NO_GRAVITY, targetPos[0]
					+ mParent.getWidth() - menuWidth, targetPos[1]
					+ mParent.getHeight());
		}

		/**
		 * Scales by the display density: 230 dip at density 1.5 gives Math.round(345.0) = 345 px.
		 */
		private int dipToPixel(Context context, int dip) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			return Math.round(metrics.density * dip);
		}

		/**
		 * Back or Home closes the popup and consumes the event; every other key falls through.
		 */
		private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						|| event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
					dismiss();
					handled = true;
				}
				return handled;
			}

		};
	}

}
