/*
 * Reads and writes the app's stored preferences: each getter returns the value under a fixed key,
 * or the given default when that key was never written, and each setter writes one key with
 * apply(). The key strings are what is kept on disk, so renaming one sends the stored value back
 * to its default. apply() changes the shared in-memory copy at once and writes the file in the
 * background, so a read right after a write already sees the new value.
 */
package tv.danmaku.ijk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored choices, kept in one SharedPreferences file. Each value is read and written
 * straight through, so every instance sees the same values.
 */
public class Settings {
    private final SharedPreferences prefs;

    public Settings(Context context) {
        // The application context keeps this object from holding an activity, so a Settings may
        // outlive the screen that made it.
        prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // 0 means no launch has been recorded yet.
    public long getFirstTimeLaunch() {
        return prefs.getLong("first_time_launch", 0L);
    }

    public void setFirstTimeLaunch(long time) {
        // Each setter makes its own edit, so setting several values queues several file writes.
        prefs.edit().putLong("first_time_launch", time).apply();
    }

    // 0 is the grid, 1 the list.
    public int getGalleryListMode() {
        return prefs.getInt("gallery_list_mode", 0);
    }

    public void setGalleryListMode(int mode) {
        // Values are not range-checked; any int is stored as given.
        prefs.edit().putInt("gallery_list_mode", mode).apply();
    }

    // 0 asks, 1 resumes, 2 plays from the start.
    public int getResumeMode() {
        return prefs.getInt("resume_mode", 0);
    }

    public void setResumeMode(int mode) {
        prefs.edit().putInt("resume_mode", mode).apply();
    }

    // 0 follows the sensor, 1 landscape, 2 portrait.
    public int getOrientationMode() {
        return prefs.getInt("orientation_mode", 0);
    }

    public void setOrientationMode(int mode) {
        prefs.edit().putInt("orientation_mode", mode).apply();
    }

    public int getNotchMode() {
        return prefs.getInt("notch_mode", 0);
    }

    public void setNotchMode(int mode) {
        prefs.edit().putInt("notch_mode", mode).apply();
    }

    public boolean getDoubleBack() {
        return prefs.getBoolean("double_back", false);
    }

    public void setDoubleBack(boolean doubleBack) {
        prefs.edit().putBoolean("double_back", doubleBack).apply();
    }

    public boolean getKeepScreenInFloat() {
        return prefs.getBoolean("keep_screen_in_float", false);
    }

    public void setKeepScreenInFloat(boolean keep) {
        prefs.edit().putBoolean("keep_screen_in_float", keep).apply();
    }

    // In sp.
    public int getSubtitleSize() {
        // 20 is used until a size is stored.
        return prefs.getInt("subtitle_size", 20);
    }

    public void setSubtitleSize(int size) {
        prefs.edit().putInt("subtitle_size", size).apply();
    }

    public boolean getIgnoreNoMedia() {
        return prefs.getBoolean("ignore_no_media", false);
    }

    public void setIgnoreNoMedia(boolean ignore) {
        prefs.edit().putBoolean("ignore_no_media", ignore).apply();
    }

    // 1 sorts the folders by title.
    public int getFoldersSortId() {
        return prefs.getInt("folders_sort_id", 1);
    }

    // 0 chromecast, 1 allcast, 2 localcast, 3 xcast.
    public int getCastMode() {
        return prefs.getInt("cast_mode", 0);
    }

    public void setCastMode(int mode) {
        prefs.edit().putInt("cast_mode", mode).apply();
    }

    // In seconds; a positive shift shows each caption later.
    public float getSubtitleShift() {
        // Each key must be read with the type it was written with; SharedPreferences throws
        // ClassCastException when, say, an int is stored under a float key.
        return prefs.getFloat("subtitle_shift", 0F);
    }

    public void setSubtitleShift(float shift) {
        prefs.edit().putFloat("subtitle_shift", shift).apply();
    }

    // An index into R.array.aspect_ratio.
    public int getAspectId() {
        return prefs.getInt("aspect_id", 0);
    }

    public void setAspectId(int id) {
        prefs.edit().putInt("aspect_id", id).apply();
    }

    public boolean getXCastHintShown() {
        return prefs.getBoolean("xcast_hint_shown", false);
    }

    public void setXCastHintShown(boolean shown) {
        prefs.edit().putBoolean("xcast_hint_shown", shown).apply();
    }

    // 1 to 100.
    public void setBrightness(int brightness) {
        prefs.edit().putInt("brightness", brightness).apply();
    }

    public int getPlayerCount() {
        return prefs.getInt("player_count", 0);
    }

    public void setPlayerCount(int count) {
        prefs.edit().putInt("player_count", count).apply();
    }

    public String getSelectedLangIso3() {
        // Defaults to English as a three-letter ISO 639-2 code.
        return prefs.getString("selected_lang_iso3", "eng");
    }

    public void setSelectedLangIso3(String iso3) {
        prefs.edit().putString("selected_lang_iso3", iso3).apply();
    }

    public String getOpenSubtitleUser() {
        return prefs.getString("open_subtitle_user", "");
    }

    public void setOpenSubtitleUser(String user) {
        prefs.edit().putString("open_subtitle_user", user).apply();
    }

    public String getOpenSubtitleP() {
        return prefs.getString("open_subtitle_p", "");
    }

    public void setOpenSubtitleP(String password) {
        prefs.edit().putString("open_subtitle_p", password).apply();
    }

    public String getOpenSubtitleToken() {
        return prefs.getString("open_subtitle_token", "");
    }

    public void setOpenSubtitleToken(String token) {
        prefs.edit().putString("open_subtitle_token", token).apply();
    }

    // The OpenSubtitles XML-RPC address.
    public String getOpenSubtitleUrl() {
        return prefs.getString("open_subtitle_url", "https://api.opensubtitles.org:443/xml-rpc");
    }

    public void setOpenSubtitleUrl(String url) {
        prefs.edit().putString("open_subtitle_url", url).apply();
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void setRated() {
        // Only ever writes true; no method here clears the flag.
        prefs.edit().putBoolean("rated", true).apply();
    }

    // In milliseconds.
    public long getTimeVideoWatched() {
        return prefs.getLong("time_video_watched", 0L);
    }

    public void setTimeVideoWatched(long time) {
        prefs.edit().putLong("time_video_watched", time).apply();
    }

    // 0 means the user never chose later.
    public long getRateLaterTime() {
        return prefs.getLong("rate_later_time", 0L);
    }

    public void setRateLaterTime(long time) {
        prefs.edit().putLong("rate_later_time", time).apply();
    }

    // 0 is the hard decoder and 1 the soft decoder, the indices of AudioTrackPopup.
    public int getDecoder() {
        // IjkPlayerControl.showDecoderPopup reads this to preselect the current decoder and writes
        // the user's choice through setDecoder.
        return prefs.getInt("decoder", 0);
    }

    public void setDecoder(int decoder) {
        prefs.edit().putInt("decoder", decoder).apply();
    }

    // The player's ad server, from which PlayerAdController builds the image URLs.
    public String getAdServerUrl() {
        return prefs.getString("ad_server_url", "http://ads.example");
    }

    public void setAdServerUrl(String url) {
        prefs.edit().putString("ad_server_url", url).apply();
    }
}
