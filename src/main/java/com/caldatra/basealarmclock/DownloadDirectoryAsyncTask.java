/*
 * Runs a background media sync: it first copies the bundled sound assets to local storage once,
 * and then mirrors two web directory listings into a sound folder and an image folder. Each
 * listing page is fetched and its text up to the first '>' is dropped. The rest is parsed as XML,
 * and the element with id "directoryContents" is read as a ';'-separated list of file names. Each
 * missing .mp3/.ogg or .jpg file is downloaded through startDownload and executeDownload. Success
 * and every failure type are reported through sendProgressUpdate, which unpacks into
 * onProgressUpdate to show toasts through CheckData and send hits. The shared fields urlConnection
 * and fileNameTarget tie the download steps together.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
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
 * Uses raw AsyncTask types, so doInBackground receives an Object array whose first element must be
 * a Boolean skip flag.
 */
public class DownloadDirectoryAsyncTask extends AsyncTask {

    /**
     * Listing-page URL for the images, handed to installMedia as urlImageDir.
     */
    String urlPicturesInput;
    String urlSoundsInput;
    /**
     * startDownload reads this field as the real output path, so it must be set to the wanted path
     * just before each call.
     */
    String fileNameTarget="No Target."; //target filename when downloading a file
    String urlDownloadDebug="(none)"; //debug string for url for download.
    File filePicturesOutput;
    File fileSoundsOutput;
    /**
     * Prefix to which each listed image file name is appended to form its download URL.
     */
    String webPageImageBaseUrl;
    String webPageSoundBaseUrl;
    Context appContext;
    /**
     * Shared by installMedia and getWebpage; the finally block in installMedia disconnects
     * whichever connection it holds last, which after an unknown-host failure is the probe
     * connection from getWebpage.
     */
    HttpURLConnection urlConnection;

    /**
     * Stores the application context taken from the given context, and builds checkData, whose
     * Handler uses that context's main looper.
     */
    public DownloadDirectoryAsyncTask(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) {
        appContext=context.getApplicationContext();
        this.urlPicturesInput=urlPicturesInput;
        this.filePicturesOutput = filePicturesOutput;
        this.urlSoundsInput=urlSoundsInput;
        this.fileSoundsOutput = fileSoundsOutput;
        this.webPageImageBaseUrl=webPageImageBaseUrl;
        this.webPageSoundBaseUrl=webPageSoundBaseUrl;
        checkData = new CheckData(appContext);
    }

    /**
     * Replaces the same inputs as the constructor but leaves checkData as it is, so toasts still
     * go through the Handler made at construction.
     */
    public void updateFields(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) {
        appContext=context.getApplicationContext();
        this.urlPicturesInput=urlPicturesInput;
        this.filePicturesOutput = filePicturesOutput;
        this.urlSoundsInput=urlSoundsInput;
        this.fileSoundsOutput = fileSoundsOutput;
        this.webPageImageBaseUrl=webPageImageBaseUrl;
        this.webPageSoundBaseUrl=webPageSoundBaseUrl;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        MainLogger.debugLog("DDAT.doInBackground", "(Job) DDAT started!",Log.INFO);
        // Unboxing happens here, so a missing, null or non-Boolean first parameter throws before
        // any work starts.
        boolean jobSkip=(boolean)params[0];
        if(jobSkip) {
            MainLogger.debugLog("DDAT.doInBackground", "(Job) DDAT got skip command!  Skipping download...",Log.INFO);
            return null;
        }  else {
            // installAssets catches its own exceptions, so the media sync below still runs when
            // the asset copy fails.
            installAssets();
            installMedia(urlPicturesInput, filePicturesOutput,urlSoundsInput,fileSoundsOutput,webPageImageBaseUrl,webPageSoundBaseUrl);
        }
        return null;
    }

    /**
     * Processes sounds first and then images, reusing the same local variables and connection
     * field. Any exception thrown while building the sound list or downloading a sound aborts the
     * whole method, so no images are fetched and no sync date is stored.
     */
    private void installMedia(String urlImageDir, File fileImageDir, String urlSoundRootDir, File fileSoundRootDir, String webpageBaseURLImages, String webPageBaseURLSounds) {
    int lastDownloadIndex = 0; //index of the most recently started download, reported on failure
    try {
        //first download lists of mp3's and ogg's
        URL url;
        int i = 0; //loop control
        String[] filesSounds;
        // The names listed here are a snapshot taken before syncing; only names missing from it
        // are downloaded.
        if (fileSoundRootDir.exists()) {
            //build a list of sound files we already have
            filesSounds = fileSoundRootDir.list();
        } else {

            filesSounds = new String[0];
            // mkdir creates only the last path level, so the parent folder must already exist.
            fileSoundRootDir.mkdir();
        }
        //check sound website
        url = new URL(urlSoundRootDir);
        // Any HTTP failure surfaces on getInputStream below as an IOException or one of its
        // subclasses.
        this.urlConnection = (HttpURLConnection) url.openConnection();
        InputStream in = new BufferedInputStream(this.urlConnection.getInputStream());
        BufferedReader r = new BufferedReader(new InputStreamReader(in));

        StringBuilder sb = new StringBuilder();
        String line;

        // readLine drops line terminators, so the joined page has no line breaks, and text that
        // was split across lines is joined with no separator.
        while ((line = r.readLine()) != null) {
            //append it to the sb
            sb.append(line);
        }
        String htmlString = sb.toString();

        //make a document builder from the http response, and then get the page elements
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(htmlString));
        String Url_Path = url.toURI().toString();
        // Everything up to and including the first '>' is cut off. For example, "<!DOCTYPE
        // html><html>..." becomes "<html>...". With no '>', indexOf gives -1, substring(0) keeps
        // the whole string, and Url_Path and the InputSource are not passed to the parser.
        int endHeaderIndex = htmlString.indexOf(">");
        int endIndex = htmlString.length();
        String htmlStringTrimmed = htmlString.substring(endHeaderIndex + 1, endIndex);
        // getBytes uses the platform default charset, and the parser then decodes these bytes as
        // an XML input stream.
        InputStream beginningStream= new ByteArrayInputStream(htmlStringTrimmed.getBytes());
        // The remaining page must be well-formed XML; otherwise the parser throws
        // SAXParseException, which is reported below.
        Document doc = db.parse(beginningStream);
        // When no element with that id is found, e is null and getTextContent throws, ending in
        // the general Exception branch.
        Element e = doc.getElementById("directoryContents");

        //html is now a string containing the entire directory listing, with each filename separated by a ";".
        String directoryContentsHTML = e.getTextContent();
        //convert to a string Array list
        String[] directoryContentsList = directoryContentsHTML.split(";"); //now an array list with the filenames.

        //now loop through and start downloads of files we don't already have
        int j = directoryContentsList.length;
        // split drops trailing empty strings but keeps inner ones. For example, "a.mp3;;b.ogg;"
        // gives ["a.mp3", "", "b.ogg"], and the length check below skips the empty entry.
        for (i = 0; i < j; i++) {
            String fileNameSource = directoryContentsList[i]; //get filename of source file

            //if list item is a music file, and we don't already have it, download it.
            if (fileNameSource.length() > 0) {   //ignore empty items.
                // The extension test ignores case, so "Song.MP3" passes, but the name keeps its
                // original case in the URL, in the target path and in the existing-file
                // comparison.
                if (fileNameSource.toLowerCase().endsWith(".mp3") || fileNameSource.toLowerCase().endsWith(".ogg")) //if mp3 or ogg, proceed.
                {
                    // contains is an exact, case-sensitive match against the snapshot.
                    // isInsideFolder rejects names such as "../x.mp3" that would resolve outside
                    // the sound folder.
                    if (!Arrays.asList(filesSounds).contains(fileNameSource) && isInsideFolder(fileSoundRootDir, fileNameSource)) {
                        //we don't have this file. Download it now.

                        fileNameTarget = fileSoundRootDir + "/" + fileNameSource;
                        urlDownloadDebug = webPageBaseURLSounds + fileNameSource;
                        // An IOException from the download propagates out of the loop and fails
                        // the whole sync, skipping the remaining sounds and all images.
                        startDownload(webPageBaseURLSounds + fileNameSource, fileSoundRootDir + "/" + fileNameSource, i);

                        String[] message = new String[2];
                        message[0] = appContext.getString(R.string.Downloading_Media__);
                        // Shows the loop index against the list length minus three. For example,
                        // index 4 in a 10-entry list reads "(4 of 7)".
                        message[1] = appContext.getString(R.string.Downloading_Sounds__) + " (" + String.valueOf(i) + " " + appContext.getString(R.string.of) + " " + String.valueOf(directoryContentsList.length - 3) + ")";
                        // Kept outside the try so that every catch branch can report which entry
                        // was started last.
                        lastDownloadIndex = i;
                    }
                }
            }
        }

        //alright, now let's do jpg's.
        String[] message;
        String[] existingFiles;


        message = new String[2];
        message[0] = appContext.getString(R.string.Downloading_Media__);
        message[1] = appContext.getString(R.string.Sound_Downloads_Completed);

        //now JPG's (all of this section is very similar to the MP3 section.)
        if (fileImageDir.exists()) {
            //build a list of jpg files we already have
            existingFiles = fileImageDir.list();
        } else {

            existingFiles = new String[0];
            fileImageDir.mkdir();
        }
        //check image website
        r.close();
        this.urlConnection.disconnect();
        // The image listing goes through the same fetch, trim, parse and split steps as the sound
        // listing.
        url = new URL(urlImageDir);
        this.urlConnection = (HttpURLConnection) url.openConnection();
        in = new BufferedInputStream(this.urlConnection.getInputStream());
        r = new BufferedReader(new InputStreamReader(in));

        sb = new StringBuilder();

        while ((line = r.readLine()) != null) {
            //append it to the sb
            sb.append(line);
        }
        htmlString = sb.toString();

        //make a document builder from the http response, and then get the page elements
        dbf = DocumentBuilderFactory.newInstance();
        db = dbf.newDocumentBuilder();
        is = new InputSource();
        is.setCharacterStream(new StringReader(htmlString));
        Url_Path = url.toURI().toString();
        // Same cut at the first '>' as for the sound page, with the same whole-string result when
        // there is none.
        endHeaderIndex = htmlString.indexOf(">");
        endIndex = htmlString.length();
        htmlStringTrimmed = htmlString.substring(endHeaderIndex + 1, endIndex);
        beginningStream = new ByteArrayInputStream(htmlStringTrimmed.getBytes());
        doc = db.parse(beginningStream);
        // The image page must carry the same "directoryContents" id; a missing element throws on
        // the next step.
        e = doc.getElementById("directoryContents");

        //html is now a string containing the entire directory listing, with each filename separated by a ";".
        directoryContentsHTML = e.getTextContent();
        //convert to a string Array list
        directoryContentsList = directoryContentsHTML.split(";"); //now an array list with the filenames.


        //now loop through and start downloads of files we don't already have
        int totalFiles = directoryContentsList.length;
        // Empty entries are skipped the same way as in the sound loop.
        for (i = 0; i < totalFiles; i++) {
            String fileNameSource = directoryContentsList[i]; //get filename of source file

            //if list item is an image file, and we don't already have it, download it.
            if (fileNameSource.length() > 0) {   //ignore empty items.
                // Only ".jpg" passes, in any case; names ending in ".jpeg" or ".png" are ignored.
                if (fileNameSource.toLowerCase().endsWith(".jpg")) {
                    // Same case-sensitive existing-file check and folder containment check as for
                    // sounds.
                    if (!Arrays.asList(existingFiles).contains(fileNameSource) && isInsideFolder(fileImageDir, fileNameSource)) {

                        //we don't have this file. Download it now.

                        fileNameTarget = fileImageDir + "/" + fileNameSource;
                        urlDownloadDebug = webpageBaseURLImages + fileNameSource;
                        // fileNameTarget has just been set to this image path, which startDownload
                        // uses as the output file.
                        startDownload(webpageBaseURLImages + fileNameSource, fileImageDir + "/" + fileNameSource,i);

                        message = new String[2];
                        message[0] = appContext.getString(R.string.Downloading_Media__);
                        // Same counter format as for sounds, for example "(2 of 5)" for index 2 in
                        // an 8-entry list.
                        message[1] = appContext.getString(R.string.Downloading_Images__) + " (" + String.valueOf(i) + " " + appContext.getString(R.string.of) + " " + String.valueOf(directoryContentsList.length - 3) + ")";
                        lastDownloadIndex = i;
                    }
                }
            }
        }

        message = new String[2];
        message[0] = appContext.getString(R.string.Image_Downloads_Completed);
        message[1] = appContext.getString(R.string.Image_Downloads_Completed);

        //setup preference to say download is completed for the settings screen to reshow
        SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        long downloadSyncDateInMS = System.currentTimeMillis();
        editor.putLong("downloadSyncDateKey", downloadSyncDateInMS);
        // commit writes synchronously, which is allowed here because this runs on the background
        // thread.
        editor.commit();
        // Sets installationComplete in the preferences file named "MyPrefs", which is separate
        // from the file used just above.
        finishInstallation(true);
        // Success sends both an analytics hit and a toast.
        sendProgressUpdate("Download Complete! (Success)", "Success", true, true,appContext.getString(R.string.Media_files_successfully_synced));

    } catch (SAXParseException e) {
        // Java requires the subclass catches to come first: SAXParseException before SAXException,
        // and the three network exceptions before IOException. The positions reported here refer
        // to the trimmed, line-break-free string given to the parser, not to the page as served.
        int colNumber= e.getColumnNumber();
        int lineNumber= e.getLineNumber();
        String pubId= e.getPublicId();
        String sysId= e.getSystemId();

        MainLogger.debugPrintStackTrace(e);
        // Parse failures send a hit with the parser position but show no toast.
        sendProgressUpdate("Download Failed." , "SAXParseException at " + lastDownloadIndex + ". " + e.getMessage()+", colNum: "+colNumber+", lineNum: "+lineNumber+", pubId: "+pubId+", sysId: "+sysId,true, false, "");

    } catch (SocketTimeoutException e) {
        MainLogger.debugPrintStackTrace(e);
        // The timeout report includes both listing URLs and the last download URL, to tell a
        // listing timeout from a file timeout.
        sendProgressUpdate("Download Failed." , "SocketTimeoutException at " + lastDownloadIndex + ". " + e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug ,true, true, appContext.getString(R.string.Media_sync_failed__Connection_timeout));



    } catch (UnknownHostException e) {
        // Shows the unknown-host toast only while a stored counter is below three. For example, a
        // stored 2 shows the toast and stores 3; a stored 3 shows nothing. Nothing in this code
        // resets the counter.
        MainLogger.debugPrintStackTrace(e);
        int unknownHostWarningCount = 0;
        SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, Context.MODE_PRIVATE);
        unknownHostWarningCount = sharedPrefs.getInt("unknownHostWarningCountKey", unknownHostWarningCount);
        if (unknownHostWarningCount<3) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("unknownHostWarningCountKey", unknownHostWarningCount + 1);
            editor.commit();
            sendProgressUpdate("", "", false, true,appContext.getString(R.string.Media_sync_failed__Unknown_Host));
        }
        String debugString="No connection.";
        try
        {
            // Probes a well-known external page to tell a general lack of connectivity from a bad
            // host. getWebpage replaces this.urlConnection, so the finally block disconnects the
            // probe.
            debugString=getWebpage("https://jquery.com");
        }
        catch (Exception ignored)
        {
        }
        debugString="UnknownHostException at "+lastDownloadIndex+". "+e.getMessage()+", jQuery.com response: "+debugString+".  Pictures: "+urlImageDir+", Sounds: "+urlSoundRootDir+", Download: "+urlDownloadDebug;
        MainLogger.debugLog("DDAT.unknownHostException", "(Job) " + debugString,Log.WARN);
        // The hit is always sent, even after the toast limit is reached.
        sendProgressUpdate("Download Failed." , debugString,  true, false, "");



    } catch (MalformedURLException e) {
        MainLogger.debugPrintStackTrace(e);
        // Raised by the URL constructors, for example when a listing URL or a base URL plus file
        // name has no valid protocol.
        sendProgressUpdate("Download Failed." ,"MalformedURLException at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug,true, true, appContext.getString(R.string.Media_sync_failed__Malformed_URL));



    } catch (IOException e) {
            // Also receives the IOExceptions that executeDownload rethrows after deleting a
            // partial file.
            MainLogger.debugPrintStackTrace(e);
        sendProgressUpdate("Download Failed." , "IOException at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug ,true, true, appContext.getString(R.string.Media_Sync_failed__IO_Exception));



        } catch (ParserConfigurationException e) {
            MainLogger.debugPrintStackTrace(e);
            // Raised when the DocumentBuilder cannot be created for the default factory
            // configuration.
            sendProgressUpdate("Download Failed." , "ParserConfigurationException at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug ,true, true, appContext.getString(R.string.Media_Sync_failed__Parser_Configuration_Error));



        } catch (SAXException e) {
            MainLogger.debugPrintStackTrace(e);
            // Catches any SAX failure that is not a SAXParseException.
            sendProgressUpdate("Download Failed." ,"SAXException at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug,true, true, appContext.getString(R.string.Media_Sync_failed__SAX_Exception));



        } catch (URISyntaxException e) {
            MainLogger.debugPrintStackTrace(e);
            // Raised by url.toURI() when the listing URL is not a valid URI.
            sendProgressUpdate("Download Failed." , "URISyntaxException at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug,true,  true, appContext.getString(R.string.Media_Sync_failed__URI_Syntax_Exception));



        } catch (Exception e) {
            MainLogger.debugPrintStackTrace(e);
            // Catches everything else, including the null-element and null-array runtime
            // exceptions described above.
            sendProgressUpdate("Download Failed." ,"Other Exception at "+lastDownloadIndex+". "+e.getMessage()+".  Pictures: " + urlImageDir + ", Sounds: " + urlSoundRootDir + ", Download: " + urlDownloadDebug,true,  true, appContext.getString(R.string.Media_Sync_failed__General_Failure));


        } finally {
            // Runs after every branch, including success, where the image connection is
            // disconnected here.
            if (urlConnection != null) {
                //disconnect http connection
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Delegates to executeDownload with the URL and the fileNameTarget field as the output path.
     */
    private void startDownload(String stringInputURL, String stringOutputFilePath, int itemNumber) throws IOException {
        executeDownload(stringInputURL, fileNameTarget);
    }

    /**
     * params[0] is the source URL and params[1] is the output path. The whole body is buffered in
     * memory and then written to the file in one call, so the file size is limited by available
     * memory. The method always returns null.
     */
    private String executeDownload(String... params) throws IOException {
        String stringOutputFilePath=params[1];
        URLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(params[0]);
            connection = url.openConnection();
            // This connection supplies the content length for the log; the body itself is read
            // below through url.openStream().
            connection.connect();

            // download the file
            File targetFile = new File(stringOutputFilePath);

            //DEBUG
            MainLogger.debugLog("DDCAT.executeDownload", "Length of file: " + String.valueOf(connection.getContentLength()), Log.INFO);
            MainLogger.debugLog("DDCAT.executeDownload", "Target: " + String.valueOf(targetFile), Log.INFO);
            MainLogger.debugLog("DDCAT.executeDownload", "Target exists: " + String.valueOf(targetFile.exists()), Log.INFO);
            MainLogger.debugLog("DDCAT.executeDownload", "Target Length: " + String.valueOf(targetFile.exists() ? targetFile.length() : -1), Log.INFO);


            // Opens a further stream from the URL, separate from the connection above.
            input = new BufferedInputStream(url.openStream());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The output file is created or truncated before the body is read, so a failed read
            // leaves a file that the catch block deletes.
            output = new FileOutputStream(params[1]);
            // Reads in 1024-byte chunks into the in-memory buffer until read returns -1.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            byte[] bytesDownload = byteArrayOutputStream.toByteArray();
            MainLogger.debugLog("DDC.executeDownload", "bytesDownload.length: " + String.valueOf(bytesDownload.length), Log.INFO);
            output.write(bytesDownload);
            output.flush();
            // The finally block closes these streams again, which has no further effect on
            // already-closed streams.
            output.close();
            input.close();
        }
        catch (Exception e)
        {
            //a failed download leaves no partial file behind, and fails the sync
            new File(stringOutputFilePath).delete();
            // Precise rethrow lets this Exception-typed variable pass through a method that
            // declares only IOException, because the try block throws no other checked exception.
            throw e;
        }
        finally
        {
            if (input != null) input.close();
            if (output != null) output.close();
            // instanceof is false for null, so this line also covers a failed URL or
            // openConnection call.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
        return null;
    }


    /**
     * Only a true argument writes the flag; a false argument does nothing.
     */
    private void finishInstallation(boolean isFirstRun) {
        if(isFirstRun)
        {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("installationComplete", true);
            editor.commit();
        }
    }

    /**
     * Returns a short text and never throws: "<url> returned <code>. " on success, or "<url>
     * general error, <message>" on any exception. It uses 3000 ms connect and read timeouts and
     * stores the connection in the shared field.
     */
    private String getWebpage(String myURL){
        String okReply;
        try {
            URL urlObject = new URL(myURL);
            this.urlConnection= (HttpURLConnection) urlObject.openConnection();
            this.urlConnection.setConnectTimeout(3000);
            this.urlConnection.setReadTimeout(3000);

            InputStream in= new BufferedInputStream(this.urlConnection.getInputStream());
            // For status codes of 400 and above, getInputStream throws first, so such replies come
            // back as the error text rather than with their code.
            int responseCode = this.urlConnection.getResponseCode();
            okReply=myURL+" returned "+responseCode+". ";

        }
        catch (Exception e1) {
            okReply=myURL + " general error, "+e1.getMessage();
        }
        return okReply;
    }

    /**
     * Copies the audio files found under the assets folder "sounds" into the local music subfolder
     * once, guarded by assetsInstalledOKKey. Any failure is reported through a hit with no toast,
     * and the flag is left unset.
     */
    private void installAssets() {
        try {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, Context.MODE_PRIVATE);
            boolean assetsInstalledOK = false;

            // A missing key is treated as false, so a first run always copies.
            if (sharedPrefs.contains("assetsInstalledOKKey")) {
                assetsInstalledOK = sharedPrefs.getBoolean("assetsInstalledOKKey", false);
            }
            if (!assetsInstalledOK) {
                //Copy all files from assets subdirectory "sounds" to the local sound folder.
                File prefix = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                String subFolderName = appContext.getString(R.string.local_folder_name);
                File outDir2 = new File(prefix, subFolderName);
                // delete removes only a file or an empty directory, so a non-empty folder stays,
                // mkdir then returns false, and same-named files are overwritten by the copy
                // below.
                outDir2.delete();
                outDir2.mkdir();

                //now list all files and copy each one to the phone.
                String[] assetFiles = null;
                try {
                    // If listing fails, assetFiles stays null, and the loop below throws a
                    // NullPointerException that the outer catch reports.
                    assetFiles = appContext.getAssets().list("sounds");
                } catch (IOException e) {
                    MainLogger.debugPrintStackTrace(e);
                }


                for (int i = 0; i < assetFiles.length; i++) {
                    String filename = assetFiles[i];


                    // These extension checks are case-sensitive, so "A.MP3" is not copied.
                    if ((filename.endsWith(".wav"))||(filename.endsWith(".mp3"))||(filename.endsWith(".flac"))||(filename.endsWith(".ogg"))) // if it's a music file, and can be loaded.
                    {
                        InputStream in = null;
                        OutputStream out = null;
                        // createNewFile does nothing when the file exists; the FileOutputStream
                        // then truncates it.
                        File outFile = new File(outDir2 + "/" + filename);
                        try {
                            outFile.createNewFile();
                            out = new FileOutputStream(outFile);
                            in = appContext.getAssets().open("sounds/" + filename);
                            copyFile(in, out);
                            // Each stream is set to null after closing, so the finally block does
                            // not close it a second time.
                            in.close();
                            in = null;
                            out.flush();
                            out.close();
                            out = null;
                        } catch (IOException e) {
                            MainLogger.debugPrintStackTrace(e);
                            //not flagged as installed, so the assets are copied again next time
                            throw e;
                        } finally {
                            // Closes whatever stayed open when copyFile or open threw.
                            if (in != null) in.close();
                            if (out != null) out.close();
                        }
                    }
                    String[] message = new String[2];
                    message[0] = appContext.getString(R.string.Loading_Assets__);
                    message[1] = appContext.getString(R.string.Progress)+": "+ String.valueOf(i) +" "+ appContext.getString(R.string.of) +" "+ String.valueOf(assetFiles.length);

                    try {
                        // Pauses 200 ms for every asset entry, including entries that are not
                        // sounds; for example, 10 entries take at least 2 seconds.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        MainLogger.debugPrintStackTrace(e);
                    }
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Set only after every entry was handled without an exception.
                editor.putBoolean("assetsInstalledOKKey", true);
                editor.commit();
            } else {
                return;
            }
        } catch (Exception e) {
            // A null exception message is passed on as a null body.
            sendProgressUpdate("Assets Failure!" , e.getMessage(), true,false, "");
        }
    }

    /**
     * Packs the arguments into a five-slot array in the exact order that onProgressUpdate reads
     * them by index. It calls onProgressUpdate directly on the calling thread, so any UI work has
     * to go through CheckData's main-thread Handler.
     */
    private void sendProgressUpdate(String title, String body, boolean sendHit, boolean showToast, String toastMessage)
    {
        //update status message
        Object[] values=new Object[5];
        values[0] = title;
        values[1] = body;
        values[2] = sendHit;
        values[3] = showToast;
        values[4] = toastMessage;
        onProgressUpdate(values);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as "/a/snd2/x" from matching the base "/a/snd". For example, "../x.mp3" in /data/snd
     * resolves to /data/x.mp3 and gives false. An IOException also gives false, so that file is
     * skipped.
     */
    private boolean isInsideFolder(File folder, String fileName) {
        try {
            String basePath = folder.getCanonicalPath() + File.separator;
            return new File(folder, fileName).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies until end of stream in 1024-byte chunks and closes neither stream; the caller owns
     * both.
     */
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Created in the constructor; onProgressUpdate needs it whenever a toast is requested.
     */
    CheckData checkData;
    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        boolean sendHit = (Boolean) values[2];
        boolean showToast = (Boolean) values[3];
        String toastMessage = (String) values[4];
        String message = "";
        String message2 = "";
        message = (String) values[0];
        message2 = (String) values[1];

        if (showToast) {
            checkData.showToast(toastMessage);
        }

        if (sendHit) {
            // A new helper is created for each hit, using the fixed labels and values given here.
            HelperFunctions helperFunctions=new HelperFunctions(appContext);
            helperFunctions.sendHit("DownloadDirectoryAsyncTask",message,message2,"DownloadDirectoryAsyncTask.doInBackground","Uri 1","Uri 2","d","d2",0.123f,0.456f);
        }
    }

    /**
     * A non-static inner class, so showToast reads the outer appContext at the moment the toast
     * runs.
     */
    class CheckData {
        private final Handler handler;
        public CheckData(Context context) {
            // Binding to the main looper makes posted runnables run on the UI thread, whatever
            // thread calls showToast.
            handler = new Handler(context.getMainLooper());
        }

        public void showToast(String message) {
            // Show the message as a long toast on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SingletonHelper.Toast27(appContext,message,Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(appContext,message,Toast.LENGTH_LONG);
                }
            });
        }

        /**
         * post queues the runnable and returns at once; it does not wait for the toast.
         */
        private void runOnUiThread(Runnable runnable) {
             handler.post(runnable);
        }
    }
}
