/*
 * Shows help images in a full-screen Gallery on a transparent window. It closes on the back key,
 * or on a tap once the last image has been bound. When started with the isFromTabCapure extra set
 * to true, both paths call thisApp.saveShowHelpVersion before closing.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrolor.weima.common.thisApp;

public class TutorialActivity extends Activity {
	private Gallery mGallery;
	private GalleryAdapter mAdapter = null;
	private boolean isFromTabCapure;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		
		setContentView(R.layout.tutorial);
		// Defaults to false when the extra is absent.
		isFromTabCapure = getIntent().getBooleanExtra("isFromTabCapure", false);
		
		mGallery = (Gallery)findViewById(R.id.tutorialView);
		mAdapter = new GalleryAdapter(this);
		mGallery.setAdapter(mAdapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{ 
	    if ( keyCode == KeyEvent.KEYCODE_BACK)
	    { 
	    	if (isFromTabCapure) {
	    		thisApp.saveShowHelpVersion();
			}
	    	finish();   
	    } 
	    
	    // The key still goes to the default handling after finish.
	    return super.onKeyDown(keyCode, keyEvent);   
	} 
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	class GalleryAdapter extends BaseAdapter
	{
		private LayoutInflater mLayoutInflater = null;
		private ViewHolder mHolder;
		/**
		 * Holds one entry, so getCount returns 1 and position 0 is also the last position.
		 */
		private int imageRes[] = 
		{
			R.drawable.help_01
		};
		
		public GalleryAdapter(Context context)
		{
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return imageRes.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Views are recycled through a ViewHolder stored as the tag; new views get full-size
		 * Gallery layout params and the shared help background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				mHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.tutorial_item, null);
				mHolder.mLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout);
				mHolder.mLayout.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
				mHolder.mImageView = (ImageView)convertView.findViewById(R.id.imageview);
				mHolder.mImageView.setBackgroundResource(R.drawable.bg_help);
				convertView.setTag(mHolder);
			}
			else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			mHolder.mImageView.setImageResource(imageRes[position]);
			
			// The close-on-tap listener is set on the whole Gallery once the last position is
			// bound; with the single image here, binding position 0 (0 == 1 - 1) enables it at
			// once.
			if(position == getCount()-1)
			{
				mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> adapterView, View itemView,
							int itemPosition, long itemId) {
						
						if (isFromTabCapure) {
				    		thisApp.saveShowHelpVersion();
						}
						TutorialActivity.this.finish();
					}
				});
			}
			
			return convertView;
		}
		
	}
	
	static class ViewHolder
	{
		LinearLayout mLayout;
		ImageView mImageView;
	}
}
