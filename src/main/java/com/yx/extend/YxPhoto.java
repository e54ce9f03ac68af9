/*
 * Runs a picture-picking flow for a Unity game. A caller passes a target file and crop size to
 * getPhoto; the handler then prepares that file and shows a choice dialog. The chosen item starts
 * the camera or the gallery picker, or sends a screenshot callback to Unity. The target path, the
 * URIs and the crop size live in static fields shared by all instances, and cropImageUri and
 * getTakePickIntent read them later. So getPhoto or EditPic has to run before a capture or crop.
 * Results go to the host Activity's onActivityResult under 3022 (camera), 3025 (gallery), 3024
 * (screenshot crop) or a code the caller passes.
 */
package com.yx.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YxPhoto implements DialogInterface.OnClickListener{
	
	/**
	 * Target file for the camera shot or crop output, also sent to Unity for the screenshot item.
	 */
	public static String picFilePath = "";
	/**
	 * Crop aspect ratio and output size in pixels; both stay 400 until getPhoto or EditPic changes
	 * them.
	 */
	public static int mWidth = 400;
	public static int mHieght = 400;
	/**
	 * uri is where crop output is written and what decodeBitmap reads; cropSrcUri is where the
	 * camera writes its capture.
	 */
	public static Uri uri = null;
	public static Uri cropSrcUri = null;
	
	private Activity mContext = null;
	/**
	 * Both dialogs share this object's onClick, so an index means the same action in each; the
	 * head dialog has no index 2.
	 */
	private AlertDialog.Builder getPhotoBuilder = null;
	private AlertDialog.Builder getHeadBuilder = null;
	private Handler mHandler = null;
	
	public YxPhoto(Activity vmContext) {
		// 得到上下文Activity
		mContext = vmContext;

		ContextThemeWrapper context = new ContextThemeWrapper(mContext, android.R.style.Theme_Light);
		String cancel = mContext.getString(YxTool.getResId(mContext, "cancel", "string"));
		String takeLocalPhoto = mContext.getString(YxTool.getResId(mContext, "choicefrompic", "string"));
		String photo = mContext.getString(YxTool.getResId(mContext, "photo", "string"));
		
		String extrContent = mContext.getString(YxTool.getResId(mContext, "extrContent", "string"));
		String screenshot = mContext.getString(YxTool.getResId(mContext, "screenshot", "string"));
		//初始化选择相片的Builder
		String[] getPhotoChoices = {photo, takeLocalPhoto, screenshot} ;
		//Adapter
		ArrayAdapter<String> getPhotoAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1,getPhotoChoices);
		//Dialog
		getPhotoBuilder = new AlertDialog.Builder(context);
		getPhotoBuilder.setTitle(extrContent);
		
		// -1 starts with no item checked; a tap calls onClick with the item's index.
		getPhotoBuilder.setSingleChoiceItems(getPhotoAdapter, -1, this);
		
		getPhotoBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
				
		//代码初始化头像对话框
		Context headContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Light);
		//初始化选择头像的Builder
		String[] getHeadChoices = {photo, takeLocalPhoto};
		//Adapter
		ArrayAdapter<String> getHeadAdapter = new ArrayAdapter<String>(headContext, android.R.layout.simple_list_item_1, getHeadChoices);
		//Dialog
		getHeadBuilder = new AlertDialog.Builder(headContext);
		getHeadBuilder.setTitle(extrContent);
		
		getHeadBuilder.setSingleChoiceItems(getHeadAdapter, -1, this);
				
		getHeadBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
				

		// Created without a Looper argument, so it binds to the constructing thread's Looper;
		// getPhoto can post from any thread and the dialog work still runs here.
		mHandler = new Handler(){
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					
					// 3023: 选择相片, 3026: 选择头像
					case 3023:
					case 3026:
						// msg.obj is the path given to getPhoto; a null obj throws here, the catch
						// logs it and no dialog shows.
						picFilePath = msg.obj.toString();
						
						if(!"".equals(picFilePath)){
							// Cuts at the last slash, so /sdcard/a/b.jpg gives /sdcard/a. A path
							// without a slash makes substring(0, -1) throw, which the catch below
							// logs.
							String dir = picFilePath.substring(0, picFilePath.lastIndexOf("/"));
						    File fi = new File(dir);
						    fi.mkdirs();

							File picFile = new File(picFilePath);
							if (picFile.exists()) {
								// Any old file is replaced by an empty one, so the camera or crop
								// writes into a new file.
								picFile.delete();
							}
							picFile.createNewFile();
							
							YxTool.log("picFilePath", picFilePath);
						}
						
						// An empty path skips file creation but still sets the URIs, here from an
						// empty path.
						initPicPath();
						
						if (msg.what == 3023) {
							getPhotoBuilder.show();
						} else if(msg.what == 3026){
							getHeadBuilder.show();
						}
						
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					YxTool.log("[YxPhoto.handleMessage] exception : ", e.getMessage());
				}
			}
		};
	}
	
	/**
	 * Saves the path under pic_path in private preferences with a synchronous commit. It then
	 * points uri and cropSrcUri at the same file, so the camera output and a later crop use one
	 * file.
	 */
	protected void initPicPath() {	
		File file = new File(picFilePath);
		// 保存路径
		SharedPreferences settings = mContext.getSharedPreferences("com.evtenix.picpath", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pic_path", picFilePath);
		editor.commit();
	 
		uri = Uri.fromFile(file);

		cropSrcUri = uri;
	}
	
	/**
	 * what must be 3023 for the three-item dialog or 3026 for the two-item one; any other value
	 * only updates the size. Width and height are stored before posting, so crops later in this
	 * flow use them.
	 */
	public void getPhoto(String strFullPath, int width, int hieght, int what)
	{
		mWidth = width;
		mHieght = hieght;

		Message msg = new Message();
		msg.what = what;
		msg.obj = strFullPath;
		
		mHandler.sendMessage(msg);
	}
	
	private void showToast(String string) {
		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	}
	
	//从相机获取图片的方法
	protected void doTakePhoto() {
		try {
			Intent cameraIntent = getTakePickIntent();
			// The capture goes to cropSrcUri, which stays null until initPicPath or an earlier
			// call has set it.
			mContext.startActivityForResult(cameraIntent, 3022);

		} catch (ActivityNotFoundException e) {
			showToast(mContext.getString(YxTool.getResId(mContext, "PhotoERROR", "string")));
		}
	}
	public static Intent getTakePickIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropSrcUri);
		return intent;
	}
	
	/**
	 * The quoted IMG stays literal, giving names of the form IMG_yyyy-MM-dd HH:mm:ss.jpg in local
	 * time.
	 */
	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(date) + ".jpg";
	}

	//从本地获取图片的方法
	protected void doPickPhotoFromGallery() {
		try {
			Intent pickPhotoIntent = getPhotoPickIntent();
			mContext.startActivityForResult(pickPhotoIntent, 3025);
			
		} catch (ActivityNotFoundException e) {
			YxTool.log("[YxPhoto.doPickPhotoFromGallery] ActivityNotFoundException : ",e.getMessage());
			showToast(mContext.getString(YxTool.getResId(mContext,"PicERROR", "string")));
		}
	}
	public Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}
	//解析uri，得到bitmap
	public Bitmap decodeBitmap(){
		Bitmap bmp = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			InputStream in = resolver.openInputStream(uri);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Crops the given file under code 3024, writing to the current uri at the current mWidth by
	 * mHieght.
	 */
	public void CropScreenShot(String srcPath)
	{
		Uri temp = Uri.fromFile(new File(srcPath));

		cropImageUri(temp, 3024);
	}
	
	/**
	 * Sets the output path and size directly; unlike getPhoto it creates no file, saves no
	 * preference and leaves cropSrcUri unchanged.
	 */
	public void EditPic(String srcPath, String newPath, int expW, int expH, int reqCode)
	{
		Uri temp = Uri.fromFile(new File(srcPath));
		picFilePath = newPath;
		uri = Uri.fromFile(new File(picFilePath));
		mWidth = expW;
		mHieght = expH;
		cropImageUri(temp, reqCode);
	}
	
	//公有的客户端图片裁剪的调用
	public void cropImageUriLocal(int requestCode) {
		// The source and output are both uri, so the file is cropped in place.
		cropImageUri(uri, requestCode);
	}
		      
	//图片裁剪的方法
	public void cropImageUri(Uri tempUri, int requestCode) {	
		// A null source does nothing: no activity starts, no toast shows and no result comes back.
		if (tempUri != null) {
			// If no activity handles this action, a toast says so and no result comes back
			// either.
			Intent intent = new Intent("com.android.camera.action.CROP");
			//Source image and its MIME type
	        intent.setDataAndType(tempUri, "image/*");
	        //set to true to view the zoom in the process of crop
	        intent.putExtra("crop", "true");
	        //The box width and height of aspect ratio
	        intent.putExtra("aspectX", mWidth);
	        // The aspect ratio and output size use the same numbers, so 400 by 400 gives a 1:1 box
	        // and a 400x400 image.
	        intent.putExtra("aspectY", mHieght);
	        //Output of the picture width and height
	        intent.putExtra("outputX", mWidth);
	        intent.putExtra("outputY", mHieght);
	        
	        intent.putExtra("scale", true);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
	        // With return-data false the cropped image goes only to the file at uri, not into the
	        // result intent.
	        intent.putExtra("return-data", false);
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        
	        intent.putExtra("noFaceDetection", true); // no face detection
	        try {
	        	mContext.startActivityForResult(intent, requestCode);
	        } catch (ActivityNotFoundException e) {
	        	YxTool.log("[YxPhoto.cropImageUri] ActivityNotFoundException : ", e.getMessage());
	        	showToast(mContext.getString(YxTool.getResId(mContext, "CropERROR", "string")));
	        }
		}
	}
		
	@Override
	public void onClick(DialogInterface dialog, int which){
		// The dialog is dismissed first, so it is gone even when the chosen action then fails.
		dialog.dismiss();
		switch (which) {
		case 0: //拍摄照片
			String status=Environment.getExternalStorageState();       //Determine whether the SD card is mounted
			// The camera item runs only while external storage is mounted; otherwise a NoSDCard
			// toast shows.
			if(status.equals(Environment.MEDIA_MOUNTED)) {
				doTakePhoto(); // 用户点击了从照相机获取
			} else {
				showToast(mContext.getString(YxTool.getResId(mContext,"NoSDCard", "string")));
			}
			break;
			
		case 1: //从相册选取照片
			doPickPhotoFromGallery(); // 从相册中去获取
			break;
		
		case 2: // 截屏
			// Sends picFilePath to CallbackClickScreenShotMenu on the Unity object Global; only
			// the three-item dialog offers this item.
			UnityPlayer.UnitySendMessage("Global", "CallbackClickScreenShotMenu", picFilePath);
			break;

		default:
			break;
		}
	}
}
