/*
 * Reads and rewrites a JPEG's Exif metadata: a name and description kept as XML in UserComment,
 * plus GPS latitude and longitude. The constructor loads the Exif once into mTiffExif and sets the
 * GPS flags. getComment parses a comment from a passed string or from that Exif, and
 * descriptionXml builds the string that saveComment writes back. saveComment copies the loaded
 * Exif into an output set, replaces UserComment, then lets setGpsInfos keep, drop or add GPS
 * fields according to mSaveGps, which setGpsInfo can change before saving. saveGpsInfo and
 * getExifInfo work through ExifInterface on a path alone, without using mTiffExif.
 */
package asia.proxure.keepdatatab;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Xml;

import asia.proxure.keepdatatab.util.LocalPositionManager;
import asia.proxure.keepdatatab.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads one JPEG's Exif through Sanselan once, in the constructor. If that fails, mTiffExif stays
 * null and both GPS flags stay false. Later reads of mTiffExif in getComment then throw inside its
 * try block and end in its catch; saveComment starts a new Exif instead.
 */
public class CameraExifInfoUtils {

	private static final String LOG_TAG = "CameraExifInfoUtils";
	/** ｔｉｆｆフォ-マット */
	private TiffImageMetadata mTiffExif = null;
	/** GPS情報を保存するかどうかを定義する。 */
	private boolean mSaveGps = false;
	/** 撮影時位置情報の存在するかどうかを定義する。 */
	private boolean mHasGps = false;
	/** UserComment の内容 */
	private String mUserComment = null;

	/**
	 * 构造函数
	 *
	 * @param filePath 文件路径
	 */
	public CameraExifInfoUtils(String filePath) {
		// A failure here, including a ClassCastException when the metadata is not
		// JpegImageMetadata, leaves mTiffExif null and both flags false.
		try {
			File jpgFile = new File(filePath);
			JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpgFile);

			// When Sanselan finds no metadata, the file is saved once through ExifInterface and
			// then read again; if the second read is also null, the constructor returns with
			// mTiffExif still null.
			if (jpegMetadata == null) {
				ExifInterface oldExif = new ExifInterface(filePath);
				oldExif.saveAttributes();
				jpgFile = new File(filePath);
				jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpgFile);
				if (jpegMetadata == null) {
					Log.e(LOG_TAG, "jpegMetadataはNULLです。");
					return;
				}
			}

			mTiffExif = jpegMetadata.getExif();
			// Only the presence of longitude decides mHasGps, so a file with latitude but no
			// longitude counts as having no GPS.
			TiffField fieldLongitude = mTiffExif.findField(GPSTagConstants.GPS_TAG_GPS_LONGITUDE);
			mHasGps =  fieldLongitude != null;
			/* 初期値設定 */
			mSaveGps = mHasGps;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Get TiffExif failed!");
		}
	}

	/**
	 * GPS情報を保存するかどうかを設定する。
	 * @param isSaveGps GPS情報を保存するかどうかを返す。
	 */
	public void setGpsInfo(boolean isSaveGps) {
		// Nothing is written here; setGpsInfos reads the flag during a later saveComment.
		mSaveGps = isSaveGps;
	}

	/**
	 * GPS情報を保存するかどうかを返す。
	 * @return GPS情報を保存するかどうかを返す。
	 */
	public boolean saveGpsInfo() {
		return mSaveGps;
	}

	/**
	 * 位置情報があるかどうかを返す。
	 *
	 * @return 位置情報があるかどうかを返す。
	 */
	public boolean hasGpsInfo() {
		return mHasGps;
	}

	/**
	 * UserCommentを返す。
	 *
	 * @return UserComment 内容
	 */
	public String getUserComment() {
		return mUserComment;
	}

	/**
	 * 画像のコメント情報を取得する。
	 *
	 * @param imageComment
	 *            ExifInterface による情報
	 * @return [0]：名前、[1]：説明
	 */
	public String[] getComment(String imageComment) {
		String[] strComment = new String[2];
		try {
			// The reset means that after a failed Exif read getUserComment returns "", not the
			// text from an earlier call.
			mUserComment = "";
			// Only the empty string selects the Exif UserComment; null goes to the else branch,
			// skips parsing and returns {null, null}.
			if ("".equals(imageComment)) {
				// With no UserComment field tField is null, the next call throws, and the catch
				// returns both entries null.
				TiffField tField = mTiffExif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				mUserComment = tField.getValueDescription();
				if (mUserComment == null || "".equals(mUserComment)) {
					return strComment;
				}
				/* 前後に文字 ' が付くものを除外 */
				if (mUserComment.charAt(0) == '\'') {
					mUserComment = mUserComment.substring(1,
							mUserComment.length() - 1);
				}
			} else {
				mUserComment = imageComment;
			}
			if (mUserComment != null && !"".equals(mUserComment)) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new StringReader(mUserComment));
				int eventType = xmlPullParser.getEventType();
				String strTag = "";
				// strTag keeps the last start tag and is not cleared at END_TAG, so each TEXT
				// event goes to the most recently opened element, and a repeated name or
				// description overwrites the earlier value.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						strTag = xmlPullParser.getName();
						break;
					case XmlPullParser.TEXT:
						if ("name".equals(strTag)) {
							// Element text holds space-separated character codes, so "65 66"
							// decodes to "AB".
							strComment[0] = ascIIToString(xmlPullParser
									.getText());
						} else if ("description".equals(strTag)) {
							strComment[1] = ascIIToString(xmlPullParser
									.getText());
						}
						break;
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_TAG:
					default:
						break;
					}
					eventType = xmlPullParser.next();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "userComment xml paser failed!");
		}
		// Entries not found stay null; after an error partway through, the entries filled before
		// it are still returned.
		return strComment;
	}

	/**
	 * 画像のコメント情報を保存する。 GPS情報などのUserComment以外の情報もここで保存する。
	 *
	 * @param inPath
	 *            入力経路（元画像）
	 * @param outPath
	 *            出力経路（目的画像）
	 *            outPath == null のときは、inPathによって上書きする
	 * @param userComment
	 *            入力文字列
	 * @throws Exception when the picture could not be written; no partly written file is left
	 */
	public void saveComment(String inPath, String outPath, String userComment) throws Exception {

		BufferedOutputStream bos = null;
		File outFile = null;
		try {
			File jpgFile = new File(inPath);
			// Starting from the loaded Exif keeps its existing tags; with no loaded Exif, only the
			// fields added below are written.
			TiffOutputSet outSet = mTiffExif == null ? null : mTiffExif.getOutputSet();
			if (outSet == null) {
				outSet = new TiffOutputSet();
			}

			/* 前8バイトに文字コード "ASCII" を指定する（残りは0埋め） */
			byte[] pefix = new byte[] {(byte)0x41,(byte)0x53,(byte)0x43,(byte)0x49,(byte)0x49,(byte)0x00,(byte)0x00,(byte)0x00};
			// contents is the 8-byte prefix followed by the comment bytes, so a 100-byte comment
			// gives a 108-byte UNDEFINED field.
			byte[] comment = userComment.getBytes();
			/* コテント */
			byte[] contents = new byte[pefix.length + comment.length];
			System.arraycopy(pefix, 0, contents, 0, pefix.length);
			System.arraycopy(comment, 0, contents, pefix.length, comment.length);

			TiffOutputField outField = new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT,
						ExifTagConstants.FIELD_TYPE_UNDEFINED, contents.length, contents);

			TiffOutputDirectory outDirectory = outSet.getOrCreateExifDirectory();
			/* 既にコメント情報が存在すれば、削除してから新規 */
			outDirectory.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
			outDirectory.add(outField);

			// GPS changes go into the same output set, so a single rewrite stores both the comment
			// and the location.
			setGpsInfos(outSet);

			/* SanselanApi[保存先が元ファイル]（入力/出力ファイルパスが同じはエラーあり）
				よって、保存用仮ファイルを利用して、保存完成後、元ファイルを削除、後、保存用仮ファイルを
				元ファイルへリネームする。 */

			boolean isDeleteFile = false;
			String saveFilePath = outPath;
			/* 保存先が元ファイルの場合 */
			if (outPath == null) {
				/* 保存ファイルパスを変更、保存完成後、元ファイルを削除、再ファイルのリネームする。 */
				saveFilePath = inPath + "(1)";
				// In the in-place case the output goes to inPath + "(1)", and the original is
				// replaced only after the rewrite returns without an exception.
				isDeleteFile = true;
			}

			outFile = new File(saveFilePath);
			// FileOutputStream creates or truncates the target, so an existing file at that path
			// is overwritten.
			bos = new BufferedOutputStream(new FileOutputStream(outFile));

			ExifRewriter exifRewriter = new ExifRewriter();
			// The image data is copied from jpgFile and the Exif from outSet is written to bos.
			exifRewriter.updateExifMetadataLossless(jpgFile, bos, outSet);
			if (isDeleteFile) {
				/* 元ファイルを削除 */
				jpgFile.delete();
				/* 保存用仮ファイルリネーム*/
				outFile.renameTo(jpgFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Once the output path is set, a failure deletes the output file before the exception
			// is rethrown to the caller.
			if (outFile != null) {
				outFile.delete();
			}
			throw e;
		} finally {
			// ストリームをcloseする
			try{
				// The stream is closed on both success and failure; an error while closing is only
				// printed.
				if (bos != null) {
					bos.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param outSet [in/out] GPS情報書き込みOutputSet
	 */
	private void setGpsInfos(TiffOutputSet outSet) throws ImageWriteException, InterruptedException {
		// The GPS directory is created in the set when absent, even if no GPS field is added to it
		// afterwards.
		TiffOutputDirectory outDirectory = outSet.getOrCreateGPSDirectory();
		/* 画像の位置情報を取得 */
		Double[] longtiude = new Double[3];
		// getGpsInfo fills longtiude in place; an empty ref means the image has no readable
		// longitude.
		String longtiudeRef = getGpsInfo(longtiude);
		// Existing longitude is always removed first; with mSaveGps it is added back from the
		// values just read, while the latitude fields are left as they were.
		if (!"".equals(longtiudeRef)) { // 位置情報が存在する場合
			outDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
			outDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_LONGITUDE);
			if (!mSaveGps) { // GPS情報を保存しない場合、緯度情報も削除
				outDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_LATITUDE_REF);
				outDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_LATITUDE);
			} else { // GPS情報を保存する場合、緯度情報は元情報を保存する
				TiffOutputField outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LONGITUDE_REF,
						outSet.byteOrder, longtiudeRef);
				outDirectory.add(outField);
				outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LONGITUDE,
						outSet.byteOrder, longtiude);
				outDirectory.add(outField);
			}
		}else if (mSaveGps){ // 位置情報が不存在の場合(or 元位置情報を削除）、GPS情報を保存する。
			// 位置情報ステータスはまだなら、１０S待つ。
			if (LocalPositionManager.locationStatus == -1) {
				Thread.sleep(10 * 1000);
			}
			// 現在地の位置情報を使う
			if (LocalPositionManager.locationStatus == 0) {
				/* 緯度(北緯、南緯） */
				TiffOutputField outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LATITUDE_REF,
						outSet.byteOrder,  LocalPositionManager.latitude < 0 ? "S" : "N");
				outDirectory.add(outField);
				// FORMAT_SECONDS yields "deg:min:sec". For example, 35.5 gives "35:30:0", which
				// becomes {35.0, 30.0, 0.0}. The rationals hold no sign; the ref carries it.
				String[] strLatitude = Location.convert(Math.abs(LocalPositionManager.latitude), Location.FORMAT_SECONDS).replace(',', '.').split(":");
				outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LATITUDE,
						outSet.byteOrder, new Double[] {new Double(strLatitude[0]),
						new Double(strLatitude[1]), new Double(strLatitude[2])});
				outDirectory.add(outField);
				/* 経度(西経・東経) */
				outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LONGITUDE_REF,
						outSet.byteOrder,  LocalPositionManager.longitude < 0 ? "W" : "E");
				outDirectory.add(outField);
				String[] strLatlong = Location.convert(Math.abs(LocalPositionManager.longitude), Location.FORMAT_SECONDS).replace(',', '.').split(":");
				outField = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_LONGITUDE,
						outSet.byteOrder, new Double[] {new Double(strLatlong[0]),
						new Double(strLatlong[1]), new Double(strLatlong[2])});
				outDirectory.add(outField);
			}
		}
	}

	/**
	 * 画像の経度情報を取得
	 *
	 * @param longtiude
	 *            [out]経度(西経・東経) 格式：[0]:デグリー, [1]:分 ［2]:秒
	 * @return 西経、東経（西経：W  東経：E）、取得失敗時は空文字
	 */
	private String getGpsInfo(Double[] longtiude) {
		// "" is the failure result: a missing field, a null mTiffExif or an array shorter than
		// three throws into the catch.
		String longtiudeRef = "";
		try {
			TiffField fieldLongitude = mTiffExif.findField(GPSTagConstants.GPS_TAG_GPS_LONGITUDE);
			double longtiudedouble[] = fieldLongitude.getDoubleArrayValue();
			longtiude[0] = new Double(longtiudedouble[0]);
			longtiude[1] = new Double(longtiudedouble[1]);
			longtiude[2] = new Double(longtiudedouble[2]);

			TiffField fieldLongitudeRef = mTiffExif.findField(GPSTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
			longtiudeRef = fieldLongitudeRef.getStringValue();
		} catch (Exception e) {
			e.printStackTrace();
			/*** 位置情報取得失敗 ***/
		}
		return longtiudeRef;
	}

	/**
	 * ANSI ASCIIへ変換
	 *
	 * @param inParam
	 * @return
	 */
	private String stringToAscII(String inParam) {
		// Each char becomes its decimal UTF-16 code, joined by single spaces: "Ab" gives "65 98",
		// and null gives "".
		if (inParam != null) {
			StringBuffer strOut = new StringBuffer();
			char[] chars = inParam.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (i == 0) {
					strOut.append((int) chars[i] + "");
				} else {
					strOut.append(" " + (int) chars[i]);
				}
			}
			return strOut.toString();
		}
		return "";
	}

	/**
	 * Reverses stringToAscII by splitting on single spaces and casting each number to a char, so
	 * "65 98" gives "Ab". A token that does not parse becomes a space, and "" gives " " because
	 * splitting an empty string yields one empty token.
	 */
	private String ascIIToString(String inParam) {
		if (inParam != null) {
			String[] chars = inParam.split(" ");
			char[] outChars = new char[chars.length];
			for (int i = 0; i < chars.length; i++) {
				try {
					outChars[i] = (char) Integer.parseInt(chars[i]);
				} catch (Exception e) {
					outChars[i] = ' ';
				}
			}
			return String.valueOf(outChars);
		}
		return "";
	}

	/**
	 * 名前と説明をXMLに入れて返す。 XMLフォーマットで、下記情報があれば対応に入れる。
	 * <ImageDescription><name>...</name><description>...</description></ImageDescription>
	 *
	 * @param name
	 *            画像の名前
	 * @param description
	 *            画像の説明
	 * @return XML文字列
	 */
	public String descriptionXml(String name, String description) {
		String retValue;
		// Only when both are empty is "" returned; a null argument skips this check but becomes
		// empty element text through stringToAscII.
		if ("".equals(name) && "".equals(description)) {
			return "";
		}
		XmlSerializer xmlSur = Xml.newSerializer();
		StringWriter strWriter = new StringWriter();
		try {
			xmlSur.setOutput(strWriter);
			// The output is an XML declaration followed by the elements with code strings as text,
			// so the name "A" is written as <name>65</name>.
			xmlSur.startDocument("UTF-8", true);
			xmlSur.startTag("", "ImageDescription");
			xmlSur.startTag("", "name");
			xmlSur.text(stringToAscII(name));
			xmlSur.endTag("", "name");
			xmlSur.startTag("", "description");
			xmlSur.text(stringToAscII(description));
			xmlSur.endTag("", "description");
			xmlSur.endTag("", "ImageDescription");
			xmlSur.endDocument();
			retValue = strWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any serializer error yields "", which is the same result as empty input.
			retValue = "";
		}
		return retValue;
	}

	/**
	 * GPS情報を保存する。
	 * @param filePath    保存ファイルパス
	 * @param latitude    緯度
	 * @param longitude   經度
	 */
	public void saveGpsInfo(String filePath, double latitude, double longitude) {
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			// A negative coordinate is stored as its absolute value with ref "S" (or "W" below);
			// zero counts as north or east.
			if (latitude < 0) {
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
				latitude = -latitude;
			}else {
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			}
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latlong2GeoFormat(latitude));

			if (longitude < 0) {
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
				longitude = -longitude;
			}else {
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			}
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,  latlong2GeoFormat(longitude));

			// The tags set above reach the file only here; they are then read back and logged.
			exifInterface.saveAttributes();

			String latitude1 = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			Log.e(LOG_TAG, "GPS_LATITUDE:" + latitude1);
			String longitudeater = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			Log.e(LOG_TAG, "GPS_LONGITUDE:" + longitudeater);

		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  地理座標（度）を Exif フォーマット "度/1,分/1,秒*1000/1000" へ変換する。
	 *
	 *  整数部分は度、
	 *  小数部分を60倍した整数部分は分、
	 *  その小数部分を60倍した秒は1000倍して表記する。
	 */
	private static String latlong2GeoFormat(double latlong) {
		// Worked example: for 12.75, decima is 12, frac is 45.0, min is 45 and sec is 0, giving
		// "12/1,45/1,0/1000". Input must be non-negative, as saveGpsInfo ensures.
		int decima = (int) latlong;
		double frac = (latlong - decima) * 60;

		int min = (int) frac;
		// sec is in thousandths of a second, that is (frac - min) * 60 * 1000, and the int cast
		// drops anything smaller.
		int sec = (int) ((frac - min) * 60000.0);
		StringBuffer strGeo = new StringBuffer();

		strGeo.append(decima + "/1,");
		strGeo.append(min + "/1,");
		strGeo.append(sec + "/1000");

		return strGeo.toString();
	}

	/**
	 * exif情報を表示
	 */
	public static void getExifInfo(String filePath)
	{
	    // exifInfo stays "" for orientation values that fall to the default case.
	    String exifInfo = "";

	    try {
	        ExifInterface exifInterface = new ExifInterface(filePath);
	        String Make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
	        Log.e(LOG_TAG, "Make = " + Make);
	        String Model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
	        Log.e(LOG_TAG, "Model = " + Model);
	        // When the tag is missing, the default 0 matches ORIENTATION_UNDEFINED and is logged
	        // as "UNDEFINED".
	        int Orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (Orientation) {
			case ExifInterface.ORIENTATION_UNDEFINED:
				exifInfo = "UNDEFINED";
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				exifInfo += "NORMAL";
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				exifInfo += "FLIP_HORIZONTAL";
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				exifInfo += "ROTATE_180";
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				exifInfo += "FLIP_VERTICAL";
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				exifInfo += "TRANSPOSE";
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				exifInfo += "ROTATE_90";
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				exifInfo += "TRANSVERSE";
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				exifInfo += "ROTATE_270";
				break;
			default:
				break;
			}
	        Log.e(LOG_TAG, "Orientation = " + exifInfo);
	        String DateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
	        Log.e(LOG_TAG, "DateTime = " + DateTime);
	        int flash = exifInterface.getAttributeInt(ExifInterface.TAG_FLASH, 0);
	        Log.e(LOG_TAG, "Flash = " + flash);
	        double focalLength = exifInterface.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
	        Log.e(LOG_TAG, "FocalLength = " + focalLength);
	        // 緯度経度を取得
	        float[] latLongFloat = new float[2];
	        // getLatLong leaves the array unchanged when there is no GPS, so "0.0/0.0" is logged.
	        exifInterface.getLatLong(latLongFloat);
            Log.e(LOG_TAG, "latlong:" + latLongFloat[0] + "/" + latLongFloat[1]);
	        double gpsAltitude = exifInterface.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0);
	        Log.e(LOG_TAG, "GPSAltitude = " + gpsAltitude);
	        // 0:  Above sea level
	        gpsAltitude = exifInterface.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE_REF, 0);
	        Log.e(LOG_TAG, "GPSAltitudeRef = " + gpsAltitude);
	        String float1 = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
	        Log.e(LOG_TAG,"GPSLatitude = " + float1);
	        String float2 = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
	        Log.e(LOG_TAG,"GPSLatitudeRef = " + float2);
	        String float3 = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
	        Log.e(LOG_TAG, "GPSLongitude = " + float3);
	        String float4 = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
	        Log.e(LOG_TAG,"GPSLongitudeRef = " + float4);
	        String float5 = exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
	        Log.e(LOG_TAG,"GPSProcessingMethod = " + float5);
	        String float6 = exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
	        Log.e(LOG_TAG,"GPSDateStamp = " + float6);
	        String float7 = exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
	        Log.e(LOG_TAG,"GPSTimeStamp = " + float7);
	        // TAG_IMAGE_LENGTH goes into thumbWidth and TAG_IMAGE_WIDTH into thumbHeight; the log
	        // labels follow the tags, not the variable names.
	        int thumbWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
	        Log.e(LOG_TAG, "ImageLength = " + thumbWidth);
	        int thumbHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
	        Log.e(LOG_TAG, "ImageWidth = " + thumbHeight);
	        int whiteBalance = exifInterface.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0);
	        Log.e(LOG_TAG, "WhiteBalance = " + whiteBalance);
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
