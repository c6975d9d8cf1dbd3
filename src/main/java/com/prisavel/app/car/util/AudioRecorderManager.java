/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a file on a background thread, and
 * converts that file to WAV by writing a 44-byte header before a copy of the samples. All state is
 * static (one recorder, the isRecording flag and the current file name), so only one recording
 * runs at a time. Calls go in this order: startRecord(basePath) starts the writer thread. Then
 * either stopRecord returns the .pcm path to pass to convertWaveFile, or cancelRecord deletes the
 * file. The writer thread releases the recorder whenever its loop ends.
 */
package com.prisavel.app.car.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * 用AudioRecord(pcm)录音,转wav文件 
 */
public class AudioRecorderManager {
	/** 
	 * 音频输入-麦克风 
	 */
	private final static int audioSource = MediaRecorder.AudioSource.MIC;  
	/** 
	 * 录音的采样频率 
	 */
	private final static int audioRate = 44100;  
	/** 
	 * 录音的声道，单声道 
	 */
	private final static int audioChannel = AudioFormat.CHANNEL_IN_MONO;  
	/** 
	 * 量化的精度 
	 */
	private final static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;  
	/** 
	 * 缓存的大小 
	 */
	private final static int bufferSize = AudioRecord.getMinBufferSize(audioRate, audioChannel, audioFormat);  


	/** 
	 * 录音对象 
	 */
	private static AudioRecord recorder = null;  
	/** 
	 * 录音状态 
	 */
	private static boolean isRecording = false;  
	/** 
	 * pcm文件 
	 */
	private static String inFileName;


	/** 
	 * 初始化pcm文件名和录音对象 
	 */
	private static void init(String basePath){  
		// The name is built from the millisecond clock, giving basePath/xcrm<millis>.pcm for each
		// start.
		long timeName = System.currentTimeMillis();  
		inFileName = basePath + File.separator + "xcrm"+timeName+".pcm";

		// A recorder that has not yet been released is reused; after release it is null and a new
		// one is built.
		if (recorder == null) {
			recorder = new AudioRecord(audioSource, audioRate, audioChannel, audioFormat, bufferSize);
		} 

	}
	/** 
	 * 开始录音 
	 */
	public static void startRecord(String basePath){  
		// A null or empty basePath does nothing: the flag stays false and inFileName keeps its
		// previous value.
		if (!TextUtils.isEmpty(basePath)) {
			AudioRecorderManager.init(basePath);  
			// The flag must be set before the thread starts, or its loop would exit at once.
			isRecording = true;  
			AudioRecorderManager.recordData();  
		}
	}  
	/** 
	 * 停止录音 
	 */
	public static synchronized String stopRecord(){  
		// The writer thread closes the file only after it sees the cleared flag, which can happen
		// after this method has returned the path.
		isRecording=false;  
		// Skips the recorder if the writer thread has already released it or recording never
		// started.
		if (recorder != null)
			recorder.stop();  
		return inFileName ; 
	}  
	/** 
	 * 停止之后删除文件
	 */
	public static void cancelRecord(){  
		// Clearing the flag ends the writer loop, whose finally block then releases the recorder.
		if(isRecording){
			isRecording=false;  
		} else if (recorder != null) {
			resetAudioRecorder();
		}
		// If no recording was ever started, inFileName is null and this constructor throws
		// NullPointerException.
		File file = new File(inFileName);
		if (file.exists())
			file.delete();
	}  

	/** 
	 * 开启线程写录音数据 
	 */
	public static void recordData() {
		// AudioRecord.read blocks, so the capture loop runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeData();
			}
		}).start();
	}

	/** 
	 * 将缓存中的录音数据写到文件 
	 */
	public static void writeData() {
		// Does nothing if the recorder has already been released.
		if (recorder != null) {
			byte[] noteArray = new byte[bufferSize];
			File file = new File(inFileName);
			try {
				OutputStream os = null;
				try {
					os = new BufferedOutputStream(new FileOutputStream(file));
				} catch (IOException e1) {
					e1.printStackTrace();
					// Returning here still runs the outer finally, so the recorder is released
					// even when the file cannot be opened.
					return;
				}
				try {
					recorder.startRecording();
					while(isRecording){
						// A negative return is an error code and is skipped; the loop keeps
						// reading until the flag is cleared.
						int recordSize = recorder.read(noteArray, 0, bufferSize);
						if (recordSize > 0)
							os.write(noteArray, 0, recordSize);
					}
					os.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				// The recorder is always released and set to null, so the next startRecord builds
				// a fresh one.
				resetAudioRecorder();
			}
		} 
	}

	/** 
	 * 释放AudioRecord 
	 */
	private static synchronized void resetAudioRecorder() {
		// Static synchronized like stopRecord, so stop() cannot run on a recorder that is being
		// released at the same moment.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}


	/** 
	 * pcm转wav
	 */
	public static String convertWaveFile(String inFileName) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = audioRate;
		int channels = 1;
		// 16 bits × 44100 Hz × 1 channel / 8 gives 88200 bytes per second.
		long byteRate = 16 * audioRate * channels/8;  
		byte[] data = new byte[bufferSize];
		String outFileName = null;

		// Swaps the last extension, so ".../xcrm123.pcm" becomes ".../xcrm123.wav". A name without
		// a dot returns null.
		if(inFileName!= null && inFileName.contains(".")){
			int index = inFileName.lastIndexOf(".");
			outFileName = inFileName.substring(0, index) + ".wav";
		}else{
			return null ;
		}

		try {
			in = new FileInputStream(inFileName);
			out = new FileOutputStream(outFileName);
			totalAudioLen = in.getChannel().size();
			// The RIFF size is the data length plus the remaining 36 header bytes; for example,
			// 88200 data bytes give 88236.
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
			int length;
			while((length = in.read(data)) != -1) {
				out.write(data, 0, length);
			}

			in.close();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any I/O failure returns null instead of a path.
			outFileName = null;
		} catch (IOException e) {
			e.printStackTrace();
			outFileName = null;
		}

		return outFileName;
	}

	/** 
	 * 加入wav文件头 
	 */
	private static void WriteWaveFileHeader(
			FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels,
			long byteRate) throws IOException {

		// Multi-byte header fields are little-endian: the low byte comes first.
		byte[] header = new byte[44];

		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// For example, 88236 is 0x158AC, which is stored as AC 58 01 00.
		header[4] = (byte) (totalDataLen & 0xff);//数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		//WAVE
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		//FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		//Length of FMT Chunk
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		//Always 1
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		//Sample Rate
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		//Byte Rate
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		//Block Align
		header[32] = 2;
		header[33] = 0;
		//Bits Per Sample
		header[34] = 16;
		header[35] = 0;
		//DATA chunk
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		//Length of audio data
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

		out.write(header, 0, 44);
	}

}
