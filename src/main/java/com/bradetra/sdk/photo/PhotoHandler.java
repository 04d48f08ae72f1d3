/*
 * Lets an Activity capture or pick a photo, upload it as a multipart POST, and report the server's
 * path back through a listener. openImageIntent opens a chooser that offers gallery apps plus one
 * capture intent per installed camera app, each writing to a new file under external storage. The
 * host Activity passes the result Intent to onActivityResult, which works out a local file path
 * and starts the upload task on the main thread. The task posts the file to the listener's URL,
 * stores the decoded PhotoPath and tells onPhotoAttached. clearPhoto and photoInteract undo the
 * attachment, and the activity and listener fields set by the two setters are read throughout.
 */
package com.bradetra.sdk.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHandler {

	/**
	 * Decoded PhotoPath from the last upload response; written on the worker thread in
	 * doInBackground, then read in onPostExecute.
	 */
	public String photoPath;
	/**
	 * Set to Uri.parse(photoPath) only after a successful upload with a listener present; cleared
	 * by clearPhoto.
	 */
	public Uri selectedImageUri;
	/**
	 * Request code given to startActivityForResult so the host Activity can tell this result apart
	 * from others.
	 */
	public static final int IMG_SEL_REQUEST_CODE = 424;
	
	private Activity activity;
	/**
	 * Target file for camera capture, kept across the trip to the camera app so the camera branch
	 * of onActivityResult can upload it.
	 */
	private Uri outputFileUri;
	private PhotoHandlerListener photoListener; 

	public void setListener(PhotoHandlerListener listener) {
		photoListener = listener;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void openImageIntent(Activity activity) {
		// Determine Uri of camera image to  save. 
	    final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
	    root.mkdirs();
	    // The millisecond timestamp gives each call a new file name, so an earlier capture is not
	    // overwritten.
	    final String fname = "img_"+ System.currentTimeMillis() + ".jpg";
	    final File sdImageFile = new File(root, fname);
	    outputFileUri = Uri.fromFile(sdImageFile);

	    // Camera. 
	    final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = activity.getPackageManager();
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    for(ResolveInfo res : listCam) {
	        final String packageName = res.activityInfo.packageName;
	        final Intent intent = new Intent(captureIntent);
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        intent.setPackage(packageName);
	        // Asks for the front camera; whether this is honoured depends on the camera app that
	        // handles the intent.
	        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        cameraIntents.add(intent);
	    }

	    // Filesystem.
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/*");
	    galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	    // Chooser of filesystem options.
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
	    // Camera intents appear beside the gallery apps in the chooser; if no camera app resolves,
	    // the array is empty and only gallery options show.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
	    activity.startActivityForResult(chooserIntent, IMG_SEL_REQUEST_CODE);
	}

	
	/**
	 * Forgets both Uris but leaves photoPath as it was; the listener hears of it only if one is
	 * set.
	 */
	public void clearPhoto() {
		outputFileUri = null;
	    selectedImageUri = null;
	    if(photoListener!=null) {
	    	photoListener.onPhotoRemoved();
	    }
	}
	
	/**
	 * Only the positive button calls clearPhoto; Cancel closes the dialog and changes nothing.
	 */
	public void photoInteract() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	clearPhoto();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Would you like to remove this photo from your gift?").setPositiveButton("Remove", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
	
	public void onActivityResult(Intent data) {  
        // A null Intent, or one with no data Uri, counts as a camera result, since capture apps
        // given EXTRA_OUTPUT may return no data. Data with no action is treated as a gallery pick.
        boolean isCamera = (data == null || data.getData() == null) ? true : (data.getAction() == null ? false : 
        					data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));
        	
        
        //Check if image was from camera or gallery
        if (isCamera) {
            // A null outputFileUri, as after clearPhoto or with no prior openImageIntent call,
            // drops the camera result with no message.
            if (outputFileUri != null) {
                uploadPhoto(outputFileUri.getPath());
            }
        } else {
        	Cursor cursor = null;
        	String selectedImagePath = "";
        	
	        try {
	        	Uri selectedImage = data.getData();
	        	// Only file and content schemes yield a path; any other scheme leaves it empty and
	        	// ends in the error toast, and a null scheme throws into the outer catch, which
	        	// shows the same toast.
	        	if(selectedImage.getScheme().compareTo("file") == 0) {
	        		selectedImagePath = selectedImage.getPath();
	        	} else if (selectedImage.getScheme().compareTo("content")==0){
	        		try {
			        	String[] projection = { MediaStore.Images.Media.DATA };
			        	// A content Uri is resolved by reading its DATA column; if the query
			        	// throws or the column is null, the path stays empty or null and the toast
			        	// below fires.
			        	cursor = activity.getContentResolver().query(selectedImage, projection, null, null, null);
			        	cursor.moveToFirst();       	
			        	int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
			            selectedImagePath = cursor.getString(columnIndex);
	        		} catch(Exception e) {
	        			e.printStackTrace();
	        		} finally{
	        			if(cursor != null){
	        				cursor.close();
	        			}
	        		}
	        	}
	        	
	        	if(selectedImagePath == null || selectedImagePath.equals("")){
	        		Toast.makeText(activity, "There was an error, please try again.", Toast.LENGTH_LONG).show();
	        	} else {
		        	final String finalImagePath = selectedImagePath;
		        	// execute runs inside a Runnable posted to the main looper, so the task starts
		        	// on the UI thread whatever thread called this method.
		        	new Handler(Looper.getMainLooper()).post(new Runnable() {
					    @Override
					    public void run() {
			        		new uploadPhoto(activity, finalImagePath).execute();
					    }
		        	});
		    	}
	        	
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	Toast.makeText(activity, "There was an error, please try again.", Toast.LENGTH_LONG).show();
	        } finally {
	        	if(cursor != null){
	        		cursor.close();
	        	}
	        }
        }
    }
	
	/**
	 * photoUploadPath is called on the worker thread to get the POST URL; onPhotoAttached runs on
	 * the main thread from onPostExecute; onPhotoRemoved runs on whichever thread calls
	 * clearPhoto.
	 */
	public interface PhotoHandlerListener {
		public void onPhotoAttached(String photoPath);
		public void onPhotoRemoved();
		public String photoUploadPath();
	}
	
	
	
	/**
	 * Takes the file path from its constructor rather than from execute's arguments, which are
	 * never supplied.
	 */
	private class uploadPhoto extends AsyncTask<Uri, Void, Boolean> {
		String path;
		 Activity activity;
		 ProgressDialog dialog;
		 /**
		  * Error message built on the worker thread and shown by onPostExecute when the upload
		  * fails.
		  */
		 String toast = "";

		 public uploadPhoto(Activity activity, String file) {
		     this.activity = activity;
		     path = file;
		 }

		@Override
		protected void onPreExecute(){
			try {
				dialog = new ProgressDialog(activity);
				dialog.setMessage("Uploading...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		protected void onPostExecute(final Boolean success) {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The listener is told before selectedImageUri is updated, so if it reads that field
			// during the callback it gets the previous value.
			if(success && photoListener!=null){
				photoListener.onPhotoAttached(photoPath);
				selectedImageUri = Uri.parse(photoPath);
			} else {
				Toast.makeText(activity, "" + toast, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Sends the file as the form part "photo" and parses the whole response body as JSON. A
		 * non-empty decoded PhotoPath returns true. Otherwise ErrorDesc becomes the message; if a
		 * key is missing, getString throws JSONException and control falls through to the default
		 * message below.
		 */
		protected Boolean doInBackground(final Uri... url) {
			try{
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpPost postRequest = new HttpPost(photoListener.photoUploadPath());
			    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			    FormBodyPart file = new FormBodyPart("photo", new FileBody(new File(path)));
			    reqEntity.addPart(file);
			    postRequest.setEntity(reqEntity);

			    HttpResponse response = httpClient.execute(postRequest);

				JSONObject responseDict = new JSONObject(EntityUtils.toString(response.getEntity()));
			    System.out.println(""+responseDict);
			    
			    photoPath = urlDecode(responseDict.getString("PhotoPath"));
				
				if(photoPath != null && !photoPath.equals("")){
					return true;
				} else {
					toast = urlDecode(responseDict.getString("ErrorDesc"));
					if(toast == null || toast.isEmpty()){
						toast = "There was an error uploading your photo. Please select another.";
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Covers I/O, parse and JSON failures, so the failure toast always has text.
			if(toast == null || toast.isEmpty()){
				toast = "There was an error uploading your photo. Please select another.";
			}
			return false;
		}

		@Override
		protected void onCancelled() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same main-looper posting as the gallery branch, used for camera captures.
	 */
	private void uploadPhoto(String selectedImagePath) {
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
        		new uploadPhoto(activity, selectedImagePath).execute();
		    }
    	});
	}
	
	/**
	 * Null input gives "", and a decode failure also gives "" because the variable keeps its
	 * initial value; for example "a%2Fb+c" decodes to "a/b c".
	 */
	private static String urlDecode(String str) {
		String formUrlDecoded = "";
		if (str == null) {
			return "";
		}
		try {
			formUrlDecoded = URLDecoder.decode(str, "utf-8");
			// URL decoding leaves HTML numeric entities untouched, so this one entity is replaced
			// with its character.
			formUrlDecoded = formUrlDecoded.replace("&#8480;", "\u2120");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (formUrlDecoded == null) {
			formUrlDecoded = "";
		}
		return formUrlDecoded;
	}
}
