/*
 * Lets the user caption a photo with top and bottom text and renders it as a 300 by 300 sticker.
 * onCreate takes either a raw image path for a new sticker or an index into the manager's saved
 * list for an existing one. makeSticker writes the files under the sticker's paths and hands the
 * result back through g_resultSticker before finishing with RESULT_OK.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.floatwindow.FileHelper;
import com.norromex.show.R;
import com.norromex.show.UIApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PhotoEditActivity extends Activity {
	private EditText edit1;
	private EditText edit2;
	private ImageView imageview;
	private String strImagePath;
	private String strTopText;
	private String strBottomText;

	public static PhotoStickerInfo g_resultSticker = null;
	/**
	 * Non-null when editing, which makes makeSticker reuse its ID and original file.
	 */
	private PhotoStickerInfo stickerInfo = null;
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoeditactivity_layout);
		Intent intent = getIntent();
		// Used without a null check, so the activity must be started with extras.
		Bundle bundle = intent.getExtras();
		if(bundle.containsKey("path")){
			strImagePath = bundle.getString("path");
		}
		// Read after path, so a valid index overrides it; an out-of-range index is ignored.
		if(bundle.containsKey("index")){
			int nIndex = bundle.getInt("index");
			List<PhotoStickerInfo> stickers = PhotoStickerManager.sharedManager().savedStickers();
			if(nIndex>=0&&nIndex<stickers.size()){
				stickerInfo = stickers.get(nIndex);
				strImagePath = stickerInfo.origPath();
				strTopText = stickerInfo.strTopText;
				strBottomText = stickerInfo.strBottomText;
			}
		}
		
		 imageview = (ImageView)findViewById(R.id.imageview);
		 if(strImagePath!=null){
			 imageview.setImageBitmap(BitmapFactory.decodeFile(strImagePath));
		 }
		 
		edit1 = (EditText)findViewById(R.id.edit1);
		if(strTopText!=null){
			edit1.setText(strTopText);
		}
		edit2 = (EditText)findViewById(R.id.edit2);
		if(strBottomText!=null){
			edit2.setText(strBottomText);
		}
		
		Button btn = (Button)findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btn = (Button)findViewById(R.id.btn_save);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				makeSticker();
			}
		});
	}

	/**
	 * 根据当前时间生成一个未被占用的GIF ID
	 */
	protected String generateGifID() {
		String strGifPath = UIApplication.mAppPath+"pkgs/photo/Gifs/";
		// Counts up from the current time in seconds: if stickersT.gif exists it tries
		// stickers(T+1), and it returns the name without .gif. The folder is the same one gifPath
		// uses.
		Long tsLong = System.currentTimeMillis()/1000;
		while(true){
			String name = "stickers"+tsLong.toString()+".gif";
			File file = new File(strGifPath+name);
			if(!file.exists()){
				return "stickers"+tsLong.toString();
			}else{
				tsLong ++;
			}
		}
	}	
	
	private void makeSticker(){
		int w = 300;
		int h = 300;
		strTopText = edit1.getText().toString();
		strBottomText = edit2.getText().toString();
		try{
			// A new sticker's source is copied into Orig first, so the decode below always reads
			// that copy.
			if(stickerInfo==null)
			{
				stickerInfo = new PhotoStickerInfo();				
				stickerInfo.strID = generateGifID();
				FileHelper.copyFile(strImagePath,stickerInfo.origPath());				
			}
			stickerInfo.strTopText = strTopText;
			stickerInfo.strBottomText = strBottomText;
			Bitmap bmp = BitmapFactory.decodeFile(stickerInfo.origPath());
			if(bmp!=null){
				{
					Paint p = new Paint();
					p.setAntiAlias(true);
	
					Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(newb);
	
					canvas.drawColor(Color.argb(255, 255, 255, 255));
	
					// Stretches the whole source over the square, ignoring its aspect ratio.
					canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), new Rect(0,0,w,h), p);

					// Each caption is drawn twice at one spot, first as a 2-pixel translucent
					// black stroke and then as a white fill, giving outlined white text centred at
					// x = 150.
					Paint p1 = new Paint();
					p1.setStyle(Paint.Style.STROKE);
					p1.setAntiAlias(true);
					p1.setTextSize(30);
					p1.setStrokeJoin(Paint.Join.ROUND);
					p1.setStrokeCap(Paint.Cap.ROUND);
					p1.setStrokeWidth(2);
					p1.setTextAlign(Paint.Align.CENTER);
					if(strTopText!=null){
						p1.setColor(0xa0000000);
						int startX = w/2;
						canvas.drawText(strTopText, startX, 33, p1);
						p1.setStyle(Paint.Style.FILL);
						p1.setColor(0xffffffff);
						canvas.drawText(strTopText, startX, 33, p1);
					}
	
					if(strBottomText!=null)
					{
						// Reset because the top caption left the paint white and in fill mode.
						p1.setTextSize(30);
						p1.setColor(0xa0000000);
						p1.setStrokeWidth(2);
						p1.setStyle(Paint.Style.STROKE);
						int startX = w/2;
						// Baselines at 33 and 285 keep 30-pixel text inside the 300-pixel square.
						canvas.drawText(strBottomText, startX, 285, p1);
						p1.setStyle(Paint.Style.FILL);
						p1.setColor(0xffffffff);
						canvas.drawText(strBottomText, startX, 285, p1);
					}
					FileOutputStream out = new FileOutputStream(new File(stickerInfo.gifPath()));
					// Saved as JPEG at quality 80 under the gifPath name.
					newb.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				}
			}
			// Runs even if the original could not be decoded, copying whatever gifPath already
			// holds.
			FileHelper.copyFile(stickerInfo.gifPath(),stickerInfo.thumbPath());
			g_resultSticker = stickerInfo;			
			setResult(RESULT_OK);
			finish();
		}
		catch(Throwable e){
			Toast.makeText(PhotoEditActivity.this, "制作失败", Toast.LENGTH_LONG).show();
		}
	}
}
