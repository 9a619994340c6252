/*
 * Shows a full-screen ad image and its link. The image comes from the app-private file myImage
 * that MainActivity writes; the link and ad number arrive as Intent extras. Tapping the image
 * opens Mainact, then the link, records a click event and closes. Tapping the underlined text only
 * opens Mainact and closes.
 */
package com.teldalix.explorethat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class AActivity extends Activity {
	
	TextView txtNo;
	String str;
	ImageView imgAd;
	Bitmap bitmap;
	int ad_num = 0;
	String fullString = "http://games-host.example/app/ads/indexad.php";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ad);


        Intent intent = getIntent();
        // This extra is only a fallback: if myImage opens, bm becomes whatever decodeStream
        // returns, which is null for undecodable data.
        Bitmap bm = intent.getParcelableExtra("BitmapImage");
        // Replaces the default URL even when the extra is absent, so the value always comes from
        // the caller.
        fullString=intent.getStringExtra("link");
		// Defaults to 0 when absent, which makes the click event clicked_0.
		ad_num = intent.getIntExtra("ad_num",0);

        try (FileInputStream fis = this.openFileInput("myImage")) {
            bm = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }

		txtNo = findViewById(R.id.textad);
		imgAd = findViewById(R.id.image1);

		imgAd.setImageBitmap(bm);

		imgAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Mainact is started before the browser Intent, so it sits beneath the browser and
				// shows when the user comes back.
				Intent i = new Intent(AActivity.this, Mainact.class);
				startActivity(i);

				Intent newi = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(fullString));
				startActivity(newi);

                YandexMetrica.reportEvent("clicked_"+ad_num);
				finish();
			}
		});

		txtNo.setPaintFlags(txtNo.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		txtNo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				Intent i = new Intent(AActivity.this, Mainact.class);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Returns a value in min..max inclusive; for min=1, max=10, nextInt(10) gives 0..9, and adding
	 * 1 gives 1..10.
	 */
	public static int randInt(int min, int max) {

		// Usually this can be a field rather than a method variable
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}
}
