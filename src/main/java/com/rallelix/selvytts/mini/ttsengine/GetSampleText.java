/*
 * Activity with no UI that answers a sample-text request. It reads the "language", "country" and
 * "variant" extras and looks up a sample sentence from string resources. It returns the sentence
 * as the "sampleText" extra with a TextToSpeech status as the result code, then finishes at once.
 * initExampleInfo fills the lookup map in onCreate before getExample reads it.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class GetSampleText extends Activity {
	
	private static final String TAG = "GetSampleText";
	/**
	 * Rebuilt by every onCreate from the application context and read only afterwards by
	 * getExample.
	 */
	private static HashMap<String, String> mExampleInfo = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Constant.ANDROID_OS_DEBUG) Debug.waitForDebugger();
        
        initExampleInfo(this.getApplicationContext());
        
        // Stays LANG_AVAILABLE (0) unless the lookup fails. When no language extra arrives, the
        // result is still LANG_AVAILABLE and the data carries no sampleText.
        int sampleTextResult = TextToSpeech.LANG_AVAILABLE;
        Intent returnData = new Intent();
        
        String language = null;
        String country = null;
        String variant = null;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            language = bundle.getString("language");
            country = bundle.getString("country");
            // variant is only logged and takes no part in the lookup.
            variant = bundle.getString("variant");
        }
        
        if (Constant.DEBUG) Log.d(TAG, "Current lang: " + language + ", country: " + country + ", variant: " + variant);
        if (language == null) {
        	if (Constant.DEBUG) Log.e(TAG, " getIntent failed" );
        } else {
	        // The key is always "language-country", e.g. "eng-USA"; a null country yields
	        // "eng-null". An unmapped key gives null, and like an empty text it is reported as
	        // LANG_NOT_SUPPORTED with an empty sampleText extra.
	        String sampleText = getExample(language + "-" + country);
	        try{
	        	if (sampleText == null || sampleText.isEmpty()) {
	        		sampleTextResult = TextToSpeech.LANG_NOT_SUPPORTED;
	        		returnData.putExtra("sampleText", "");
	        	} else {
	        		returnData.putExtra("sampleText", sampleText);
	        	}
	        	if (Constant.DEBUG) Log.d(TAG, sampleText);
	        }catch(NullPointerException e)  {
	        	e.printStackTrace();
	        }   
        }

        // The result code carries the language status and returnData carries the text; finish then
        // hands both to the caller without showing anything.
        setResult(sampleTextResult, returnData);
        
        finish(); 
	}
	
	private void initExampleInfo(Context context){
		// Both letter forms of a language, alone and with a country, map to the same string
		// resource; e.g. "en-US" and "eng-USA" both give the US English sample. The British,
		// Brazilian and Canadian entries exist only as language-country pairs.
		mExampleInfo = new HashMap<String, String>();
		mExampleInfo.put("ko", context.getString(R.string.kor_kor_sample));
		mExampleInfo.put("en", context.getString(R.string.eng_usa_sample));
		mExampleInfo.put("zh", context.getString(R.string.zho_chn_sample));
		mExampleInfo.put("ja", context.getString(R.string.jpn_jpn_sample));
		mExampleInfo.put("es", context.getString(R.string.mexico_sample));
		
		mExampleInfo.put("kor", context.getString(R.string.kor_kor_sample));
		mExampleInfo.put("eng", context.getString(R.string.eng_usa_sample));
		mExampleInfo.put("zho", context.getString(R.string.zho_chn_sample));
		mExampleInfo.put("jpn", context.getString(R.string.jpn_jpn_sample));
		mExampleInfo.put("spa", context.getString(R.string.mexico_sample));
		
		mExampleInfo.put("kor-KOR", context.getString(R.string.kor_kor_sample));
		mExampleInfo.put("eng-USA", context.getString(R.string.eng_usa_sample));
		mExampleInfo.put("zho-CHN", context.getString(R.string.zho_chn_sample));
		mExampleInfo.put("jpn-JPN", context.getString(R.string.jpn_jpn_sample));
		mExampleInfo.put("spa-MEX", context.getString(R.string.mexico_sample));
		mExampleInfo.put("eng-GBR", context.getString(R.string.eng_gbr_sample));
		mExampleInfo.put("por-BRA", context.getString(R.string.por_bra_sample));
		mExampleInfo.put("fra-CAN", context.getString(R.string.fra_can_sample));
		
		mExampleInfo.put("ko-KR", context.getString(R.string.kor_kor_sample));
		mExampleInfo.put("en-US", context.getString(R.string.eng_usa_sample));
		mExampleInfo.put("zh-CN", context.getString(R.string.zho_chn_sample));
		mExampleInfo.put("ja-JP", context.getString(R.string.jpn_jpn_sample));
		mExampleInfo.put("es-MX", context.getString(R.string.mexico_sample));
		mExampleInfo.put("en-GB", context.getString(R.string.eng_gbr_sample));
		mExampleInfo.put("pt-BR", context.getString(R.string.por_bra_sample));
		mExampleInfo.put("fr-CA", context.getString(R.string.fra_can_sample));
		
	}
	
	private String getExample(String key){
		return mExampleInfo.get(key);
	}

}
