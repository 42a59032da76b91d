/*
 * Builds one detail row per CommFolderStatusHDP record for ChatContentMonthActivity, with no extra
 * trailing row. Each record's name is split into a message body and an optional encoded path,
 * using the name's first 36 characters as the separator. The body, date and sender then fill the
 * chat_list_content_detail layout. The path and text buttons pass the bound record to the
 * activity's AlertDialog and editExistMemo, and the activity's settingInfo user ID decides whether
 * the sender is shown as the current user.
 */
package asia.proxure.keepdatatab.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.List;

import jp.co.zalrotia.R;

public class ChatContentMonthAdapter extends BaseAdapter {
    private List<CommFolderStatusHDP> fileList;
    private LayoutInflater inflater;
    private ChatContentMonthActivity activity;
    
    //リストの件数を返す
    @Override
    public int getCount() {
    	// Exactly one row per record, so the ListView asks getView only for positions that have a
    	// record.
    	return fileList.size();
    }
    
    //リストのアイテムを返す
    @Override
    public Object getItem(int position) {
        return null;
    }

    //リストのアイテムのIDを返す
    @Override
    public long getItemId(int position) {
        return 0;
    }

    //リストのアイテムのViewを返す
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout;
		CommFolderStatusHDP info = null;
		if(fileList.size() > position) {
			info = fileList.get(position);
		}
		
        // list_itemがセットされていなければLayoutInflaterで生成する
		if (convertView == null || !"chat_list_content_detail".equals(convertView.getTag())) {
			layout = inflater.inflate(R.layout.chat_list_content_detail, null);
			layout.setTag("chat_list_content_detail");
        } else {
            layout = convertView;
        }

        layout.setFocusable(true);
		layout.setClickable(true);
        
        //list_itemのxmlにあるリソースを取得
        final TextView tvName  = (TextView) layout.findViewById(R.id.chat_memo_item_tv_name);
        final TextView tvDate  = (TextView) layout.findViewById(R.id.chat_memo_item_tv_date);
        final TextView tvText  = (TextView) layout.findViewById(R.id.chat_memo_item_tv_text);
        final TextView btnText = (TextView) layout.findViewById(R.id.chat_memo_item_btn_text);
        final TextView btnPath = (TextView) layout.findViewById(R.id.chat_memo_item_btn_path);

		// Names of 36 or more characters lose their first 36, which become the separator between
		// body and path. Shorter names are the body alone.
		String nameShow = info.getName();
		String ChatID = "";
		if (nameShow.length() >= 36) {
			ChatID = nameShow.substring(0, 36);
			nameShow = nameShow.substring(36, nameShow.length());
		}
		// The separator is used as a regular expression. With S as the prefix, S + "hi" + S +
		// "x/y" gives ["hi", "x/y"], while S + "hi" gives ["hi"] and no path button.
		String[] parts = ChatID.length() == 0 ? new String[] { nameShow } : nameShow.split(ChatID);
        
        try {
	        // parts[0] throws on an empty split result, as when the rest of the name is only the
	        // separator repeated. The catch then fills only the date and sender and hides both
	        // buttons.
	        String hoge = parts[0];
	        hoge.equals("");
	
			if ( parts.length == 0 ||  parts == null) {
				tvDate.setText(Utility.convChatDate(info.getDate()));
				if (info.getOwnerID() != null && activity.settingInfo.getUserId() != null && info.getOwnerID().equals(activity.settingInfo.getUserId())) {
					tvName.setText(R.string.chat_my_message);
		        } else {
		        	tvName.setText(info.getOwnerName());
		        }
				btnText.setVisibility(View.GONE);
				btnPath.setVisibility(View.GONE);
				return layout;
			}
        } catch (Exception e) {
			tvDate.setText(Utility.convChatDate(info.getDate()));
			if (info.getOwnerID() != null && activity.settingInfo.getUserId() != null && info.getOwnerID().equals(activity.settingInfo.getUserId())) {
				tvName.setText(R.string.chat_my_message);
	        } else {
	        	tvName.setText(info.getOwnerName());
	        }
			btnText.setVisibility(View.GONE);
			btnPath.setVisibility(View.GONE);
			return layout;
		}
        
		// The path button is shown only when the name splits into exactly two parts. One part, or
		// three or more, keeps it hidden.
		if (parts.length != 2) {
			btnPath.setVisibility(View.GONE);
		} else if (parts.length == 2 && parts[1] != null) {
			String Temp = Utility.decodeALLString(parts[1]);

			// Builds textPath from segments 1 through length-2 with their spaces removed. "/a
			// b/c/f.txt" gives "/ab/c".
			String[] path = Temp.split("/");
			String textPath = "";
			for (int i = 1; i < path.length - 1; i++) {
				path[i] = path[i].replaceAll(" ", "");
				textPath = textPath + "/" + path[i];
			}

			btnPath.setVisibility(View.VISIBLE);
			btnPath.setTextColor(Color.argb(255, 0x00, 0xbf, 0xff));

		}
        
		// The text button shows for a body with a newline or more than 40 characters. A
		// 41-character single line shows it, and a 40-character one hides it.
		if ( !Utility.decodeALLString(parts[0]).contains("\n") && Utility.decodeALLString(parts[0]).length() <= 40) {
			btnText.setVisibility(View.GONE);
		} else {
			btnText.setVisibility(View.VISIBLE);
			btnText.setTextColor(Color.argb(255, 0x00, 0xbf, 0xff));
		}

		tvDate.setText(Utility.convChatDate(info.getDate()));

		// A matching owner ID and logged-in user ID shows the chat_my_message string. A null on
		// either side, or a mismatch, shows the owner name.
		if (info.getOwnerID() != null && activity.settingInfo.getUserId() != null && info.getOwnerID().equals(activity.settingInfo.getUserId())) {
			tvName.setText(R.string.chat_my_message);
        } else {
        	tvName.setText(info.getOwnerName());
        }

		btnPath.setTextColor(Color.argb(255, 0x00, 0xbf, 0xff));
		tvText.setText(Utility.decodeALLString(parts[0]));
		tvText.setTextColor(Color.GRAY);
		tvName.setTextColor(Color.BLACK);
		tvDate.setTextColor(Color.BLACK);
		btnText.setTextColor(Color.argb(255, 0x00, 0xbf, 0xff));

		// Captured by both listeners, so each button acts on the record bound in this call.
		// Rebinding a recycled row replaces the listeners.
		final CommFolderStatusHDP infoFinal = info;

		btnPath.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.AlertDialog(infoFinal);
			}
		});

		btnText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity's static flag is set to 1 before the record is handed to
				// editExistMemo.
				ChatContentMonthActivity.clickFlag = 1;
				activity.editExistMemo(infoFinal);
			}
		});

        return layout;
    }
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param rokugaList : 表示するすべての記録データ
     * @param listView : ListView
     */
    public ChatContentMonthAdapter(Context context, List<CommFolderStatusHDP> rokugaList, ListView listView,
			ChatContentMonthActivity activity) {
    	
    	this.fileList = rokugaList;
    	this.activity = activity;
    			
    	inflater = (LayoutInflater)context.getSystemService(
    		Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Returns 1 only for position >= size + 1, which getCount never reaches. With 4 records,
    	// positions 0 to 3 all give 0.
    	if ( ( fileList.size() <= (position - 1) ) ) { // 行末に到達
    	    return 1;
    	} else {
    		return 0;
    	}
	}

    @Override
    public int getViewTypeCount() {
	    return 2;
    }

    
    /**
     * Only the reference is swapped. The caller must call notifyDataSetChanged for the ListView to
     * re-read the count and rows.
     */
    public void setFileList(List<CommFolderStatusHDP> newRokugaList) {
    	fileList = newRokugaList;
    }
}
