/*
 * Entry screen that starts the ad SDKs, picks one of ten promo images at random, fetches it and
 * its link in the background, then routes the Enter button. The download task saves the image to
 * the private file myImage, stores the link in fullString and clears isad when a fetch fails.
 * Enter then shows a ready Unity ad over Mainact, opens AActivity with the link and ad number, or
 * goes straight to Mainact. A privacy-policy link and a first-launch flag are also set up here.
 */
package com.teldalix.explorethat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import com.ralmera.RalmeRa;

public class MainActivity extends Activity implements IUnityAdsListener {


	String str;
	SharedPreferences prefs;
	
 	Boolean yourLocked;

	Bitmap adImage = null;
	TextView txtlink;
	Button btn_enter;
    /**
     * Chosen in onCreate as 1..10; it selects both the image URL and the analytics event, and is
     * passed on to AActivity.
     */
    int adNum=1;

	/**
	 * Written from the download thread; Enter opens AActivity only while this is still true.
	 */
	boolean isad=true;
	/**
	 * Volatile because the download task writes the fetched link on a background thread while the
	 * Enter handler reads it on the UI thread; until the fetch ends it holds this default.
	 */
	volatile String fullString = "http://promo-host.example/app/ads/indexad.php";
	boolean diditshow=false;
    /**
     * Set to false when the first-launch flag was already cleared by an earlier launch.
     */
    boolean isfirst=true;
    CountDownTimer cntdwn;

	public static int randInt(int min, int max) {

        Random rand = new Random();

		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", this);

        if(!getResources().getBoolean(R.bool.isTablet))
        RalmeRa.startRalmeRa(this);


        setContentView(R.layout.main_activity);
        // randInt(1,10) only yields values that cases 1 to 10 handle, so default is reached only
        // if that range changes.
        adNum = randInt(1,10);
        switch (adNum) {
            case 1:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad1.jpg");break;
            case 2:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad2.jpg");break;
            case 3:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad3.jpg");break;
            case 4:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad4.jpg");break;
            case 5:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad5.jpg");break;
            case 6:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad6.jpg");break;
            case 7:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad7.jpg");break;
            case 8:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad8.jpg");break;
            case 9:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad9.jpg");break;
            case 10:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad10.jpg");break;
            default:new DownloadImageTask().execute("http://promo-host.example/app/ads/ad1.jpg");break;
        }
        txtlink = findViewById(R.id.textLink);
        txtlink.setPaintFlags(txtlink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        txtlink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://policy-host.example/policy/"));
                startActivity(i);
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE) ;

        if (sharedPreferences.getBoolean("my_first_time", true)) {
            // the app is being launched for the first time
            Log.d("Comments", "First time");
            // commit writes synchronously, so the flag is already false on disk when the next
            // launch reads it.
            sharedPreferences.edit().putBoolean("my_first_time", false).commit();
        }
        else
            isfirst=false;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        yourLocked = prefs.getBoolean("locked",true);

        btn_enter  = findViewById(R.id.button);

        btn_enter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

				// A ready Unity ad takes priority; Mainact is started first so it remains once the
				// ad closes.
				if(UnityAds.isReady())
                {
                    Intent n = new Intent(MainActivity.this, Mainact.class);
                    startActivity(n);
                    UnityAds.show(MainActivity.this);
                }
                else if (isad)
                {

                    // AActivity receives fullString as it is at click time; if the link fetch has
                    // not finished, the default URL is sent.
                    Intent i = new Intent(MainActivity.this, AActivity.class);
                    i.putExtra("link", fullString);
					i.putExtra("ad_num",adNum);
                    startActivity(i);

					// The event name follows adNum, so the shown-event number matches the image
					// that was downloaded.
					switch(adNum) {

						case 1:YandexMetrica.reportEvent("ad1_show");break;
						case 2:YandexMetrica.reportEvent("ad2_show");break;
						case 3:YandexMetrica.reportEvent("ad3_show");break;
						case 4:YandexMetrica.reportEvent("ad4_show");break;
						case 5:YandexMetrica.reportEvent("ad5_show");break;
						case 6:YandexMetrica.reportEvent("ad6_show");break;
						case 7:YandexMetrica.reportEvent("ad7_show");break;
						case 8:YandexMetrica.reportEvent("ad8_show");break;
						case 9:YandexMetrica.reportEvent("ad9_show");break;
						case 10:YandexMetrica.reportEvent("ad10_show");break;
						default:YandexMetrica.reportEvent("ad1_show");break;
					}

                }
                else
                {
                    Intent n = new Intent(MainActivity.this, Mainact.class);
                    startActivity(n);
                }

                // Every branch finishes this screen, so Back from the next screen does not return
                // here.
                finish();
            }
        });
    }

	@Override
	public void onBackPressed() {
		// StartApp gets the back press before the default handling finishes the activity.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Network work runs off the UI thread. onPostExecute does nothing, so results reach the rest
	 * of the app only through adImage, the myImage file, fullString and isad.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];

            try (InputStream in = new URL(urlDisplay).openStream()) {
                adImage = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
				// On failure adImage keeps its previous value, which is null on the first run.
				isad = false;
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            // Called even after a failed download; with a null bitmap, compress throws inside
            // createImageFromBitmap, which catches it and returns null.
            createImageFromBitmap(adImage);

            URL url;
            try {
                url = new URL("http://promo-host.example/app/ads/linkad.txt");

                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()))) {
                    // the link is read whole before Enter can pass it on
                    String link = "";
                    // Lines are joined with no separator, so a link split over two lines becomes
                    // one string; str is the shared field, not a local.
                    while ((str = in.readLine()) != null)
                        link = link + str;
                    fullString = link;
                }
            } catch (MalformedURLException e) {
				isad = false;
            } catch (IOException e) {
				isad = false;
            }
            return adImage;

        }

		@Override
		protected void onPostExecute(Bitmap result) {

		}
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 100 into the private file myImage, the name
     * AActivity opens, overwriting any earlier copy. Returns the name, or null if any exception
     * occurs.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "myImage";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,100, bytes);
            FileOutputStream fo = openFileOutput(fileName, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * These callbacks are required by IUnityAdsListener but take no action; the Enter handler
     * checks UnityAds.isReady directly instead.
     */
    @Override
    public void onUnityAdsReady(String s) {

    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }
}
