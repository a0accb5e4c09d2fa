/*
 * Copies bundled sound assets to external storage once, then brings a local sounds folder and a
 * local pictures folder up to date with two remote listing pages, all on the IntentService worker
 * thread. For each listing it fetches the page, takes the semicolon-separated names from the
 * element with id "directoryContents", and downloads each name not already on disk from a base URL
 * into the matching folder. Results leave through local broadcasts, toasts posted to the main
 * thread by CheckData, and hits sent through HelperFunctions. SharedPreferences records asset
 * installation, the last sync time, attempt counts and shown-once flags. On Android O and later,
 * onStartCommand posts a foreground notification that finishInstallation removes after a
 * successful sync.
 */
package com.caldatra.basealarmclock;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Each intent runs onHandleIntent once, in order, on the service's worker thread, so the mutable
 * fields below are only touched from that thread apart from the toast Runnable.
 */
public class DownloadDirectoryIntentService extends IntentService {

    /**
     * Intent extra keys; the caller puts listing URLs, output folder paths and base URLs under
     * these names, and onHandleIntent reads them back.
     */
    static String URL_PICTURES_INPUT = "urlPicturesInput";
    static String FILE_PICTURES_OUTPUT = "filePicturesOutput";
    static String URL_SOUNDS_INPUT = "urlSoundsInput";
    static String FILE_SOUNDS_OUTPUT = "fileSoundsOutput";
    static String WEBPAGE_IMAGE_BASE_URL = "webPageImageBaseUrl";
    static String WEBPAGE_SOUND_BASE_URL = "webPageSoundBaseUrl";
    /**
     * Boolean extra; when true the whole run is replaced by an immediate success broadcast.
     */
    static String DOWNLOAD_INTENT_SKIP = "skip";
    /**
     * Shared by the foreground notification, its PendingIntent request code and the cancel in
     * finishInstallation, so all three refer to the same notification.
     */
    static final int foregroundID_Download = 876;
    /**
     * Holds whichever HTTP connection was opened last; installMedia's finally disconnects it, and
     * getWebpage replaces it, so after an unknown-host probe the finally closes the probe's
     * connection.
     */
    HttpURLConnection urlConnection;
    String urlPicturesInput;
    File filePicturesOutput;
    String urlSoundsInput;
    File fileSoundsOutput;
    String webPageImageBaseUrl;
    String webPageSoundBaseUrl;
    Context appContext;
    /**
     * Built in onHandleIntent before any toast can be requested; showProgressToastHit depends on
     * it being set.
     */
    CheckData checkData;
    public static final String BROADCAST_FILE_DOWNLOADED = "BroadcastFileDownloaded";
    public static final String BC_EXTRA_FILENAME = "bc_extra_filename";
    /**
     * Set just before each download to the full local path; startDownload reads it as the target
     * and the error messages report it.
     */
    String fileNameTarget="No Target.";
    /**
     * Last URL passed to a download, kept so the catch blocks in installMedia can name the file
     * that was in flight.
     */
    String urlDownloadDebug="(none)";
    /**
     * Preference key counting failed runs; only the unknown-host handler increments it, and the
     * success message reports it.
     */
    String MyPREFS_DownloadAttemptsKey = "DownloadAttemptsKey";
    /**
     * Preference key that limits the success toast to the first successful sync; once true, later
     * successes still send a hit but show no toast.
     */
    String MyPREFS_DownloadCompleteShown = "DownloadCompleteShownKey";

    public DownloadDirectoryIntentService(String name) {
        super(name);
        appContext = getApplicationContext();
        checkData = new CheckData(appContext);

        MainLogger.debugLog("DDIS.constructor", "(Job) DDIS Instantiated!", Log.INFO);
    }

    public DownloadDirectoryIntentService() {
        super("DownloadDirectoryIntentService");

        MainLogger.debugLog("DDIS.constructor", "(Job) DDIS Instantiated!", Log.INFO);
    }

    public void updateFields(Context context,String _urlPicturesInput, File _filePicturesOutput, String _urlSoundsInput, File _fileSoundsOutput, String _webPageImageBaseUrl, String _webPageSoundBaseUrl) {
        appContext = context.getApplicationContext();
        urlPicturesInput = _urlPicturesInput; filePicturesOutput = _filePicturesOutput; urlSoundsInput = _urlSoundsInput; fileSoundsOutput = _fileSoundsOutput;
        webPageImageBaseUrl = _webPageImageBaseUrl; webPageSoundBaseUrl = _webPageSoundBaseUrl;
    }

    /**
     * Sets appContext and checkData first because every later step, including the error paths,
     * uses them, then reads all inputs from the intent extras into locals rather than from the
     * fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        appContext = getApplicationContext();
        checkData = new CheckData(appContext);

        MainLogger.debugLog("DDIS.onHandleIntent", "(Job) DDIS started!", Log.INFO);

        String urlPicturesInput = intent.getExtras().getString(URL_PICTURES_INPUT);
        File filePicturesOutput = new File(intent.getExtras().getString(FILE_PICTURES_OUTPUT));
        String urlSoundsInput = intent.getExtras().getString(URL_SOUNDS_INPUT);
        File fileSoundsOutput = new File(intent.getExtras().getString(FILE_SOUNDS_OUTPUT));
        String webPageImageBaseUrl = intent.getExtras().getString(WEBPAGE_IMAGE_BASE_URL);
        String webPageSoundBaseUrl = intent.getExtras().getString(WEBPAGE_SOUND_BASE_URL);
        // A skip request reports success without touching assets, network or preferences.
        boolean shouldSkip=intent.getBooleanExtra(DOWNLOAD_INTENT_SKIP, false);
        if (shouldSkip) {
            MainLogger.debugLog("DDIS.onHandleIntent", "(Job) DDIS got skip command!  Skipping download...", Log.INFO);
            reportDownloadComplete(true);
            return;
        }
        // Runs before the media sync; a failure inside installAssets is reported there but does
        // not stop installMedia from running next.
        installAssets();

        installMedia(urlPicturesInput, filePicturesOutput, urlSoundsInput, fileSoundsOutput, webPageImageBaseUrl, webPageSoundBaseUrl);
    }

    /**
     * Local broadcast with action "MyBroadcastRcvr" and boolean extra "isSuccess"; sent once per
     * run on success and on each failure path (installAssets can send one extra failure before
     * installMedia reports).
     */
    private void reportDownloadComplete(boolean isSuccess) {
        Intent intent = new Intent("MyBroadcastRcvr");
        intent.putExtra("isSuccess", isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent after each file is fully written, carrying the absolute target path under
     * BC_EXTRA_FILENAME.
     */
    private void reportSingleFileDownloaded(String targetPath) {
        Intent intent = new Intent(BROADCAST_FILE_DOWNLOADED);
        intent.putExtra(BC_EXTRA_FILENAME, targetPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public void onCreate() {

        super.onCreate();
        MainLogger.debugLog("DDIS.onCreate","(Job) DDIS onCreate Called!", Log.INFO);
    }

    /**
     * On O and later the service is promoted to the foreground before the base class queues the
     * intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainLogger.debugLog("DDIS.onStartCommand","(Job) DDIS onStartCommand Called!", Log.INFO);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SingletonHelper sh = SingletonHelper.getInstance();
            Intent i;
            // The notification's tap target follows what is playing: the alarm screen if its
            // player is active, else the details screen if that player is active, else the alarm
            // list.
            if (sh.getMediaPlayerAlarmScreen().isPlaying()) {
                i = new Intent(this, AlarmScreen.class);

            } else if (sh.getMediaPlayerDetailsScreen().isPlaying()) {
                i = new Intent(this, AlarmDetailsActivity.class);
            } else {
                i = new Intent(this, AlarmListActivity.class);
            }


            // addNextIntentWithParentStack adds the chosen activity's declared parents, so Back
            // from the opened screen follows the app's hierarchy.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addNextIntentWithParentStack(i);
            PendingIntent pi = taskStackBuilder.getPendingIntent(foregroundID_Download, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id "notify_002" must match the one deleted in finishInstallation;
            // recreating an existing channel with the same id leaves it in place.
            NotificationChannel mChannel = new NotificationChannel("notify_002", getString(R.string.download_status), NotificationManager.IMPORTANCE_DEFAULT);

            // A null sound makes the progress notification silent, so it never competes with an
            // alarm that is playing.
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);


            String mChannelID = mChannel.getId();

            final Notification notification = new Notification.Builder(getApplicationContext(), mChannelID)
                    .setContentTitle(getString(R.string.Downloading_Media__))
                    .setContentText(getString(R.string.Downloading_Media__))
                    .setSmallIcon(R.drawable.noti_icon_white_color)
                    .setColor(0xFFBB0000)
                    .setContentIntent(pi)
                    .setTicker(getString(R.string.Downloading_Media__))
                    .build();

            mNotificationManager.notify(foregroundID_Download, notification);


            startForeground(foregroundID_Download, notification);
        }

        // The base IntentService result decides restart behaviour and hands the intent to the
        // worker thread.
        return (super.onStartCommand(intent, flags, startId));

    }

    /**
     * Runs the sounds sync, then the pictures sync, then records success; any exception ends the
     * whole run in one of the catch blocks, so a failure in sounds means pictures are not
     * attempted. debugIterator keeps the listing index of the last file started and is put into
     * every error message.
     */
    private void installMedia(String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) {
        int debugIterator = 0;
        try {

            URL urlGetListing;

            // The existing names are read once, before any download, so the skip test compares
            // against the folder as it was when the run began.
            boolean soundDirExists = fileSoundsOutput.exists();
            String[] existingSounds;
            String[] status;

            if(soundDirExists){
                existingSounds = fileSoundsOutput.list(); // Only check filename.extension for exact match
            }
            else{
                existingSounds = new String[0];
                // A fresh folder has nothing to skip, so an empty array stands in for its listing.
                fileSoundsOutput.mkdir();
            }

            urlGetListing = new URL(urlSoundsInput);
            this.urlConnection = (HttpURLConnection) urlGetListing.openConnection();
            BufferedInputStream in1 = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader rd = new BufferedReader(new InputStreamReader(in1));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops line breaks, so the page becomes one line; the tag structure the
            // parser sees is unchanged.
            while ((inputStr = rd.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }

            String responseFull = responseStrBuilder.toString();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            StringReader sr = new StringReader(responseFull);
            is.setCharacterStream(sr);
            URI uri = urlGetListing.toURI();
            String uriAsString=uri.toString();
            // Everything through the first '>' is cut off before parsing; for "<?xml
            // version='1.0'?><html>…" the parser receives "<html>…". If there is no '>', indexOf
            // gives -1 and the whole text is kept.
            int endheader = responseFull.indexOf(">");
            responseFull = responseFull.substring(endheader+1,responseFull.length());


            // getBytes uses the platform default charset, which the parser then reads back from
            // the byte stream.
            Document doc = db.parse(new ByteArrayInputStream(responseFull.getBytes()));

            Element listing = doc.getElementById("directoryContents");
            String list = listing.getTextContent();

            // A list such as "a.mp3;;b.ogg;" splits into "a.mp3", "", "b.ogg"; split drops
            // trailing empties and the length test below skips the inner one.
            String[] allSoundsServer = list.split(";");


            for(int i=0;i<allSoundsServer.length; i++){
                String nextSound = allSoundsServer[i];
                if (nextSound.length() > 0) {
                    // Only .mp3 and .ogg names are fetched, matched case-insensitively, so
                    // "Bell.MP3" qualifies.
                    if (nextSound.toLowerCase().endsWith(".mp3") || nextSound.toLowerCase().endsWith(".ogg")) {
                        // The name must be absent from the start-of-run listing (exact,
                        // case-sensitive match) and must resolve inside the sounds folder; a name
                        // like "../x.mp3" is skipped.
                        if (!Arrays.asList(existingSounds).contains(nextSound) && isInsideDirectory(fileSoundsOutput, nextSound)) {
                            debugIterator = i;
                            String targetPath = fileSoundsOutput + "/" + nextSound;

                            fileNameTarget=targetPath;

                            urlDownloadDebug = webPageSoundBaseUrl + nextSound;

                            // Downloads run one at a time on this thread; the URL is the base URL
                            // with the raw name appended, so the base must end with whatever
                            // separator the server expects.
                            startDownload(webPageSoundBaseUrl + nextSound, fileSoundsOutput + "/" + nextSound, i);
                            status = new String[]{appContext.getString(R.string.Downloading_Media__),appContext.getString(R.string.Downloading_Sounds__)+" ("+String.valueOf(i)+" "+appContext.getString(R.string.of)+" "+ String.valueOf(allSoundsServer.length-3)+")"};
                        }
                    }
                }
            }






            // The pictures pass mirrors the sounds pass with its own folder, listing URL and base
            // URL.
            boolean picDirExists = filePicturesOutput.exists();
            String[] existingPictures;
            String[] statusImages = new String[]{appContext.getString(R.string.Downloading_Media__),appContext.getString(R.string.Sound_Downloads_Completed)};

            if(picDirExists){
                existingPictures = filePicturesOutput.list(); // Only check filename.extension for exact match
            }
            else{
                existingPictures = new String[0];
                filePicturesOutput.mkdir();
            }

            // The sounds reader and connection are closed here before the field is reused for the
            // pictures listing.
            rd.close();
            urlConnection.disconnect();
            urlGetListing = new URL(urlPicturesInput);
            this.urlConnection = (HttpURLConnection) urlGetListing.openConnection();
            BufferedInputStream in2 = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader rd2 = new BufferedReader(new InputStreamReader(in2));
            StringBuilder responseStrBuilder2 = new StringBuilder();

            String inputStr2;
            while ((inputStr2 = rd2.readLine()) != null) {
                responseStrBuilder2.append(inputStr2);
            }

            String responseFull2 = responseStrBuilder2.toString();

            DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
            DocumentBuilder db2 = dbf2.newDocumentBuilder();
            InputSource is2 = new InputSource();
            StringReader sr2 = new StringReader(responseFull2);
            is2.setCharacterStream(sr2);
            URI uri2 = urlGetListing.toURI();
            String uriAsString2=uri2.toString();
            int endheader2 = responseFull2.indexOf(">");
            responseFull2 = responseFull2.substring(endheader2+1,responseFull2.length());


            Document doc2 = db2.parse(new ByteArrayInputStream(responseFull2.getBytes()));

            Element listing2 = doc2.getElementById("directoryContents");
            String list2 = listing2.getTextContent();

            String[] allPicturesServer = list2.split(";");

            for(int i=0;i<allPicturesServer.length; i++){
                String nextPic = allPicturesServer[i];
                if (nextPic.length() > 0) {
                        // Pictures accept only names ending in ".jpg", case-insensitively; ".jpeg"
                        // and ".png" are ignored.
                        if (nextPic.toLowerCase().endsWith(".jpg")) {
                            if (!Arrays.asList(existingPictures).contains(nextPic) && isInsideDirectory(filePicturesOutput, nextPic)) {
                            debugIterator = i;

                            String targetPath = filePicturesOutput + "/" + nextPic;

                            fileNameTarget=targetPath;

                            urlDownloadDebug = webPageImageBaseUrl + nextPic;

                            // Same download path as sounds; a failure here leaves the
                            // already-fetched sounds in place, and they are skipped by the name
                            // test on the next run.
                            startDownload(webPageImageBaseUrl + nextPic, filePicturesOutput + "/" + nextPic, i);
                            statusImages = new String[]{appContext.getString(R.string.Downloading_Media__),appContext.getString(R.string.Downloading_Images__)+" ("+String.valueOf(i)+" "+appContext.getString(R.string.of)+" "+ String.valueOf(allPicturesServer.length-3)+")"};
                        }
                    }
                }
            }

            // Every listed picture has been handled; record the sync.
            statusImages[0]=appContext.getString(R.string.Image_Downloads_Completed);
            statusImages[1]=appContext.getString(R.string.Image_Downloads_Completed);

            // The sync timestamp is written only when both passes finish without an exception.
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("downloadSyncDateKey", System.currentTimeMillis());
            editor.commit();

            // Read before finishInstallation and the broadcast so the success message can report
            // the failures counted in earlier runs.
            int downloadAttempts = sharedPrefs.getInt(MyPREFS_DownloadAttemptsKey,0);
            boolean downloadCompleteShown = sharedPrefs.getBoolean(MyPREFS_DownloadCompleteShown,false);


            finishInstallation(true);
            reportDownloadComplete(true);

            // The first successful sync sends a hit and a toast, then sets the flag; later
            // successes send the hit without a toast.
            if (!downloadCompleteShown) {
                sendProgressUpdate("Download Complete! (Success)", "Success after " + downloadAttempts + " attempts!", true, true, appContext.getString(R.string.Media_files_successfully_synced));

                editor.putBoolean(MyPREFS_DownloadCompleteShown, true);
                editor.commit();
            }
            else {
                sendProgressUpdate("Download Complete! (Success)", "Download Complete Already Shown!", true, false, appContext.getString(R.string.Media_files_successfully_synced));
            }



        } catch (SAXParseException e){
            // Caught before SAXException because it is a subclass; its position fields are added
            // to the hit, and no toast is shown for this case.
            int col = e.getColumnNumber();
            int line = e.getLineNumber();
            String pubid = e.getPublicId();
            String sysid = e.getSystemId();
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "SAXParseException at " + debugIterator + ". " + e.getMessage() + ", colNum: " + col + ", lineNum: " + line + ", pubId: " + pubid + ", sysId: "+ sysid, true, false, "");
        } catch (SocketTimeoutException e){
            // SocketTimeoutException, UnknownHostException and MalformedURLException are all
            // IOException subclasses, so their handlers must stay above the IOException catch to
            // be reached.
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "SocketTimeoutException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput+ ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_sync_failed__Connection_timeout));
        } catch (UnknownHostException e) {
            MainLogger.debugPrintStackTrace(e);

            // The unknown-host toast is limited across runs: counts 0, 1 and 2 show it and raise
            // the count, and from 3 on it is silent. The count is never reset here.
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            int unknownHostWarningCount = sharedPrefs.getInt("unknownHostWarningCountKey",0);

            if (unknownHostWarningCount < 3) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("unknownHostWarningCountKey", unknownHostWarningCount+1);
                editor.commit();

                sendProgressUpdate("", "", false, true, appContext.getString(R.string.Media_sync_failed__Unknown_Host));
            }

            // Each unknown-host failure adds one to the attempt counter that the next success
            // message reports.
            int downloadAttempts = sharedPrefs.getInt(MyPREFS_DownloadAttemptsKey,0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(MyPREFS_DownloadAttemptsKey, ++downloadAttempts);
            editor.commit();

            String webpage = "No connection.";
            // Probes a fixed public site so the log and hit show whether any host was reachable; a
            // failure just leaves "No connection." in the message.
            try{
                webpage = getWebpage("https://jquery.com");
            }catch(Exception ex){

            }
            String unknownHostMessage = "UnknownHostException at " + debugIterator + ". " + e.getMessage() + ", jQuery.com response: "+ webpage+ ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug;
            MainLogger.debugLog("DDAT.unknownHostException","(Job) "+unknownHostMessage, Log.WARN);
            sendProgressUpdate("Download Failed.", unknownHostMessage, true, false, "");
            reportDownloadComplete(false);
        } catch (MalformedURLException e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "MalformedURLException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput+ ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__Malformed_URL));
        } catch (IOException e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "IOException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput+ ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__IO_Exception));
        } catch (ParserConfigurationException e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "ParserConfigurationException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput+ ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__Parser_Configuration_Error));
        } catch (SAXException e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "SAXException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput+ ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__SAX_Exception));
        } catch (URISyntaxException e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "URISyntaxException at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__URI_Syntax_Exception));
        }  catch (Exception e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "Other Exception at " + debugIterator + ". " + e.getMessage() + ".  Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__General_Failure));
        }
        finally {
            // Disconnects only the connection last stored in the field; connections opened inside
            // executeDownload are closed there.
            if(urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * The target comes from fileNameTarget, which both callers set to the same folder-plus-name
     * path they pass as outputFilePath; debugCount is not read.
     */
    private void startDownload(String url, String outputFilePath, int debugCount) throws IOException {
        executeDownload(url,fileNameTarget);
    }

    /**
     * Compares canonical paths, resolving "..", "." and symbolic links. For dir /d and name
     * "sub/a.mp3" the target /d/sub/a.mp3 starts with "/d/" and passes; "../a.mp3" becomes /a.mp3
     * and fails. Appending the separator stops a sibling like /dx from matching /d. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * params[0] is the URL and params[1] the local path; the return value is always null.
     */
    private String executeDownload(String... params) throws IOException {

        String targetPath = params[1];
        URLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        try {

            URL url = new URL(params[0]);
            conn = url.openConnection();
            conn.connect();
            // The length and target-file details are only logged; the content length can be -1
            // when the server does not send one, and no check depends on it.
            int fileLength = conn.getContentLength();
            File targetFile = new File(targetPath);

            MainLogger.debugLog("DDC.executeDownload","Length of file: " + fileLength, Log.INFO);
            MainLogger.debugLog("DDC.executeDownload","Target: " + targetFile, Log.INFO);
            MainLogger.debugLog("DDC.executeDownload","Target exists: " + targetFile.exists(), Log.INFO);
            MainLogger.debugLog("DDC.executeDownload","Target Length: " + (targetFile.exists() ? targetFile.length() : -1), Log.INFO);

            // download the file
            input = new BufferedInputStream(url.openStream());
            // The whole file is held in memory and written in one call once the stream ends, so
            // memory use grows with the file size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Opening the output creates or truncates the target before any byte is read, which is
            // why the catch below deletes it on any failure.
            output = new FileOutputStream(params[1]);

            byte data[] = new byte[1024];
            int length;

            // read returns -1 only at end of stream; each chunk of up to 1024 bytes is appended at
            // its actual length.
            while ((length = input.read(data)) != -1) {
                baos.write(data,0,length);
            }
            byte[] bytesDownload = baos.toByteArray();
            MainLogger.debugLog("DDC.executeDownload","bytesDownload.length: " + bytesDownload.length, Log.INFO);
            output.write(bytesDownload);
            output.flush();
            output.close();
            input.close();

            // The per-file broadcast is sent only after the write, flush and close all succeed.
            reportSingleFileDownloaded(targetPath);

        } catch (Exception e) {
            // A failed download leaves no partial file behind, and fails the sync
            new File(targetPath).delete();
            // After deleting a possible empty or partial file the exception is rethrown, so
            // installMedia's catch ends the sync; without the delete the next run would skip that
            // name as already present.
            throw e;
        } finally {
            // Closing again after the normal close in the try block has no further effect; these
            // calls cover the paths where an exception skipped it.
            if (input != null) input.close();
            if (output != null) output.close();
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        }
        return null;
    }

    /**
     * With true, stores "installationComplete" in the "MyPrefs" file, which is a different name
     * from the preference file used elsewhere in this class, then cancels the progress
     * notification and, on O and later, deletes its channel.
     */
    private void finishInstallation(boolean setInstallationDoneFlag)
    {
        if(setInstallationDoneFlag)
        {
            // Store flag that installation is done
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("MyPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("installationComplete",true);
            editor.commit();

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Stop the foreground notification
            mNotificationManager.cancel(foregroundID_Download);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.deleteNotificationChannel("notify_002");
            }
        }
    }

    /**
     * Returns a short text for logging rather than the page body: the URL with its HTTP status, or
     * the URL with the exception message. Both timeouts are 3000 ms so a dead network fails
     * quickly.
     */
    private String getWebpage(String webpageUrl){
        String toReturn = "";
        try {
            URL url = new URL(webpageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000); // Timeout interval, in ms
            urlConnection.setReadTimeout(3000); // Read timeout, in ms (binary read)
            BufferedInputStream in1 = new BufferedInputStream(urlConnection.getInputStream());
            // getResponseCode is read after getInputStream, which would already have thrown on an
            // error status, so only successful codes reach this line.
            int responseCode = urlConnection.getResponseCode();
            toReturn = webpageUrl + " returned " + responseCode + ". ";
        } catch (Exception e) {
            toReturn = webpageUrl + " general error, " + e.getMessage();
        }
        return toReturn;
    }

    /**
     * Copies .wav, .mp3, .flac and .ogg files from the "sounds" asset folder into the app's
     * external music folder under the local folder name. It runs at most once per successful
     * install: the flag is set only after every file copies, and any exception leaves it unset so
     * the next run retries.
     */
    private void installAssets()
    {
        try {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            // Skip if the assets are already installed
            if (sharedPrefs.contains("assetsInstalledOKKey") && sharedPrefs.getBoolean("assetsInstalledOKKey",false)) {
                return;
            }

            // Folder path
            File folder = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            // File.delete removes a directory only when it is empty, so an existing folder with
            // files stays in place and the copies below overwrite same-named files.
            File fileNew = new File(folder, appContext.getString(R.string.local_folder_name));

            // Delete the existing folder
            fileNew.delete();

            // Create folders in external storage
            fileNew.mkdir();

            // Loop files in assets folder
            String[] files = null;
            try {
                files = appContext.getAssets().list("sounds");
            } catch (IOException e) {
                MainLogger.debugPrintStackTrace(e);
            }
            for (int i = 0; i < files.length; i++)
            {
                String file = files[i];

                // Process only certain files needed
                if (file.endsWith(".wav") || file.endsWith(".mp3") || file.endsWith(".flac") || file.endsWith(".ogg"))
                {
                    // createNewFile returns false when the file exists; the FileOutputStream then
                    // truncates it, so each copy replaces the previous one.
                    File copyFile = new File(fileNew + "/" + file);
                    FileOutputStream out = null;
                    InputStream in = null;
                    try {
                        copyFile.createNewFile();
                        out = new FileOutputStream(copyFile);
                        in = appContext.getAssets().open("sounds/" + file);
                        copyFile(in, out);
                        in.close();
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        MainLogger.debugPrintStackTrace(e);
                        // Not flagged as installed, so the assets are copied again next time
                        throw e;
                    } finally {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    }
                }
                // Extension matching here is case-sensitive, unlike the download filters; a name
                // like "tone.MP3" is not copied.
                String[] status = new String[]{appContext.getString(R.string.Loading_Assets__), appContext.getString(R.string.Progress)+": " + String.valueOf(i) + " "+appContext.getString(R.string.of)+" " + String.valueOf(files.length)};

                try {
                    // Pauses 200 ms after every asset entry, including skipped ones, so an asset
                    // list of 20 entries adds about 4 seconds.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    MainLogger.debugPrintStackTrace(e);
                }
            }
            // Reached only when the loop completes; an IOException rethrown from a copy skips this
            // and lands in the outer catch.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("assetsInstalledOKKey", true);
            editor.commit();
        } catch (Exception e) {
            // Failures are reported without a toast; the local broadcast and hit still go out.
            reportDownloadComplete(false);
            sendProgressUpdate("Assets Failure!", e.getMessage(), true, false, "");
        }
    }

    /**
     * Packs the arguments into an Object array in the fixed order status1, status2, sendHit,
     * showToast, text, which showProgressToastHit unpacks by index.
     */
    private void sendProgressUpdate(String status1, String status2, boolean sendHit, boolean showToast, String text) { showProgressToastHit(new Object[]{status1, status2, sendHit, showToast, text}); }


    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The casts depend on that order; values[2] and values[3] must be Boolean or the unboxing cast
     * throws.
     */
    protected void showProgressToastHit(Object[] values){
        final String status1 = (String)values[0];
        final String status2 = (String)values[1];
        final boolean sendHit = (boolean)values[2];
        final boolean showToast = (boolean)values[3];
        final String showToastMessage = (String)values[4];

        // The toast is posted through CheckData's main-thread Handler because this runs on the
        // worker thread.
        if (showToast) {
            checkData.showToast(showToastMessage);

        }

        // Only status1 and status2 change between calls; the other hit arguments are fixed labels
        // and numbers.
        if(sendHit) {
            new HelperFunctions(appContext).sendHit("DownloadDirectoryIntentService", status1, status2, "DownloadDirectoryIntentService.doInBackground", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
        }
    }

    /**
     * Inner class bound to this service instance so its Runnable can use appContext; the Handler
     * ties it to the main looper.
     */
    class CheckData {
        private final Handler handler;

        public CheckData(Context context) {
            // Using the main looper makes every posted Runnable run on the UI thread, whichever
            // thread calls showToast.
            handler = new Handler(context.getMainLooper());
        }

        /**
         * Returns at once; the toast runs later on the main thread, after onHandleIntent may
         * already have moved on.
         */
        public void showToast(final String toastMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SingletonHelper.Toast27(appContext,toastMsg, Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(appContext,toastMsg, Toast.LENGTH_LONG);
                }
            });
        }

        private void runOnUiThread(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
