/*
 * Holds one recording setting and turns it into display strings for the UI. The setting covers
 * sample rate, channel mask, output format, gain, silence threshold, noise suppression, echo
 * removal and a selection flag. put stores it through ProfileContract, inserting when the id is
 * negative and updating otherwise, and delete removes the stored row. setFormat keeps rate and
 * channel consistent with the chosen format, so it should run before setRate and setChanel when
 * both are set.
 */
package com.mivavan.soundrecorder.model;

import android.content.Context;
import android.media.AudioFormat;

import com.mivavan.soundrecorder.database.DbHelper;
import com.mivavan.soundrecorder.database.ProfileContract;
import com.mivavan.soundrecorder.recorder.OutputFormat;
import com.mivavan.soundrecorder.util.ProfileUtil;
import com.hootapps.soundrecorder.R;

public class Profile extends BaseModel {
    private String name;
    private int rate;
    private float gain;
    private boolean noiseSuppressor;
    private boolean removeEcho;
    private int silence;
    private int chanel;
    private OutputFormat format;
    private boolean isSelected;

    /**
     * The id of -1 marks a profile not yet stored; defaults are unity gain, no silence skip, 44100
     * Hz stereo WAV.
     */
    public Profile()
    {
        this.id = -1;
        this.name = "";
        this.gain = 1.0f;
        this.silence = 0;
        this.rate = 44100;
        this.chanel = AudioFormat.CHANNEL_IN_STEREO;
        this.format = OutputFormat.WAV;
        this.isSelected = false;
    }

    public void delete(Context context) {
        // Only positive ids are deleted from the database; an unstored profile has no row to
        // remove.
        if(getId() > 0) {
            ProfileContract contract = DbHelper.getProfileContract(context);
            contract.delete(getId());
        }
    }

    /**
     * Copies the id as well, so put on the copy updates the same row; the selection flag is not
     * copied and stays false.
     */
    public Profile duplicate(){
        Profile profile = new Profile();
        profile.id = this.id;
        profile.name = this.name;
        profile.gain = this.gain;
        profile.silence = this.silence;
        profile.rate = this.rate;
        profile.chanel = this.chanel;
        profile.format = this.format;
        profile.noiseSuppressor = this.noiseSuppressor;
        profile.removeEcho = this.removeEcho;

        return profile;
    }

    /**
     * Copies the same fields as duplicate, leaving this object's selection flag unchanged.
     */
    public void from(Profile profile){
        this.id = profile.id;
        this.name = profile.name;
        this.gain = profile.gain;
        this.silence = profile.silence;
        this.rate = profile.rate;
        this.chanel = profile.chanel;
        this.format = profile.format;
        this.noiseSuppressor = profile.noiseSuppressor;
        this.removeEcho = profile.removeEcho;
    }

    public int getChanel() {
        return chanel;
    }

    public String getChanelDisplay(Context context) {
        // Any channel value other than the stereo mask is shown as mono.
        return chanel == AudioFormat.CHANNEL_IN_STEREO ? context.getString(R.string.stereo) : context.getString(R.string.mono);
    }

    public OutputFormat getFormat(){
        return format;
    }

    public String getFormatDisplay(Context context){
        // Default used if the switch matches no case.
        int res = R.string.wav_name;
        switch (format){
            case WAV:
                res = R.string.wav_name;
                break;
            case AAC:
                res = R.string.aac_name;
                break;
            case MP3:
                res = R.string.mp3_name;
                break;
            case THREE_GPP:
                res = R.string.three_gpp_name;
                break;
            case AMR:
                res = R.string.amr_name;
                break;
            case FLAC:
                res = R.string.flac;
                break;
					 case MP4:
					 		res = R.string.mp4_name;
							break;
        }
        return context.getString(res);
    }

    public String getFormatGain(Context context){
        // Gain is shown only when it lies outside 0.95 to 1.05: 1.5 gives 1.5 followed by the gain
        // label, while 1.0 gives an empty string.
        return (0.95 > gain || gain > 1.05) ? String.format("%.1f %s", gain, context.getString(R.string.gain)) : "";
    }

    public String getFormatSilence(Context context){
        String text = "";
        // Any positive silence value shows the same skip label; the amount itself is not shown.
        if(silence > 0)
        {
            text = String.format("%s", context.getString(R.string.skip_silence));
        }
        return text;
    }

    public float getGain() {
        return gain;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    public String getRateDisplay() {
        return String.format("%sHz", rate);
    }

    public String getShortFormatDisplay(Context context){

        int res = R.string.wav_short_name;
        switch (format){
            case WAV:
                res = R.string.wav_short_name;
                break;
            case AAC:
                res = R.string.aac_short_name;
                break;
            case MP3:
                res = R.string.mp3_name;
                break;
            case THREE_GPP:
                res = R.string.three_gpp_short_name;
                break;
            case AMR:
                res = R.string.amr_short_name;
                break;
            case FLAC:
                res = R.string.flac;
                break;
					 case MP4:
					 		res = R.string.mp4;
							break;
        }
        return context.getString(res);
    }

    public int getSilence() {
        return silence;
    }

    public String getSummary(Context context, boolean shortName){
        // Empty gain or silence parts still leave their separating spaces, so a profile at unity
        // gain with no silence skip ends in two trailing spaces.
        return String.format("%s %s %s %s %s", getRateDisplay(),
                shortName ? getShortFormatDisplay(context) : getFormatDisplay(context),
                getChanelDisplay(context),
                getFormatGain(context),
                getFormatSilence(context));
    }

    public boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public boolean isRemoveEcho() {
        return removeEcho;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void put(Context context){
        ProfileContract contract = DbHelper.getProfileContract(context);
        // A negative id means not stored yet: insert returns the new row id, which is kept so
        // later calls update instead.
        if(id < 0){
            setId(contract.insert(this));
        }else{
            contract.update(this);
        }
    }

    public void setChanel(int chanel) {
        this.chanel = chanel;
    }

    public void setFormat(OutputFormat format) {
        this.format = format;

        // If the current rate is not supported by the new format, the first supported rate is
        // used; the array must not be empty.
        int[] supportedRates = ProfileUtil.getSupportedRates(format);
        boolean found = false;
        for(int i = 0; i < supportedRates.length; i++){
            if(supportedRates[i] == rate){
                found = true;
            }
        }
        if(!found){
            rate = supportedRates[0];
        }

        // Same fallback for the channel mask: an unsupported channel becomes the format's first
        // supported one.
        int[] supportedChannels = ProfileUtil.getSupportedChannels(format);
        found = false;
        for(int i = 0; i < supportedChannels.length; i++){
            if(supportedChannels[i] == chanel){
                found = true;
            }
        }
        if(!found){
            chanel = supportedChannels[0];
        }

    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNoiseSuppressor(boolean noiseSuppressor) {
        this.noiseSuppressor = noiseSuppressor;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRemoveEcho(boolean removeEcho) {
        this.removeEcho = removeEcho;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSilence(int silence) {
        this.silence = silence;
    }
}
