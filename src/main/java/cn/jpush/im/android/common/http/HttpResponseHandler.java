/*
 * Turns a finished HttpURLConnection into subclass callbacks. handleResponse reads the status
 * code, then readResponse copies the body into memory and reports each chunk through
 * notifyProgress. It then raises a success message, or routes a read failure through onFailure.
 * Every outcome is packed into a Message and handed straight to handleMessage on the calling
 * thread, which unpacks it into onComplete, onError or onProgress. No Handler or queue is
 * involved.
 */
package cn.jpush.im.android.common.http;

import android.os.Message;

import cn.jpush.im.android.callbacks.ImLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public abstract class HttpResponseHandler implements ResponseCallback {
	
	/**
	 * These codes are only compared inside handleMessage, because the Message is never sent
	 * anywhere, so they need only be distinct.
	 */
	private static final int HANDLE_SUCCESS = 0;
	private static final int HANDLE_ERROR = 1;
	private static final int PROGRESSING = 2;

	/**
	 * 网络响应处理完成后回调
	 * 
	 */
	public abstract void onComplete();

	/**
	 * 网络访问错误的时候回调
	 * @param errorCode http错误码
	 */
	public abstract void onError(int errorCode);

	/**
	 * The null third slot stands for the missing body, so the array has four elements and passes
	 * the length check in handleMessage; only the status code reaches onError.
	 */
	@Override
	public final void onFailure(final int statusCode, final Map<String, List<String>> headers, final Throwable error) {
		handleMessage(Message.obtain(null, HANDLE_ERROR, new Object[] { statusCode, headers,
                null, error }));
	}

	/**
	 * 网络下载进度回调
	 * @param progress 当前返回的byte数
	 * @param totalByteNum 总byte数
	 */
	public void onProgress(long progress, long totalByteNum) {
		
	}

	/**
	 * Called once per chunk from readResponse, so onProgress runs on whatever thread is reading
	 * the stream.
	 */
	public final void notifyProgress(long progress, long totalByteNum) {
		handleMessage(Message.obtain(null, PROGRESSING,
					new Object[]{progress, totalByteNum}));
	}
	
	private void handleMessage(final Message msg) {
		Object response;
        switch (msg.what) {
            case HANDLE_SUCCESS:
            	response = msg.obj;
            	// A success needs at least the status, headers and body slots, yet none of them is
            	// passed on, since onComplete takes no arguments.
            	if (response == null || ((Object[])response).length < 3) {
            		ImLogger.info(strings[3], strings[4]);
            		break;
            	}
                onComplete();
                break;
            case HANDLE_ERROR:
            	response = msg.obj;
            	if (response == null || ((Object[])response).length < 4) {
            		ImLogger.info(strings[3], strings[5]);

            		return;
            	}
                Object[] errorArgs = (Object[]) response;
                onError((Integer) errorArgs[0]);
                break;
            case PROGRESSING:
            	response = msg.obj;
            	if (response == null || ((Object[])response).length < 2) {
            		ImLogger.info(strings[3], strings[2]);

            		break;
            	}
            	Object[] progressArgs = (Object[]) response;
            	// With no break here, control falls into default, which only breaks.
            	onProgress((Long)progressArgs[0], (Long)progressArgs[1]);
            default:
                break;
        }
	}

	@Override
	public final void handleResponse(HttpURLConnection urlConnection) throws IOException {
		int statusCode = 0;
		// If reading the status line throws, it is tried exactly once more, and a second
		// IOException propagates to the caller.
		try {
        	statusCode = urlConnection.getResponseCode();
        } catch (IOException e) {
        	// Will reattempt to get the status line once
        	statusCode = urlConnection.getResponseCode();
        }

        byte[] responseBody = null;
        try {
            responseBody = readResponse(urlConnection);
        } catch (IOException e) {
            // A failed body read ends here, so no success message follows and onComplete is not
            // called.
            onFailure(statusCode, urlConnection.getHeaderFields(), e);
            return;
        }

        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        handleMessage(Message.obtain(null, HANDLE_SUCCESS, new Object[] { statusCode, headers,
               responseBody }));

	}

	/**
	 * Returns -1 when the header is absent or not numeric, because Long.parseLong throws
	 * NumberFormatException for null as well as for bad text.
	 */
	static protected long getContentLength(HttpURLConnection urlConnection) {
		String contentLength = urlConnection.getHeaderField(strings[1]);
        long length = -1;
        try {
            length = Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
        }
        return length;
	}
	
    /**
     * Returns null without touching any callback when the connection is null; otherwise the whole
     * body is held in memory before it is returned.
     */
    byte[] readResponse(HttpURLConnection urlConnection) throws IOException {
        byte[] responseBody = null;
        if (urlConnection != null) {
        	InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        	
            long contentLength = getContentLength(urlConnection);
            int bufferSize = 4096;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                int downloadedByteNum = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                	downloadedByteNum += len;
                	
                    os.write(buffer, 0, len);
                    // An unknown or zero length is reported as a total of 1, so onProgress never
                    // gets a total of zero or less. For example, with no length header the first
                    // 4096-byte chunk reports (4096, 1).
                    notifyProgress(downloadedByteNum, contentLength > 0 ? contentLength : 1);
                }
                responseBody = os.toByteArray();
            } catch (OutOfMemoryError e) {
                System.gc();
                throw new IOException(strings[0]);
            } finally  {
                // Both streams are closed whether the copy finished, threw an IOException or ran
                // out of memory.
                os.close();
                inputStream.close();
            }
        }
        return responseBody;
    }
    private static final String[] strings;
    static {
    	// Each pass XORs every character with a repeating five-value key and stores the result at
    	// index. The switch on offset then picks the next slot: offset -1 fills slot 0, offset k
    	// fills slot k+1, and offset 4 fills slot 5 and leaves the loop.
    	String[] strs = new String[6];
    	String encoded = "";
        int offset = -1;
        int index = 0;
    	loop1: while (true) {
    		char[] data = encoded.toCharArray();
    		// the first character is decoded before the length is checked
    		int i = 0;
    		do {
    			int j = i;
    			data[i] = (char) (data[i] ^ (j % 5 == 0 ? 92 : (j % 5 == 1 ? 109 : (j % 5 == 2 ? 24 : (j % 5 == 3 ? 6 : 67)))));
    			i = j + 1;
    		} while (i < data.length);
    		java.lang.String y = new String(data).intern();
    		switch (offset) {
    			case 0: {
    				strs[index] = y;
    				encoded = "";
    				offset = 1;
    				index = 2;
    				continue loop1;
    			}
    			case 1: {
    				strs[index] = y;
    				encoded = "";
    				offset = 2;
    				index = 3;
    				continue loop1;
    			}
    			case 2: {
    				strs[index] = y;
    				encoded = "";
    				offset = 3;
    				index = 4;
    				continue loop1;
    			}
    			case 3: {
    				strs[index] = y;
    				encoded = "";
    				index = 5;
    				offset = 4;
    				continue loop1;
    			}
    			case 4: {
    				strs[index] = y;
    				break loop1;
    			}
    			default: {
    				strs[index] = y;
    				encoded = "";
    				offset = 0;
    				index = 1;
    				continue loop1;
    			}
    		}
    	}
    	strings = strs;
    }
}
