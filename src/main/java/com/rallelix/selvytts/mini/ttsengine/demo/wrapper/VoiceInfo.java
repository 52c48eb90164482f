/*
 * Holds one voice's descriptive data: a locale code and index, a variant name and index, a
 * resource flag and gender, text fields, a presence flag and a size string. All eleven values are
 * set once by the constructor and exposed only through getters, so an instance never changes after
 * creation.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.wrapper;

public class VoiceInfo {
    private String mLocaleCode;
    private int mLocaleIdx;
    private int mResFlag;
    private String mVariant;
    private int mVariantIdx;
    private int mResGender;
    private String mCharacter;
    private String mMainIntro;
    private String mSimpleIntro;
    private boolean mSpkExists;
    private String mVoiceSize;

    /**
     * Arguments are stored as passed, with no checks, so nulls and any int values are kept
     * unchanged.
     */
    public VoiceInfo(String localeCode, int localeIdx, int resFlag, String variant, int variantIdx, int resGender, String character, String mainIntro, String simpleIntro, boolean spkExists, String voiceSize) {
        mLocaleCode = localeCode;
        mLocaleIdx = localeIdx;
        mResFlag = resFlag;
        mVariant = variant;
        mVariantIdx = variantIdx;
        mResGender = resGender;
        mCharacter = character;
        mMainIntro = mainIntro;
        mSimpleIntro = simpleIntro;
        mSpkExists = spkExists;
        mVoiceSize = voiceSize;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public int getLocaleIdx() {
        return mLocaleIdx;
    }


    public int getResFlag() {
        return mResFlag;
    }


    public String getVariant() {
        return mVariant;
    }

    public int getVariantIdx() {
        return mVariantIdx;
    }

    public int getResGender() {
        return mResGender;
    }

    public String getCharacter() {
        return mCharacter;
    }

    public String getMainIntro() {
        return mMainIntro;
    }

    public String getSimpleIntro() {
        return mSimpleIntro;
    }

    public boolean isSpkExists() {
        return mSpkExists;
    }

    public String getVoiceSize() {
        return mVoiceSize;
    }
}
