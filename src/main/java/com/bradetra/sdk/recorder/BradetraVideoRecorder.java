/*
 * Lets a host Activity attach one short video to a gift. A dialog offers to pick or record a
 * video, or, once one is attached, to play or remove it. The host must forward its
 * onActivityResult calls here. The returned URI is turned into a file path, and content URIs are
 * checked against the size and duration caps before the path goes to a background upload task.
 * That task posts the file as a multipart form to the URL the listener supplies and reads a JSON
 * reply whose id it stores in videoId. onPostExecute then records internalPath and notifies the
 * listener, and videoProcessInitiated branches on that shared state.
 */
package com.bradetra.sdk.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BradetraVideoRecorder {
	/**
	 * Request codes for startActivityForResult; onActivityResult matches on them, so they must
	 * differ from any other request codes the host Activity uses.
	 */
	private final static int SELECT_VIDEO = 989;
	private final static int CREATE_VIDEO = 983;
	/**
	 * 5 × 1024 × 1024 bytes; only a size strictly greater fails, so a file of exactly 5242880
	 * bytes passes.
	 */
	private final static int VIDEO_SIZE_CAP = 5242880; //5mb
	private final static String VIDEO_SIZE_CAP_STRING = "5mb";
	/**
	 * Seconds; compared against a duration truncated to whole seconds, so a 10,900 ms clip counts
	 * as 10 and passes.
	 */
	private final static int VIDEO_LENGTH_CAP = 10; //seconds
	private final static String VIDEO_LENGTH_CAP_STRING = "10 seconds";
	private Activity activity;
	private VideoInterfaceListener vi_listener;
	/**
	 * Id returned by the upload service; null or empty means no video is attached, which decides
	 * which dialog videoProcessInitiated shows. The upload task writes it on a background thread
	 * and it is read on the main thread.
	 */
	private String videoId = "";
	/**
	 * Local path of the last successful upload, used by the Watch button as the URI to play.
	 */
	private String internalPath = "";
	
	
	public String getVideoId(){
		return videoId;
	}
	
	/**
	 * Resets state so the next videoProcessInitiated offers create or upload; unlike the Remove
	 * button, it does not call the listener.
	 */
	public void clearVideo(){
		videoId = "";
		internalPath = "";
	}
	
	
	public BradetraVideoRecorder(Activity _activity) {
		setActivity(_activity);
		// Starts as null rather than empty; both count as no video in videoProcessInitiated.
		videoId = null;
	}
	public void setActivity(Activity _activity){
		activity = _activity;
	}
	public void setListener(VideoInterfaceListener _listener){
		vi_listener = _listener;
	}
	/**
	 * Shows one of two dialogs depending on whether an upload id is held; the pick or record
	 * choices come back through the host Activity to onActivityResult.
	 */
	public void videoProcessInitiated(){
		
		
		if(videoId!=null && !videoId.equals("")){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	        // Tries a generic video MIME type first; if no app handles
					        	        // it, retries with a type built from the file extension,
					        	        // e.g. "/x/clip.3gp" gives "video/3gp", and shows a toast
					        	        // if that also fails.
					        	        Intent intent = new Intent(Intent.ACTION_VIEW);
					        	        intent.setDataAndType(Uri.parse(internalPath), "video/*");
					        	        try{
					        	        	activity.startActivity(intent);
					        	        }catch(ActivityNotFoundException anfe){
					        	        	anfe.printStackTrace();
					        	        	//try again with a type taken from the file extension
					        	        	intent = new Intent(Intent.ACTION_VIEW);
					        	        	intent.setDataAndType(Uri.parse(internalPath), "video/" +internalPath.substring(internalPath.lastIndexOf(".")+1,internalPath.length()));
					        	        	try{
					        	        		activity.startActivity(intent);
						        	        }catch(ActivityNotFoundException anfe2){
						        	        	anfe2.printStackTrace();
						        	        	Toast.makeText(activity, "This device cannot play this video format. Complete your gift to view the attached video.", Toast.LENGTH_LONG).show();
						        	        }
					        	        	
					        	        }
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					        	// Remove only clears local state and tells the listener; nothing
					        	// is sent to the server.
					        	videoId = "";
					        	internalPath = "";
					            if(vi_listener!=null){
					            	vi_listener.onVideoRemoved();
					            }
					            break;
					        }
					    }
					};

					builder.setMessage("Would you like to watch the video or remove it from the gift?").setPositiveButton("Watch", dialogClickListener)
					    .setNegativeButton("Remove", dialogClickListener).show();
				
			
		}else{
			
			
			//No video selected or created
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	//Upload existing video
			        	
			        	
			        	Toast.makeText(activity, "Please select a video that is smaller than 5mb", Toast.LENGTH_LONG).show();
			        	Intent intent = new Intent();
			        	intent.setType("video/*");
			        	// Asks for content already on the device; the chooser result returns with
			        	// SELECT_VIDEO.
			        	intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
			        	intent.setAction(Intent.ACTION_GET_CONTENT);
			        	activity.startActivityForResult(Intent.createChooser(intent, "Select a Video"), SELECT_VIDEO);
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //Create new video
			        	
			        	if(useCWAC()){
			        		// useCWAC returns false, so this branch is not taken and the system
			        		// capture intent below is used.
			        		activity.startActivityForResult(new Intent(activity,CWACRecorderActivity.class), CREATE_VIDEO);
			        	}else{
			        		
			        		// The resolution hint is shown only when the manufacturer string is
			        		// exactly "samsung"; the capture starts either way.
			        		if(Build.MANUFACTURER.equals("samsung")){
			        			Toast.makeText(activity, "Please change your resolution so that your video will be smaller than 5mb", Toast.LENGTH_LONG).show();

			        		}
			        		
				        	Intent create_vid_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				        	// Quality 0 is the low-quality setting, and the limits ask the camera
				        	// app to stop at the caps; the size is cast to long because
				        	// EXTRA_SIZE_LIMIT is read as a long.
				        	create_vid_intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
				        	create_vid_intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,VIDEO_LENGTH_CAP);
				        	create_vid_intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,(long) VIDEO_SIZE_CAP);
				        	activity.startActivityForResult(create_vid_intent, CREATE_VIDEO);
			        	}
			        	
			        	
			            break;
			        }
			    }
			};

			builder.setMessage("Would you like to create a new video or upload an existing one?").setPositiveButton("Upload", dialogClickListener)
			    .setNegativeButton("Create", dialogClickListener).show();
			
			
			
		}
		
		
		
		
		
	}
	/**
	 * Both request codes follow the same path: resolve a file path from the returned URI, reject
	 * it if over a cap, then start an upload. Any other request code is ignored, and a cancelled
	 * or failed result only shows a toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		
		
		if (requestCode == SELECT_VIDEO) {
            if (resultCode == Activity.RESULT_OK) { // see if the 
                                                        // activity is a 
                                                        // success
                Uri selectedVideo = data.getData();
                Cursor cursor = null;
                String pathToUpload = "";
                try {
                	 // A file URI is used as is, with no size or duration check. A content URI is
                	 // queried for its data path, size and duration, and any other scheme leaves
                	 // the path empty and ends in the error toast.
                	 if(selectedVideo.getScheme().compareTo(ContentResolver.SCHEME_FILE)==0)
                     {
                		 pathToUpload = selectedVideo.getPath();
                	 }else if(selectedVideo.getScheme().compareTo(ContentResolver.SCHEME_CONTENT)==0)
                     {
                		try{
	                			String[] projection = { MediaStore.Video.Media.DATA,MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };
	                			cursor = activity.getContentResolver().query(selectedVideo,projection, null, null, null);
	                     		cursor.moveToFirst();
	         					// The path comes from the first row's data column; size and
	         					// duration are read from the same row.
	         					pathToUpload = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
	         					int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));						
	         					
	         					// MediaStore duration is in milliseconds; toSeconds truncates,
	         					// e.g. 10,999 ms becomes 10 s, which is not over the cap.
	         					long duration = TimeUnit.MILLISECONDS.toSeconds( 
	         							  cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) 
	         							);
	         					
	         					// Clearing pathToUpload stops the upload below. The user sees this
	         					// alert and, from the empty-path check further down, the generic
	         					// error toast as well.
	         					if(size>VIDEO_SIZE_CAP){
	         						pathToUpload = "";
	         						
	         						final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	         						alertDialog.setTitle("Alert");
	         						alertDialog.setMessage("That video is too large to upload. Please choose a video less than "+VIDEO_SIZE_CAP_STRING);
	         						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	         						      public void onClick(DialogInterface dialog, int which) {
	         						    alertDialog.dismiss();
	         						    }
	         						});
	         						alertDialog.show();
	         					}else if(duration>VIDEO_LENGTH_CAP){
	         						pathToUpload = "";
	         						
	         						
	         						final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	         						alertDialog.setTitle("Alert");
	         						alertDialog.setMessage("Please select a video that is under "+VIDEO_LENGTH_CAP_STRING);
	         						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	         						      public void onClick(DialogInterface dialog, int which) {
	         						    alertDialog.dismiss();
	         						    }
	         						});
	         						alertDialog.show();
	         					}
                		}catch(Exception e){
                			e.printStackTrace();
                		}finally {
                		    if (cursor != null) {
                		        cursor.close();
                		    }
                		}
                     }
                	 // Only a non-empty path starts an upload; a rejected or unresolved video ends
                	 // here with a toast.
                	 if(pathToUpload!=null && !pathToUpload.equals("")){
                		 final String finalPath = pathToUpload;
                		 // The task is created and executed on the main looper, as AsyncTask
                		 // requires. finalPath exists because the anonymous Runnable can only
                		 // capture an effectively final variable.
                		 new Handler(Looper.getMainLooper()).post(new Runnable(){
                			 @Override
                			 public void run() {
                				 new uploadVideo(activity,finalPath,vi_listener).execute();	
                			 }
                		 });
                	 }else{
                		 Toast.makeText(activity, "There was an error, please try again.", Toast.LENGTH_LONG).show();
                	 }
                 }
                catch(Exception e){
                	e.printStackTrace();
                	Toast.makeText(activity, "There was an error, please try again.", Toast.LENGTH_LONG).show();
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                
            
            }else{
            	Toast.makeText(activity, "Video has not been added.", Toast.LENGTH_LONG).show();
            }
        }
		
		
		
		if (requestCode == CREATE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) { // see if the 
                                                        // activity is a 
                                                        // success
                Uri selectedVideo = data.getData();
                Cursor cursor = null;
                String pathToUpload = "";
                
                // Same resolution and cap checks as SELECT_VIDEO, with messages worded for a
                // recording.
                if(selectedVideo.getScheme().compareTo(ContentResolver.SCHEME_FILE)==0)
                {
               	 	pathToUpload = selectedVideo.getPath();
                }else if(selectedVideo.getScheme().compareTo(ContentResolver.SCHEME_CONTENT)==0)
                {
                   		try{
           							String[] projection = { MediaStore.Video.Media.DATA,MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };
           							cursor = activity.getContentResolver().query(selectedVideo, projection, null, null, null);
                            		cursor.moveToFirst();
                    				pathToUpload = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    				
                    				int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));						
                    				long duration = TimeUnit.MILLISECONDS.toSeconds( 
                    						  cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) 
                    						);
                    				if(size>VIDEO_SIZE_CAP){
                    					pathToUpload = "";

                 						final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                 						alertDialog.setTitle("Alert");
                 						alertDialog.setMessage("That video is too large to upload. Please lower your camera's resolution and try again. Maximum file size is "+VIDEO_SIZE_CAP_STRING);
                 						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                 						      public void onClick(DialogInterface dialog, int which) {
                 						    alertDialog.dismiss();
                 						    }
                 						});
                 						alertDialog.show();
                    				}else if(duration>VIDEO_LENGTH_CAP){
                    					pathToUpload = "";
                    					
                    					
                    					final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                 						alertDialog.setTitle("Alert");
                 						alertDialog.setMessage("Please create a video that is less than "+VIDEO_LENGTH_CAP_STRING);
                 						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                 						      public void onClick(DialogInterface dialog, int which) {
                 						    alertDialog.dismiss();
                 						    }
                 						});
                 						alertDialog.show();
                    				}
                        	}catch(Exception e){
                        			e.printStackTrace();
                       	}finally {
                		    if (cursor != null) {
                		        cursor.close();
                		    }
                		}
                }
                // As for a picked video, an empty path means the recording was rejected or could
                // not be resolved.
                if(pathToUpload!=null && !pathToUpload.equals("")){
                	final String finalPath = pathToUpload;
                	new Handler(Looper.getMainLooper()).post(new Runnable(){
    					@Override
    					public void run() {
    						new uploadVideo(activity,finalPath,vi_listener).execute();	
    					}
                	});
                }else{
                	Toast.makeText(activity, "There was an error, please try again.", Toast.LENGTH_LONG).show();
                }
            
            }else{
            	Toast.makeText(activity, "Video has not been added.", Toast.LENGTH_LONG).show();
            }
        }
		
		
	}
	
	
	
	
	 /**
	  * Uploads one file, and a new instance is made for each upload since an AsyncTask can be
	  * executed only once. It is run with no arguments and takes its path from the constructor.
	  */
	 private class uploadVideo extends
	 AsyncTask<String, Void, Boolean> {
	
		 
		 VideoInterfaceListener viListener;
		 Activity activity;
		 ProgressDialog dialog;
		 public uploadVideo(Activity _act,String _finalPath,VideoInterfaceListener listener) {
			this.viListener = listener;
			this.activity = _act;
			this.path = _finalPath;
		 }
		 /**
		  * Field initializers run before the constructor body, so the constructor's path replaces
		  * this empty default.
		  */
		 String path = "";
		 /**
		  * Error text that onPostExecute shows on failure; doInBackground fills it.
		  */
		 String toast = "";
	
		 @Override
		 protected void onPreExecute() {
	
		
			try{
				
				// A non-cancelable spinner covers the upload; if showing it throws, the error is
				// logged and the upload still runs.
				dialog = new ProgressDialog(activity);
				dialog.setMessage("Uploading...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		 }
	
		 @Override
		 protected void onPostExecute(final Boolean success) {
			
			try{
				if (dialog != null && dialog.isShowing())
				 {
					 dialog.dismiss();
					 dialog = null;
				 }
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// internalPath is set, for the Watch button, only on success with a listener;
			// otherwise the stored toast text is shown.
			if(success && viListener!=null){
				viListener.onVideoAttached(videoId);
				internalPath = path;
				
				
			}else{

				Toast.makeText(activity, ""+toast, Toast.LENGTH_LONG).show();
			}
		 }
	
		 @Override
		 protected Boolean doInBackground(final String... args) {
			
			 try {
				 

				 HttpClient httpClient = new DefaultHttpClient();
			        // The POST target comes from the listener each time, so the host decides the
			        // endpoint.
			        HttpPost postRequest = new HttpPost(viListener.videoUploadPath());
			        MultipartEntity reqEntity = new MultipartEntity(
			                HttpMultipartMode.BROWSER_COMPATIBLE);
			        			// "ext" holds the text after the last dot of the path, e.g.
			        			// "/sdcard/a.mp4" gives "mp4"; with no dot lastIndexOf is -1, so
			        			// the whole path is sent. "giftvid" carries the file itself.
			        			reqEntity.addPart(new FormBodyPart("ext", new StringBody(
					                    "" + path.substring(path.lastIndexOf(".")+1, path.length()))));
					            reqEntity.addPart(new FormBodyPart("giftvid", new FileBody(
					                    new File(path))));
			            postRequest.setEntity(reqEntity);
			            HttpResponse response = httpClient.execute(postRequest);

			            // The whole response body is parsed as one JSON object; getString throws
			            // JSONException if VideoId is absent, which falls through to the default
			            // message below.
			            JSONObject responseDict= new JSONObject(EntityUtils.toString(response.getEntity()));
			            System.out.println(""+responseDict);
			            // videoId is overwritten even when upload fails, so an empty id from the
			            // server also clears a previously held id.
			            videoId = urlDecode(responseDict.getString("VideoId"));
			            if(videoId!=null && !videoId.equals("")){
			            	
			            	
			            	return true;
			            }else{
			            	
			            	// The server's ErrorDesc becomes the toast text; if that key is
			            	// missing, JSONException leads to the default message instead.
			            	toast = urlDecode(responseDict.getString("ErrorDesc"));
			            	if(toast==null || toast.isEmpty()){
			            		toast="There was an error uploading your video. Please select another.";
			            	}
			            	return false;
			            	
			            }

			            
			 }catch(IOException e){
				 e.printStackTrace();
			 }catch(ParseException e){
				 e.printStackTrace();
			 }catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reached after any caught exception; a still-empty toast gets the default text.
			if(toast==null || toast.isEmpty()){
        		toast="There was an error uploading your video. Please select another.";
        	}
			return false;
		 }
	
		 @Override
		 protected void onCancelled() {
			 try{
				// Repeats onPostExecute's dismissal, because a cancelled task calls onCancelled
				// instead of onPostExecute.
				if (dialog != null && dialog.isShowing())
				 {
					 dialog.dismiss();
					 dialog = null;
				 }
			}catch(Exception e){
				e.printStackTrace();
			}
			
		 }
	 }
	 /**
	  * Turns a relative reference into an absolute URL. Null or empty gives "", a "//" prefix gets
	  * "http:", and anything else without an http or https scheme gets the fixed https host
	  * prepended, e.g. "/v/1" becomes that host followed by "/v/1".
	  */
	 private static String resolveFullPath(String relPath) {

			if (relPath == null || relPath.equals(""))
				return "";
			
			
			if(relPath.startsWith("//"))
				relPath = "http:" + relPath;
			else if(relPath.startsWith("http:")!=true && relPath.startsWith("https:")!=true)
				relPath = "https://ws.giftservice.example" + relPath;
			
			return relPath;
		}
	 /**
	  * Decodes URL encoding as UTF-8, so "a%20b" or "a+b" gives "a b", then replaces that numeric
	  * character reference with the character of the same code point. Null input or a decoding
	  * failure such as a malformed percent escape yields "" rather than null.
	  */
	 private static String urlDecode(String s) {

			if (s == null)
				return "";

			String result = null;
			try {
				result = URLDecoder.decode(s, "utf-8");
				result = result.replace("&#8480;", "\u2120");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (result == null)
				result = "";

			return result;

		}
	 
	 /**
	  * Returns false, which keeps the Create choice on the system capture intent.
	  */
	 private boolean useCWAC(){
		 return false;
	 }
	 /**
	  * Implemented by the host: videoUploadPath gives the POST URL, onVideoAttached receives the
	  * new id after a successful upload, and onVideoRemoved is called when the user removes the
	  * attachment.
	  */
	 public interface VideoInterfaceListener{
		 public String videoUploadPath();
		 public void onVideoAttached(String videoId);
		 public void onVideoRemoved();
	 }
}
