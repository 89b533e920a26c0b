/*
 * Lets the user browse folders on external storage, pick files that pass the extension, name, size
 * and name-length filters, and upload them to the server as multipart POST requests. Limits and
 * the session id come from the launching intent's extras in onCreate and sit in fields that the
 * list, the upload button and the worker threads share. The upload button checks the count and
 * total-size limits, then starts one thread that animates the wait message and another that sends
 * each checked file. Files over 4096000 bytes go as pieces, and video thumbnails are sent after
 * their file. Each recorded upload appends to the two strings in MdmHelper.getChunkPaths(), and a
 * server or I/O error closes the screen with result code 1.
 */
package com.norronia.mdm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc 업로드 파일 선택
 */
public class UpFileList extends ListActivity {
	private String logTag = "UpFileList";   // log Tag 이름
	private String sessionId = ""; // 세션아이디
	private String progressText = ""; // 처리중 창 메시지
	/**
	 * Upper-cased in onCreate; a file is hidden when its upper-cased extension occurs anywhere in
	 * this string, since the test is a plain indexOf.
	 */
	private String extFilter = ""; // 파일 확장자 필터
	/**
	 * Fragments separated by "." and matched case-sensitively against each file name without its
	 * extension.
	 */
	private String nameFilter = ""; // 파일명 필터
	private File currentDir = null;
	/**
	 * Rebuilt on every folder load; its checkedBoxes map, keyed by file name, is what the upload
	 * button reads.
	 */
	private UpFileListAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private TextView titleView = null;
	/**
	 * Created on the message thread when an upload starts; cancelled by the worker thread at the
	 * end or by endUploadWithError.
	 */
	private Timer timer = null;
	private AlertDialog.Builder alertBuilder = null;
	/**
	 * Static so that the static setUploadButtonVisible can reach it; it stays null until onCreate
	 * assigns it.
	 */
	private static ImageButton uploadButton = null;
	private static int maxCount = 0; // 첨부파일 최대 개수
	private static int currCount = 0; // 첨부파일 현재 개수
	/**
	 * Bounds the selected total plus currFileSize at upload time, while limitFileSize bounds each
	 * single file when a folder is listed.
	 */
	private static int maxFileSize = 0; // 첨부파일 등록 시 전체 파일 사이즈 (Byte단위)
	private static int limitFileSize = 0; // 파일 업로드 제한 파일 사이즈 (Byte단위)
	private static int currFileSize = 0; // 현재 등록된 파일 전체 사이즈 (Byte단위)
	private static int limitFileName = 0; // 파일 업로드 제한 파일 이름 길이 (Lenth)

	// 동영상/음성 duration(재생시간)값 형식변환
	private String formatDuration (String duration) {
		// Takes a duration in milliseconds as a decimal string and returns "mm:ss". A value
		// BigDecimal cannot parse throws, which getMediaInfo catches and turns into "Error".
		String formatDuration = "";
		BigDecimal bgDuration = new BigDecimal(duration);
		BigDecimal bgChangeValue = new BigDecimal("1000");
		BigDecimal bgCompareValue = new BigDecimal("60");

		// Rounds to two decimals half up, so 59999 ms becomes 60.00 and takes the minutes branch
		// as "01:00". Minutes keep growing past two digits, so 6000 s gives "100:00".
		bgDuration = bgDuration.divide(bgChangeValue, 2, BigDecimal.ROUND_HALF_UP);

		// From 60 s on, whole minutes go before the colon and the seconds left after them. For
		// example, 150000 ms gives 150.00 s, shown as "02:30"; exactly 60 s shows "01:00".
		if (bgDuration.intValue() >= 60) { // 60초 이상인 경우
			duration = bgDuration.intValue() / bgCompareValue.intValue() + "";
			String afterDot = bgDuration.intValue() % bgCompareValue.intValue() + "";
			afterDot = String.format("%02d", Integer.parseInt(afterDot));
			formatDuration = String.format("%02d", Integer.parseInt(duration)) + ":" +
					afterDot;
		} else { // 60초 안넘는경우
			// The value has scale 2 here, so its text always holds a dot. For example, 45.50 is
			// cut to "45" and shown as "00:45".
			String splitDuration = bgDuration.toString();
			splitDuration = splitDuration.substring(0, splitDuration.indexOf("."));
			formatDuration = "00" + ":" + String.format("%02d", Integer.parseInt(splitDuration));
		}

		return formatDuration;
	}

	// 폴더 Load
	private void loadFolder(File file) {
		// listFiles gives null when the path is not a readable folder. The loop then throws, the
		// catch shows the toast, and the list on screen stays as it was.
		File[] allFiles = file.listFiles();
		boolean fileOK = true;

		// The title is set before listing, so it shows the new folder name even when the listing
		// fails.
		titleView.setText(getString(R.string.lbl_folder_name) + ": " + file.getName());
		List<FileItem> directoryLs = new ArrayList<>();
		List<FileItem> fileLs = new ArrayList<>();
		try {
			for (File currFile : allFiles) {
				if (currFile.isDirectory()) {
					// The description holds the localized folder label; onListItemClick relies on
					// this text to tell folders from files.
					directoryLs.add(new FileItem(currFile.getName(), getString(R.string.lbl_folder), currFile.getAbsolutePath()));
				} else {
					String currFileName = currFile.getName();
					boolean extOK = extFilter.indexOf((MdmHelper.getUriSegment(currFileName, MdmHelper.UriSegment.ExtensionOnly).toUpperCase(Locale.US))) <= -1; // 제외 확장자가 아닌지 확인
					// Length is in bytes and the name length includes the extension; failing
					// either hides the file.
					if (extOK
							&& currFile.length() <= limitFileSize // 파일크기 제한 확인
							&& currFile.getName().length() <= limitFileName) { // 파일이름길이 제한 확인
						// Name filter entries are separated by ".". A file is dropped if its name
						// without extension contains any entry; an empty entry matches nothing.
						// fileOK is set again on every pass, so only a match leaves it false.
						for (String fileName: nameFilter.split("\\.")) { // 파일명 필터 확인 (일치하면 제외)
							// The name is stripped of "." plus its extension before matching, so a
							// fragment can only match the base name.
							if (!fileName.isEmpty() && currFileName.replace("." + MdmHelper.getUriSegment(currFileName, MdmHelper.UriSegment.ExtensionOnly), "").indexOf(fileName) != -1) {
								fileOK = false;
								break;
							}
							fileOK = true;
						}
					} else {
						fileOK = false;
					}

					if (fileOK) {
						// File rows carry their byte length as text in the description slot.
						fileLs.add(new FileItem(currFile.getName(), currFile.length() + "", currFile.getAbsolutePath()));
					}
				}
			}

			// Folders and files are sorted separately and files are appended after, so all folders
			// come first.
			Collections.sort(directoryLs);
			Collections.sort(fileLs);
			directoryLs.addAll(fileLs);

			// The ".." row is put at the top everywhere except at the storage root, which keeps
			// browsing inside external storage from the list.
			if (!file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				directoryLs.add(0, new FileItem("..", getString(R.string.lbl_up), file.getParent()));
			}

			adapter = new UpFileListAdapter(this, R.layout.up_filelist_view, directoryLs);
			this.setListAdapter(adapter);
		} catch (Exception e) {
			MdmHelper.logMessage(logTag, "ListFill| catch:" + e.toString());
			Toast.makeText(getBaseContext(), "더 이상 이동할 수 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	// 파일 업로드
	private void uploadFile(String sPath, boolean bFinal, String sThumPath, int iFileSize) {
		// Sends one whole file or one piece as a single multipart part named "uploadedfile" to the
		// upload address with the session id and a ChunkFinal flag. It reads the full reply, ends
		// the screen on an "ERROR|" reply, and otherwise records the file in
		// MdmHelper.getChunkPaths(). sThumPath is getMediaInfo's result for the source, and
		// iFileSize is the size of the whole source file.
		MdmHelper.logMessage(logTag, "FileUpload| " + "sPath: " + sPath +
				", bFinal: " + bFinal +
				", sThumPath: " + sThumPath +
				", iFileSize: " + iFileSize);
		String server = getString(R.string.Uri_Upload) + sessionId;

		try {
			SharedPreferences sp = MdmHelper.app.defaultPrefs;
			SharedPreferences.Editor editor = sp.edit();
			// The folder of sPath is saved before sending, so it is kept even if the upload fails;
			// onCreate reopens it next time.
			editor.putString("setting_fol_last", MdmHelper.getUriSegment(sPath, MdmHelper.UriSegment.FolderHierarchy));
			editor.commit();

			FileInputStream fileInputStream;
			HttpURLConnection conn;
			DataOutputStream dos;

			File file = new File(sPath);
			fileInputStream = new FileInputStream(file);

			server += "&ChunkFinal=" + bFinal;

			URL httpUrl = new URL(server);
			conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Length 0 uses the default chunk size, so the body streams without a known total
			// length.
			conn.setChunkedStreamingMode(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary must match the "--*****" lines written below; the closing delimiter
			// adds a trailing "--".
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****" + MdmHelper.lineSeparator);
			// The name is URL-encoded as UTF-8. The same encoded name is what the ".chunk" tests
			// and the recorded descriptions below use.
			String FileName = URLEncoder.encode(MdmHelper.getUriSegment(sPath, MdmHelper.UriSegment.FileNameAndExt), "UTF-8");
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + FileName + "\"" + MdmHelper.lineSeparator);
			dos.writeBytes(MdmHelper.lineSeparator);

			// Each read is sized by available() and capped at 1 MB, so memory stays bounded for
			// large pieces.
			int readBufferSize = 1024 * 1024; // 1MB
			int bytesRead, bytesAvailable, bufferSize;
			byte[] buffer;

			bytesAvailable = fileInputStream.available(); // 파일이 읽을 수 있는 크기를 반환
			bufferSize = Math.min(bytesAvailable, readBufferSize); // 읽을 수 있는 최대 크기인 버퍼사이즈 정의
			buffer = new byte[bufferSize]; // 버퍼 초기화

			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) { // 한번에 파일을 읽을 수 없기 때문에 읽는 부분을 반복
				dos.write(buffer, 0, bufferSize); // 업로드
				bytesAvailable = fileInputStream.available(); // 파일이 읽어야 할 크기를 반환
				bufferSize = Math.min(bytesAvailable, readBufferSize); // 다음 읽을 수 있는 값
				bytesRead = fileInputStream.read(buffer, 0, bufferSize); // 반복
			}

			dos.writeBytes(MdmHelper.lineSeparator);
			dos.writeBytes("--*****--" + MdmHelper.lineSeparator);
			dos.flush();
			dos.close();

			// Reading the reply completes the request. For an HTTP error status, getInputStream
			// throws and the catch ends the upload.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			StringBuilder sb = new StringBuilder();

			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}

			fileInputStream.close();

			MdmHelper.logMessage(logTag, "FileUpload| " + "sPath: " + FileName);
			MdmHelper.logMessage(logTag, "FileUpload| " + "====== end =====");
			MdmHelper.logMessage(logTag, "FileUpload| " + sb.toString());
			// The server marks failure with a reply starting "ERROR|", and the whole reply is
			// handed back as the error extra.
			if (sb.toString().startsWith("ERROR|")) {
				endUploadWithError(sb.toString());
				return;
			}

            // 현재 업로드 하려는 파일이 성공했을 경우 상태를 저장한다 //
            if (FileName.indexOf(".chunk") == -1) {
                // A thumbnail upload passes its own path as sThumPath, so it is skipped here; only
                // real source files are recorded.
                if (!sThumPath.equals(sPath)) {
                    // Slot 0 gathers one session id per recorded file and slot 1 the matching
                    // "name@@size|" entry, e.g. "V:$$clip.mp4@@1234|" for a video or the full
                    // "M:<mime> mm:ss" text before "$$" for audio.
                    MdmHelper.getChunkPaths()[0] += sessionId + "|";
                    // "" means a non-media file and "Error" a failed media lookup; both are
                    // recorded by plain name.
                    if (sThumPath.equals("") || sThumPath.equals("Error")) {
                        MdmHelper.getChunkPaths()[1] += FileName + "@@" + iFileSize + "|";
                    } else {
                        if (sThumPath.startsWith("V:")) {
                            MdmHelper.getChunkPaths()[1] += "V:" + "$$" + FileName + "@@" + iFileSize + "|";
                        }
                        if (sThumPath.startsWith("M:")) {
                            MdmHelper.getChunkPaths()[1] += sThumPath + "$$" + FileName + "@@" + iFileSize + "|";
                        }
                    }
                }
                uploadedCount++;
            } else if (FileName.endsWith(".chunk1")) {
                // Only the first piece records the file, rebuilding the source name from the piece
                // name. For example, "movie_mp4.chunk1" splits into "movie_mp4", the type "mp4"
                // follows the last "_", and the result is "movie.mp4".
                String[] rgsFile = FileName.split("\\.chunk");
                String sFileType = rgsFile[0].substring(rgsFile[0].lastIndexOf("_")+1);
                FileName = rgsFile[0].substring(0, rgsFile[0].lastIndexOf("_")) + "." + sFileType;
                MdmHelper.getChunkPaths()[0] += sessionId + "|";
                if (sThumPath.equals("") || sThumPath.equals("Error")) {
                    MdmHelper.getChunkPaths()[1] += FileName + "@@" + iFileSize + "|";
                } else {
                    if (sThumPath.startsWith("V:")) {
                        MdmHelper.getChunkPaths()[1] += "V:" + "$$" + FileName + "@@" + iFileSize + "|";
                    }
                    if (sThumPath.startsWith("M:")) {
                        MdmHelper.getChunkPaths()[1] += sThumPath + "$$" + FileName + "@@" + iFileSize + "|";
                    }
                }
            }
            // The last piece, sent with bFinal true, counts the file toward the progress bar.
            if (bFinal)
                uploadedCount++;

		} catch (Exception e) {
			String ex = e.toString();
			MdmHelper.logMessage(logTag, "FileUpload| " + "catch:" + ex);
			// A file or piece that did not go up ends the upload as the server's "ERROR|" answer
			// does, so no later piece is sent and no incomplete file is recorded.
			endUploadWithError("ERROR|" + ex);
		}
	}

	/** Stops the wait, returns result code 1 with the error under "ERROR", and closes the screen. */
	private void endUploadWithError(String error) {
		this.timer.cancel();
		progressDialog.dismiss();

		// The launching intent is reused, so the caller gets its own extras back plus "ERROR".
		Intent intent = getIntent();
		intent.putExtra("ERROR", error);
		// After finish, isFinishing() turns true, which stops the worker loop and skips sending
		// any remaining pieces.
		setResult(1, intent);
		finish();
	}

	// 업로드 버튼 Visible 세팅
	public static void setUploadButtonVisible(boolean isShow) {
		// INVISIBLE hides the button but keeps its layout space.
		if (isShow == true) {
			uploadButton.setVisibility(View.VISIBLE);
		} else {
			uploadButton.setVisibility(View.INVISIBLE);
		}
	}

	// 동영상의 섬네일 생성 및 음성/동영상 정보 확인
	private String getMediaInfo(String path) {
		// Returns "" when the name is in neither the video nor the audio store, "M:<mime> mm:ss"
		// for audio, "V:<thumbnail path>" for video, and "Error" on any exception. Lookup is by
		// display name only, not by full path.
		Bitmap bitmap = null;
		OutputStream out = null;

		try {
			String filePath = "";

			// Videos are tried first; only when no video row matches is the audio store queried.
			Cursor cursor = getBaseContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns._ID }, "_display_name = ?", new String[] { MdmHelper.getUriSegment(path, MdmHelper.UriSegment.FileNameAndExt) }, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = getBaseContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DURATION }, "_display_name = ?", new String[] { MdmHelper.getUriSegment(path, MdmHelper.UriSegment.FileNameAndExt) }, null);
				if (cursor.getCount() == 0) {
					cursor.close();
                    return "";
				} else {
					cursor.moveToFirst();
					// filePath is reused here to hold the MIME type text, not a path.
					filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE));
					String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
					cursor.close();
					filePath += " " + formatDuration(duration);
                    return "M:"+ filePath;
				}
			} else {
				cursor.moveToFirst();
				// MICRO_KIND asks for the smallest stored thumbnail of the matched video id.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getBaseContext().getContentResolver(), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)), MediaStore.Images.Thumbnails.MICRO_KIND, null);

				cursor.close();

				// The thumbnail takes the source's name with .jpg replacing the extension, and is
				// written to the app's cache folder, so a picture of that name beside the source stays.
				filePath = getCacheDir() + path.substring(path.lastIndexOf("/"), path.lastIndexOf(".")) + ".jpg";
				File file = new File(filePath);
				file.createNewFile();
				out = new FileOutputStream(file);
				// Quality 100 keeps the JPEG at its highest quality setting.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

				return "V:" + filePath;
			}
		} catch (Exception e) {
			MdmHelper.logMessage(logTag, "getMediaInfo| " + "catch:" + e.toString());
			return "Error";
		} finally {
			// The finally closes the thumbnail stream on every return path, error paths included.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Counts finished uploads for the progress bar; the UI runnables read it after each file.
	 */
	private int uploadedCount = 0;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Custom-title windows must request the feature before setContentView, and setFeatureInt
		// must run after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.up_filelist_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.up_filelist_title);

		titleView = findViewById(R.id.tvFileTitle);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// The extras must be present; a missing FileExtFilter makes toUpperCase throw and the
		// screen fails to open.
		sessionId = bundle.getString("SessionID");
        maxCount = bundle.getInt("MaxCount"); // 현재프로젝트의 최대 첨부파일 개수
        currCount = bundle.getInt("CurrCount"); // 현재 화면의 첨부파일 개수 - 추가로 올릴 수 있는 파일수를 알리기위해 필요
        extFilter = bundle.getString("FileExtFilter").toUpperCase(Locale.US); // 파일 확장자 필터
        nameFilter = bundle.getString("FileNameFilter"); // 파일 이름 필터
        maxFileSize = bundle.getInt("MaxFileSize"); // 첨부파일 등록 시 전체 파일 사이즈 (Byte단위)
        limitFileSize = bundle.getInt("LimitFileSize"); // 파일 업로드 제한 파일 사이즈 (Byte단위)
        currFileSize = bundle.getInt("CurrFileSize"); // 현재 등록된 파일 전체 사이즈 (Byte단위)
        limitFileName = bundle.getInt("LimitFileName"); // 파일 업로드 제한 파일 이름 길이 (Lenth)


		// A fresh two-slot array is emptied so the later += appends start from "" instead of
		// "null".
		MdmHelper.setChunkPaths(new String[2]);
		MdmHelper.getChunkPaths()[0] = "";
		MdmHelper.getChunkPaths()[1] = "";

		// Its maximum is set later by the worker thread to the number of checked files.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(getString(R.string.lbl_inprogress));
		progressDialog.setMessage(getString(R.string.msg_wait));

		String sPath = "";
		sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			SharedPreferences sp = MdmHelper.app.defaultPrefs;
			// Opens the last upload folder if one was saved, else the storage root.
			sPath = sp.getString("setting_fol_last", sPath);
		} catch (Exception e) {
			sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		if (sPath.equals("")) {
			sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		currentDir = new File(sPath);
		// A saved folder that no longer exists or is a file falls back to the root.
		if (!currentDir.exists() || currentDir.isFile()) {
			currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		loadFolder(currentDir);

        // One builder is reused: the click handler sets the message for whichever limit failed
        // before show.
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setPositiveButton(R.string.lbl_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

		uploadButton = findViewById(R.id.ibUpload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MdmHelper.logMessage(logTag, "onCreate| Upload onClick");
				CoviMobileApp.resetIdleCounter();
				// Rows of the current folder only are counted and later walked; a checked name is
				// uploaded only when a row of that name is listed now.
				final int count = adapter.getCount();

				long totalFileSize = 0;
				// For example, with maxCount 5, three existing attachments and three checked
				// files, 3 + 3 = 6 exceeds 5 and the count alert is shown.
				if (adapter.checkedBoxes.size() + currCount > maxCount) {
					alertBuilder.setMessage(String.format(getString(R.string.msg_fileupload_maxnum), maxCount));
				} else {
					for (int i = 0; i < count; i++) {
						try {
							FileItem currFile = adapter.getItem(i);
							if (adapter.checkedBoxes.containsKey(currFile.getFileName())) {
								String filePath = adapter.getItem(i).getPath();
								File file = new File(filePath);
								// Sizes are read from disk; a row that throws is logged and left
								// out of the total.
								totalFileSize += file.length();
							}
						} catch (Exception e) {
							MdmHelper.logMessage(logTag, "onCreate| Upload onClick| catch(업로드 파일 용량 계산): " + e.toString());
						}
					}
					if (totalFileSize + currFileSize > maxFileSize) {
						alertBuilder.setMessage(String.format(getString(R.string.msg_fileupload_maxsize), MdmHelper.formatFileSize(maxFileSize)));
					} else {
						// With nothing checked, nothing happens and the return below skips the
						// alert as well.
						if (adapter.checkedBoxes.size() > 0 && (adapter.checkedBoxes.size() + currCount) <= maxCount) {
							// A tap while the dialog is already showing starts no second upload.
							if (!progressDialog.isShowing()) {
								Thread threadMsg = new Thread(new Runnable() {
									@Override
									public void run() {
										timer = new Timer();
										progressText = getString(R.string.msg_wait);
										// This adds a dot to the wait message every 1024 ms, up to
										// four, until the upload thread cancels the timer.
										timer.schedule(new TimerTask() {
											@Override
											public void run() {
												// A full cycle runs from no dots to four; the tick
												// after four strips them back to the base text.
												if (progressText.indexOf("....") == -1) {
													progressText = progressText + ".";
												} else {
													progressText = progressText.replace("....", "");
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Dialog changes must run on the UI thread, not the
														// timer's thread.
														progressDialog.setMessage(progressText);
													}
												});
											}
										}, 1024, 1024);
									}
								});
								threadMsg.start();
								progressDialog.setProgress(0);
								progressDialog.show();

								Thread thread = new Thread(new Runnable() {
									// The counter is a field of the runnable because the UI-thread
									// log runnables can capture only effectively final locals.
									int i = 0;
									@Override
									public void run() {
										String sPath = "";
										String extension = "";
										String thumbName = "";
										long currentFileSize = 0;
										boolean bFinal = false;

										// Only files with these upper-cased extensions get a media
										// lookup and a possible thumbnail.
										String[] supportExt = { "AMR","MP3","MPEG","MP4","3GA","3GP","AVI" };

										progressDialog.setMax(adapter.checkedBoxes.size());
										// The isFinishing() test ends the loop once an error has
										// closed the screen.
										for (i = 0; i < count && !isFinishing(); i++) {
											try {
												FileItem currFile = adapter.getItem(i);
												if (adapter.checkedBoxes.containsKey(currFile.getFileName())) {
													sPath = adapter.getItem(i).getPath();
													extension = MdmHelper.getUriSegment(sPath, MdmHelper.UriSegment.ExtensionOnly);

													File file = new File(sPath);
													if (Arrays.asList(supportExt).contains(extension.toUpperCase(Locale.US))) {
														thumbName = getMediaInfo(sPath);
													} else { thumbName = ""; }
													currentFileSize = file.length();

													// 큰 파일은 분할하여 업로드
													if (currentFileSize > 4096000L) {
														String[] chunkFiles = MdmHelper.splitFileChunks(sPath, 4096000);
														for (int j = 0; j < chunkFiles.length; j++) {
															bFinal = false;
															// Only the last piece sends ChunkFinal=true; every
															// piece passes the whole file's size.
															if (j == (chunkFiles.length - 1)) { bFinal = true; }

															// After a failed piece the rest are only deleted
															if (!isFinishing()) uploadFile(chunkFiles[j], bFinal, thumbName, (int) currentFileSize);

															// Piece files are deleted whether or not they were
															// sent.
															if (new File(chunkFiles[j]).exists()) { new File(chunkFiles[j]).delete(); }
														}

														if (Arrays.asList(supportExt).contains(extension.toUpperCase(Locale.US))) {
															if (thumbName.startsWith("V:")) {
																// The thumbnail follows all pieces, with its own
																// path as sThumPath so it is not recorded as an
																// attachment, and is deleted from the cache
																// afterwards.
																if (!isFinishing()) uploadFile(thumbName.replaceFirst("V:", ""), false, thumbName.replaceFirst("V:", ""), 0);
																if (new File(thumbName.replaceFirst("V:", "")).exists()) { new File(thumbName.replaceFirst("V:", "")).delete(); }
															}
														}
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																MdmHelper.logMessage(logTag, "FileUpload| runOnUiThread(분할): setProgress | i:" + i + ", totalcount: " + uploadedCount);
																progressDialog.setProgress(uploadedCount);
															}
														});
													} else {
														uploadFile(sPath, false, thumbName, (int) currentFileSize);
														// 동영상의 경우 섬네일 추가
														if (Arrays.asList(supportExt).contains(extension.toUpperCase(Locale.US))) {
															if (thumbName.startsWith("V:")) {
																if (!isFinishing()) uploadFile(thumbName.replaceFirst("V:", ""), false, thumbName.replaceFirst("V:", ""), 0);
																if (new File(thumbName.replaceFirst("V:", "")).exists()) { new File(thumbName.replaceFirst("V:", "")).delete(); }
															}
														}
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																MdmHelper.logMessage(logTag, "FileUpload| runOnUiThread(분할아님): setProgress | i:" + i + ", totalcount: " + uploadedCount);
																progressDialog.setProgress(uploadedCount);
															}
														});
													}
												}
											} catch (Exception e) { MdmHelper.logMessage(logTag, "onCreate|Upload onClick| catch: " + e.toString()); }
										}
										// Normal completion sets no result, so the caller gets the
										// default code rather than 1.
										timer.cancel();
										progressDialog.dismiss();
										finish();
									}
								});
								thread.start();
							}
						}
						return;
					}
				}
				alertBuilder.show();
			}
		});

		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CoviMobileApp.resetIdleCounter();
				// Returning false lets the list handle the touch as usual after the idle counter
				// reset.
				return false;
			}
		});
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileItem file = adapter.getItem(position);
		// Folder and ".." rows are recognized by their labels; taps on file rows do nothing here.
		if (file.getDescription().equalsIgnoreCase(getString(R.string.lbl_folder)) || file.getDescription().equalsIgnoreCase(getString(R.string.lbl_up))){
			// 폴더이거나 ..클릭한 경우 이동 후 Upload버튼 숨기기
			uploadButton.setVisibility(View.INVISIBLE);
			currentDir = new File(file.getPath());
			loadFolder(currentDir);
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the menu also counts as user activity for the idle counter.
        CoviMobileApp.resetIdleCounter();

        return super.onPrepareOptionsMenu(menu);
    }
}
