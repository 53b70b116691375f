/*
 * Fetches ad descriptions from an ad server and turns them into HTML for banner slots or into
 * media URLs for pre-roll playback. Each public getter starts a worker thread that calls
 * getAdJson, parses the JSON reply and writes into a result array. It then joins that thread, so
 * the caller blocks and gets the result synchronously. The request URL is built from the passed
 * GlobalAppClass, with mode, position, geo and genre values read through gac.ads. All three
 * getters share the getAdThread field, and each call interrupts and replaces whatever thread it
 * holds.
 */
package com.privivik.player;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertising {
    /**
     * Sent together with adTypePos as a single "block|type" parameter, so the defaults produce
     * "adTypePos=1|1".
     */
    public int adBlockPos = 1;
    /**
     * Worker for the most recent request; overwritten by every getter call.
     */
    private Thread getAdThread;
    public int adTypePos = 1;
    /**
     * Compared with "SEQ" in getBanner and getAdJson, so it must be non-null before either runs.
     */
    public String adMode;
    public String adRequestJsString;
    public String genre;
    public String geoCTCode;
    public String geoDMACode;
    public int prbDisplayFor = 10;
    public int allowPrerollSkip = -1;
    public int bnrDisplayFor = 30;
    public Boolean enableServerSideAra = false;
    public String araRejoinPriority = "SPT";

    /**
     * Returns a full HTML page for a banner, the marker "resetToADN" when the server says to leave
     * SEQ mode, or null when nothing is filled or the join is interrupted.
     */
    public String getBanner(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getBanner()");
        // A one-slot array lets the anonymous Runnable hand back a value, since captured locals
        // must be effectively final; it is read only after join.
        final String[] result = new String[1];
        if (this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }
        this.getAdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String adJson = getAdJson(gac, "bnr");
                    if (adJson != null) {
                        JSONObject jAds = new JSONObject(adJson);
                        // With adMode "SEQ" and a reply mode of "ADN", the marker wins over any
                        // filled assets.
                        if (adMode.equals("SEQ") && jAds.getString("playerAdvertisingMode").equals("ADN")) {
                            result[0] = "resetToADN";
                        } else if (Integer.parseInt(jAds.getString("filledAssetCount")) > 0) {
                            Log.d("CIRRUSDEBUG", "BNR found... displaying");
                            // Each comma-separated key names an entry in adCampaignAssets. For
                            // "a,b" with both entries of type BNR, b is processed last and its
                            // HTML overwrites a's.
                            String[] assetTypes = jAds.getString("filledAssetTypes").split(",");
                            for (String a : assetTypes) {
                                String mediaType = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaType");
                                if (mediaType.equals("BNR")) {
                                    String mediaSrc = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaSRC");
                                    String mediaLink = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("link");
                                    String mediaCode = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("bannerCode");
                                    // Raw bannerCode takes precedence over an image. If both it
                                    // and mediaSRC are empty, this asset leaves the result
                                    // unchanged.
                                    if (!mediaCode.equals("")) {
                                        result[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'>" + mediaCode + "</body></html>";
                                    } else if (!mediaSrc.equals("")) {
                                        // Link and image source are HTML-escaped so quotes in them
                                        // cannot end the attribute; the banner code above is
                                        // inserted as is.
                                        result[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + TextUtils.htmlEncode(mediaLink) + "'><img src='" + TextUtils.htmlEncode(mediaSrc) + "' width='100%' height='100%'></a></body></html>";
                                    }
                                }
                            }
                        } else if (adMode.equals("SEQ")) {
                            result[0] = "resetToADN";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        this.getAdThread.start();
        try {
            // Blocks the caller until the worker ends; an interruption here falls to the catch and
            // returns null.
            this.getAdThread.join();
            return result[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Like getBanner but with no mode reset and no bannerCode path. Only image banners are built,
     * the last BNR asset wins, and null means none was found.
     */
    public String getPrb(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getPrb()");
        final String[] result = new String[1];
        if (this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }
        this.getAdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String adJson = getAdJson(gac, "prb");
                    if (adJson != null) {
                        JSONObject jAds = new JSONObject(adJson);
                        if (Integer.parseInt(jAds.getString("filledAssetCount")) > 0) {
                            Log.d("CIRRUSDEBUG", "PRB found... displaying");
                            String[] assetTypes = jAds.getString("filledAssetTypes").split(",");
                            for (String a : assetTypes) {
                                String mediaType = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaType");
                                if (mediaType.equals("BNR")) {
                                    String mediaSrc = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaSRC");
                                    result[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + TextUtils.htmlEncode(jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("link")) + "'><img src='" + TextUtils.htmlEncode(mediaSrc) + "' width='100%' height='100%'></a></body></html>";
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        this.getAdThread.start();
        try {
            this.getAdThread.join();
            return result[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns three slots: companion banner HTML, audio URL and video URL, in that order. A slot
     * stays null when its media type is absent, and the array itself is null only if the join
     * fails.
     */
    public String[] getPrvPra(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getPrvPra()");
        final String[] result = new String[3];
        if (this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }
        this.getAdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One request asks for both video and audio pre-rolls.
                    String adJson = getAdJson(gac, "prv,pra");
                    if (adJson != null) {
                        JSONObject jAds = new JSONObject(adJson);
                        if (Integer.parseInt(jAds.getString("filledAssetCount")) > 0) {
                            String[] assetTypes = jAds.getString("filledAssetTypes").split(",");
                            for (String a : assetTypes) {
                                String mediaType = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaType");
                                if (mediaType.equals("BNR")) {
                                    Log.d("CIRRUSDEBUG", "PRA companion banner found... displaying");
                                    String mediaSrc = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaSRC");
                                    result[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + TextUtils.htmlEncode(jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("link")) + "'><img src='" + TextUtils.htmlEncode(mediaSrc) + "' width='100%' height='100%'></a></body></html>";
                                } else if (mediaType.equals("AUD")) {
                                    Log.d("CIRRUSDEBUG", "PRA found... playing");
                                    result[1] = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaSRC");
                                } else if (mediaType.equals("VID")) {
                                    String mediaSrc = jAds.getJSONObject("adCampaignAssets").getJSONObject(a).getString("mediaSRC");
                                    Log.d("CIRRUSDEBUG", "PRV found... playing: " + mediaSrc);
                                    result[2] = mediaSrc;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.getAdThread.start();
        try {
            this.getAdThread.join();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Performs a blocking GET and returns the body with each line ending in "\n", or null on any
     * exception. This includes error status codes, because getInputStream throws for them.
     */
    public String getAdJson(GlobalAppClass gac, String ctype) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            // Call sign, geo codes and genre pass through Util.encode, while mode, device type,
            // orientation and session id are inserted as they are. With adBlockPos 2 and adTypePos
            // 3, the URL carries "&adTypePos=2|3".
            String targetURL = gac.urls.adRequest + "?stationCallSign=" + Util.encode(gac.callSign) + "&playerAdvertisingMode=" + gac.ads.adMode + "&ctype=" + ctype + "&adTypePos=" + gac.ads.adBlockPos + "|" + gac.ads.adTypePos + "&externalProvider=&geoCTCode=" + Util.encode(gac.ads.geoCTCode) + "&geoDMACode=" + Util.encode(gac.ads.geoDMACode) + "&sGenre=" + Util.encode(gac.ads.genre) + "&deviceType=" + gac.deviceType + "&deviceOrientation=" + gac.deviceOrientation + "&appVer=10&playSessionID=" + gac.playSessionId;
            // Only banner requests add these parameters, plus a SEQ-only flag when adMode is
            // "SEQ".
            if (ctype.equals("bnr")) {
                targetURL = targetURL + "&requestAssetType=M2&cGeoLocationLevel=1&dspvenue=mobile";
                if (gac.ads.adMode.equals("SEQ")) {
                    targetURL = targetURL + "&getAdModeFromSEQonly=true";
                }
            }
            Log.d("CIRRUSDEBUG", "Ad request URL = " + targetURL);
            urlConnection = (HttpURLConnection) new URL(targetURL).openConnection();
            // Connecting longer than 5 s or stalling a read for 10 s throws, so the method returns
            // null.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    buffer.append(line + "\n");
                } else {
                    // readLine gives null at end of stream; the finally block below still runs
                    // before the text is returned.
                    return buffer.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the null path, releasing the connection and then the
            // reader.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
