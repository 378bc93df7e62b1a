import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/**
 * Convenience class that's used for downloading files within the app.
 * An instance of this class must not be used directly, a static method
 * {@link #enqueue(Storable)} is provided instead.
 *
 */
public final class Downloader extends Thread {
	
	
	/**
	 * Checked and set under the class lock of enqueue, so only the first call starts the thread.
	 */
	private static boolean started = false;
	private static volatile boolean stopped = false;
	
	private static Vector queue = new Vector();
	
	
	private static boolean isStopped() {
		
		if(stopped) 
			return true;
		
		return false;
	}
	
	
	public static void stopAll() {
		stopped = true;
		// Wakes the download thread if it is waiting on the empty queue, so that it ends.
		synchronized(queue) {
			queue.notify();
		}
	}
	
	
	/** 
	 * Enqueues the given Storable instance for
	 * downloading, unless the downloader has been
	 * stopped. The download thread is started
	 * on first use.
	 */
	public static synchronized void enqueue(Storable store) {
		
		if(isStopped()) {
			return;
		}
		
		if(!started) {
			(new Downloader()).start();
			started = true;
		}
		
		synchronized(queue) {
			
			// enqueue and notify the waiting thread
			queue.addElement(store);
			// Wakes the download thread if it is waiting on the empty queue.
			queue.notify();
		}
	}
	
	
	public final void run() {
		
		Storable load;
		
		while(!isStopped()) {
			
			load = null;
			
			/*
			 * retrieve the load from the queue.
			 * otherwise wait for the notification
			 * from the enqueue thread
			 */
			
			synchronized(queue) {
				
				if(queue.size() > 0) {
					// Requests are served in FIFO order.
					load = (Storable)queue.elementAt(0);
					queue.removeElementAt(0);
				}
				else {
					try {
						queue.wait();
					}
					catch(Exception e) { }
				}
			}
			
			if(load != null) {
				
				GameThread.instance.logMessage(
					new StringBuffer()
					.append("dl ")
					.append(load.getPath())
					.append(" from ")
					.append(load.getUrl()).toString()
				);
				
				download(load);
			}
		}
	}
	
	
	private static void download(Storable load) {

		ContentConnection conn = null;
		DataInputStream is = null;
		ByteArrayOutputStream bos = null;
		
		byte[] bytes = null;
		int ch;
		long length;
		
		// getPath is used as the storage cache key and getUrl as the URL to open.
		String path = load.getPath();
		String url = load.getUrl();
		String message;
		
		if(path != null) {
			bytes = GameThread.storage.loadBytes(path);	
		}
		
		
		if(bytes == null) {
			
			try {
				
				conn = (ContentConnection)Connector.open(url);
				is = conn.openDataInputStream();
				
				length = conn.getLength();
				
				// With a known length the body is read in one go; otherwise byte by byte until end
				// of stream.
				if(length != -1) {
						
					bytes = new byte[(int)length];
					is.readFully(bytes);
				}
				else {
					
					bos = new ByteArrayOutputStream();
					
					while ((ch = is.read()) != -1) {
						bos.write(ch);
					}
					
					bytes = bos.toByteArray();
					bos.close();
				}
				
				message = "Ok(downloaded)";
			}
			catch(Exception e) {
				// A body cut short leaves a partly filled array: nothing is stored or passed on.
				bytes = null;
				message = "Excpt " + e.getClass().getName() + ": " + e.getMessage();
			}
			finally {
				
				try {
					
					if(is != null) {
						is.close();
					}
					
					if(bos != null) {
						bos.close();
					}
					
					if(conn != null) {
						conn.close();
					}
					
				} catch (Exception e) { }
				
				
				// Bytes fully read before a later close error still count as success and are
				// stored in the cache.
				if(bytes != null) {
					
					message = "Ok(downloaded)";
					
					if(path != null) {
						GameThread.storage.store(path, bytes);
					}
				}
			}
			
			if(bytes == null) {
				// The callback always runs, with null bytes on failure.
				message = "Failed (ok but 0 bytes)";
			}

		} else {
			message = "Ok(from cache)";		
		}
		
		load.store(bytes, message);
	}
}
