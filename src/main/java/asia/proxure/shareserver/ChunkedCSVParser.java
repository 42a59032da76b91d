/*
 * Each chunk of a chunked server response arrives here as raw bytes, is parsed by the CSV parser
 * into a list of file and folder status entries, and is posted to the result handler. The list is
 * wrapped in a result object and stored in a Bundle under the key "FILE_LIST".
 */
package asia.proxure.shareserver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

class ChunkedCSVParser implements CommCoreSendRequest.ChunkedResponseCallback {
	
	XmlAndCsvParser csvParser = null;
    private Handler resultHandler;
	
    public ChunkedCSVParser(Handler resultHandler) {
		this.resultHandler = resultHandler;
	    csvParser = new XmlAndCsvParser();
	}
    
    @Override
	public void parseChunkedCSV(byte[] responseByte) {
    	
		// With no handler, the chunk is dropped without being parsed, and a null list from the
		// parser sends no message, so the receiver only ever sees complete parsed lists.
		if (resultHandler != null){
			
			List<CommFolderStatusHDP>fileInfoList = csvParser.currenttCsvDataParser(responseByte);
			
			if (fileInfoList != null) {
				
				Message message = new Message();
				Bundle fileData = new Bundle();
				
				
				
				CommResultInfo resultInfo = new CommResultInfo();
				resultInfo.setFileInfoList(fileInfoList);
				
				
				fileData.putSerializable("FILE_LIST", resultInfo);
				message.setData(fileData);
				resultHandler.sendMessage(message);
			}
		}
	}
}
