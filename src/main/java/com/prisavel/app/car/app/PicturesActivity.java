/*
 * Lets the user pick an image or take a photo, and returns its path under the extra "pic" with
 * result code 21. Cancel finishes without setting a result. For a photo, createPhotoIntent first
 * resets the fixed file photograph.jpg. onActivityResult then takes that file if it is non-empty,
 * or else the Uri or thumbnail bitmap the camera sent back. If no path results, the screen stays
 * open.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.prisavel.app.car.util.FileUtil;
import com.prisaren.util.PictureUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;

public class PicturesActivity extends FragmentActivity implements View.OnClickListener{
	
	
	/**
	 * These codes tell the gallery and camera flows apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_GET_PICTURE = 1;
	private static final int REQUEST_CODE_TAKE_PICTURE = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		findViewById(R.id.photograph).setOnClickListener(this);
		findViewById(R.id.pictures).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.photograph:
			boolean hasSD = Utils.isSDIsVia();
			// with an SD card the photo is written to a file (type 0), otherwise no output file is set
			startActivityForResult(PicturesActivity.this.createPhotoIntent(hasSD?0:5,this), REQUEST_CODE_TAKE_PICTURE);
			break;
		case R.id.pictures:
			// The chooser returns a content Uri, which FileUtil turns into an absolute path.
			Intent intent=new Intent(Intent.ACTION_GET_CONTENT,null);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_GET_PICTURE);
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out, leaves this screen open.
        if(resultCode == RESULT_OK){
        	String filePath = null;
			if(requestCode == REQUEST_CODE_GET_PICTURE && resultCode == RESULT_OK){
				if(data!=null && data.getData()!=null){
					// The gallery branch finishes and returns the path even when it could not be
					// resolved and is null.
					filePath = FileUtil.getAbsoluteImagePath(data.getData(),PicturesActivity.this);
					Intent it=new Intent();
					it.putExtra("pic", filePath);
					setResult(21, it);
					finish();
				}
				
			}else if(requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK){
				// The camera app is expected to have written the fixed file from
				// createPhotoIntent; with no SD card no output file was set, so the image the
				// camera app returned is used instead, and the screen stays open if there is none.
				filePath= getBasePath(PicturesActivity.this)+"/"+"photograph"+".jpg";
				File fileCap = new File(filePath);
				// An empty file counts as missing, because type 0 creates an empty file before the
				// camera runs.
				if(!fileCap.exists() || fileCap.length()==0){
					filePath = null;
					if(data!=null && data.getData()!=null){
						filePath = FileUtil.getAbsoluteImagePath(data.getData(),PicturesActivity.this);
					}else if(data!=null && data.getExtras()!=null && data.getExtras().get("data") instanceof Bitmap){
						// The thumbnail is written to the fixed file; if saveBitmap returns false,
						// the path stays null.
						filePath = PictureUtils.saveBitmap((Bitmap) data.getExtras().get("data"), fileCap.getPath()) ? fileCap.getPath() : null;
					}
				}
				if(!TextUtils.isEmpty(filePath)){
					Intent it=new Intent();
					it.putExtra("pic", filePath);
					setResult(21, it);
					finish();
				}
			}
			if(TextUtils.isEmpty(filePath)){
				return;
			}
        }
    }
	
	/**
	 * Uses external storage when it is mounted, and the app's files directory otherwise, with the
	 * subfolder "ynwl" in both cases. The folder is created on each call.
	 */
	public String getBasePath(Context context){
		String strPath=null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strPath = context.getApplicationContext().getFilesDir() + "/ynwl";
		} else {
			strPath = Environment.getExternalStorageDirectory() + "/ynwl";
		}
		if (strPath != null) {
			File dir = new File(strPath);
			dir.mkdirs();
		}
		return strPath;
	}
	
	/**
	 * Deletes any earlier photograph.jpg so an old capture can't pass as a new one. Only type 0
	 * creates an empty file and passes it as EXTRA_OUTPUT. Any other type, such as the 5 used when
	 * there is no SD card, sets no output file.
	 */
	public Intent createPhotoIntent(int type,Context context){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String prefix="photograph";
		File fileCap = new File(getBasePath(context)+"/"+prefix+".jpg");
		
		try {
			if(fileCap.exists()){
				fileCap.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		switch (type) {
			case 0:
				try {
					fileCap.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCap));
				break;
			
			default:
				break;
		}
		return intent;
	}
	
	

}
