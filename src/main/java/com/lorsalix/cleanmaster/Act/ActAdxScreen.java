/*
 * Shows a full-screen ad image from the context that ActMain.screenAdCtx holds, and closes itself
 * after a three-second countdown or when the timer text is tapped. Tapping the image opens the
 * ad's URL and reports the click through ActMain.adxpand. ActMain must set screenAdCtx before this
 * starts, or the activity finishes at once.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.adx.Adxpand;

public class ActAdxScreen extends ActivityEx
{
	@Override
	public void onBackPressed()
	{
		// Back is ignored, so the countdown and the skip text are the only ways out.
		return;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_adx_screen);

		final Adxpand.AdxpandContext screenAdCtx = ActMain.screenAdCtx;
		
		if( screenAdCtx == null )
		{
			// 无下一步操作
			finish();
			return;
		}

		ImageView img = (ImageView)findViewById(R.id.img);
		// The bitmap list must hold at least one entry, since only the first is read.
		img.setImageBitmap(screenAdCtx.bmps.get(0));
		
		final TextView timerText = (TextView)findViewById(R.id.timer);
		final CountDownTimer timer = new CountDownTimer(3000, 1000)
		{
		     @Override
		     public void onTick(long millisUntilFinished)
		     {
		    	 // Adding one to the whole seconds rounds up, so 2500 ms left gives 2 + 1 and
		    	 // shows "3s".
		    	 timerText.setText(String.format("%ss\n跳过", String.valueOf(millisUntilFinished / 1000 + 1)));
		     }

		     @Override
		     public void onFinish()
		     {
					finish();
		     }
		};
		timer.start();
		
		img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse(screenAdCtx.acturl);  
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				// The timer keeps running here, so this screen still finishes when the countdown
				// ends.
				startActivity(intent);
				
				ActMain.adxpand.clickAD(ActAdxScreen.this, screenAdCtx);
				ActMain.adxpand.clickTrack(screenAdCtx);
			}
		});

		timerText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancelling stops further ticks and the later onFinish call.
				timer.cancel();
				finish();
			}
		});

		return;
    }
}
