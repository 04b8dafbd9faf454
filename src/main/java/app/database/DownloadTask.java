/*
 * Downloads one image from a URL and saves it through the inherited saveImageStream or
 * saveScaledImage, then reports the result on a notification and as a toast. doInBackground turns
 * its arguments into strings for downloadUrl, which parses the URL and calls download; the int
 * status it returns reaches showResult through onPostExecute. Progress values arrive through
 * onProgressUpdate and fill the notification's bar in updateProgress. The inherited notification
 * builder, manager, id and context are shared state: dismissNotification and reset null them,
 * after which the notification steps are skipped.
 */
package app.database;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.evletro.beaverbrowser.MainApplication;

import app.settings.StringIds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends ImageSaveTask
{

    public DownloadTask(
	NotificationManager notificationManager, 
	NotificationCompat.Builder notificationBuilder, 
	int id, 
	Context context
	)
    {
		// Call ancestor constructor
		super(notificationManager, notificationBuilder, id, context);
    }

	/** Download URL from net. */
	private int download(URL url, String referer)
	{
		// Stays 0 only if the save call returns 0; the catches below map failures to 7, 3 or 1,
		// and the save methods may return other codes.
		int downloadStatus = 0;

		try
		{
			// The stored preference, or "1" when unset, is passed to the save methods as the
			// destination folder id.
			String destFolder = MainApplication.galleryPrefs.getString("downfolderPref", "1");

			URLConnection con = url.openConnection();
	        
			// HttpsURLConnection extends HttpURLConnection, so one cast covers both; other URL
			// schemes skip the GET and redirect setup.
			if(con instanceof HttpsURLConnection || con instanceof HttpURLConnection) 
			{
				((HttpURLConnection) con).setRequestMethod("GET");
				((HttpURLConnection) con).setInstanceFollowRedirects(true);
	        }

			// set referer, or the site root when none is given
			if (referer != null)
				con.setRequestProperty("Referer", referer);
			else 
				con.setRequestProperty("Referer", url.getProtocol() + "://" + url.getHost());
			
			con.setRequestProperty("User-Agent", context.getString(StringIds.userAgent));

			con.setRequestProperty(
					"Accept",
					"*/*"
					);
			
			// send the user's cookies for this URL
			con.setRequestProperty(
				"Cookie",
				CookieManager.getInstance().getCookie(url.toString())
			);

			con.setDoInput(true);

			// save the image
			try {
				// Only an exact "image/gif" type takes the stream path; a null type or one with
				// parameters goes to saveScaledImage. The content length is -1 when the server
				// does not send it.
				if (con.getContentType() != null && con.getContentType().equals("image/gif")) {
					downloadStatus = saveImageStream(con.getInputStream(), destFolder, con.getContentLength());
				} else {
					downloadStatus = saveScaledImage(con.getInputStream(), destFolder, con.getContentLength());
				}
			} finally {
				// Runs in finally so the connection is released even when saving throws.
				if(con instanceof HttpsURLConnection || con instanceof HttpURLConnection) {
					((HttpURLConnection) con).disconnect();
				}
			}


		} catch (ArrayIndexOutOfBoundsException e) {
			downloadStatus = 7;
		} catch (FileNotFoundException fin) {
			downloadStatus = 7;
		} catch (IOException ioe) {
			downloadStatus = 3;
		} catch (OutOfMemoryError e) {
			// Requests a collection before reporting code 1, since the failed save may have left
			// large buffers behind.
			System.gc();
			downloadStatus = 1;
		}

		return downloadStatus;
	}

	private void dismissNotification()
	{
		if (this.notificationBuilder != null
					&& this.notificationManager != null
					)
		{
				// Nulling the builder afterwards makes later calls here, in updateProgress and in
				// showResult's progress step do nothing.
				this.notificationManager.cancel(this.notificationId);
				// once notification has been dismissed, clear reference to it here
				this.notificationBuilder = null;
		}
	}

	@Override
	protected Object doInBackground(Object[] urls)
	{	
	   // Arrays.copyOf with String[].class turns the Object[] into a String[] and fails if any
	   // element is not a String.
	   return downloadUrl(java.util.Arrays.copyOf(urls, urls.length, String[].class));
	}



	/**
	 * Downloads the image at the first URL, sending the second as referer
	 *
	 * @param savedURLs image URL and referer
	 * @return status code
	 */
	protected Integer downloadUrl(String... savedURLs)
	{
		Integer out = 0;
		try {

			// savedURLs needs at least two entries; a null second entry makes download use the
			// site root as referer.
			URL url = new URL(savedURLs[0]);

			out = download(url, savedURLs[1]);
		} catch (MalformedURLException e)
		{
			out = 2;
		}

		return out;
	} 


	public void reset() {
		// After this, updateProgress and the progress clearing in showResult skip their work.
		this.notificationBuilder = null;
		this.context = null;
	}

	/**
	 * Clears the notification progress and shows a toast on errors
	 * @param result status code
	 */
	protected void showResult(Integer result)
	{
		// clear the progress on the notification
		if (this.notificationBuilder != null
				&& this.notificationManager != null
				&& this.context != null
				)
		{
			// A max of 0 with indeterminate false removes the progress bar from the notification.
			this.notificationBuilder.setProgress(0, 0, 
			false);
			this.notificationManager.notify(
				this.notificationId,
				this.notificationBuilder.build()
			);
		}
		
		switch(result)
		{
			case 7: // file not found
			{
				dismissNotification();
	            Toast toast = Toast.makeText(context, context.getString(StringIds.errorTitle) + 
	               ": " + context.getString(StringIds.downloadFailed), Toast.LENGTH_SHORT);
	           // Casting context to Activity requires this task to have been built with an
	           // Activity.
	           if (!((Activity) context).isFinishing())
	           	toast.show();
	            
	            this.reset();
			}
			break;
			case 5:
				dismissNotification();
				Toast toastA = Toast.makeText(context, context.getString(StringIds.errorTitle)
						+ ": " + context.getString(StringIds.saveFailed), Toast.LENGTH_SHORT);
				if (!((Activity) context).isFinishing())
					toastA.show();

				this.reset();
				break;
			case 3: // I/O error
			{
				dismissNotification();
	            Toast toast = Toast.makeText(context, context.getString(StringIds.errorTitle) + 
	               ": IOException", Toast.LENGTH_SHORT);
	           if (!((Activity) context).isFinishing())
	           	toast.show();
	            
	            this.reset();
	        }
	        break;
	        case 2: // malformed URL
	        {
				dismissNotification();
	            Toast toast = Toast.makeText(context, context.getString(StringIds.errorTitle) + 
	               ": " + context.getString(StringIds.downloadFailed), Toast.LENGTH_SHORT);
	           if (!((Activity) context).isFinishing())
	           	toast.show();
	            
	            this.reset();
	        }
			break;
			case 1: // out of memory
	{
			dismissNotification();
			Toast toast = Toast.makeText(context, context.getString(StringIds.errorTitle) + 
					": " + context.getString(StringIds.outOfMemory), Toast.LENGTH_SHORT);
			if (!((Activity) context).isFinishing())
				toast.show();

			 // Falls through into case 0 and default; the second dismissNotification does nothing
			 // because the builder is already null.
			 this.reset();

			} // no break
			case 0: // all ok - no dialog needed
	{
			dismissNotification();
			} // no break
			// Codes with no case, such as 4 or 6, only reset, so the notification stays shown
			// without its progress bar.
			default:
			this.reset();
			break;
		}
	}

	/** Show the download progress on the notification. */
	public void updateProgress(Integer... progress)
    {
		// progress[0] is bytes done and progress[1] the total; an unknown total of 0 or less
		// leaves the notification unchanged.
		if (this.notificationBuilder != null
				&& this.notificationManager != null
				&& this.context != null
				&& progress[1] > 0
				)
		{
			this.notificationBuilder.setProgress(
				progress[1], progress[0], 
				false);
			// Integer division truncates: 250999 of 1000000 bytes shows "250 kB / 1000 kB".
			this.notificationBuilder.setContentText(
				progress[0] / 1000 + " kB " + "/" + " " +
				progress[1] / 1000 + " kB");
			this.notificationManager.notify(
				this.notificationId,
				this.notificationBuilder.build()
			);
		}

		super.onProgressUpdate(progress);    	
    }

	@Override
    protected void onPostExecute(Object result)
    {
		// Simply call the Integer version!
		this.showResult( (Integer) result );
    }
    
	@Override
	public void onProgressUpdate(Object[] progress)
	{
		// Simply call the Integer version!
		this.updateProgress( (Integer[]) progress );
	}
}
