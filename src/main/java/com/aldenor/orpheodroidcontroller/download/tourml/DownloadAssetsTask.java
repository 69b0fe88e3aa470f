package com.aldenor.orpheodroidcontroller.download.tourml;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.DLState;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads every source of the given assets in order and saves each finished one through
 * dataPersistence. It unzips zip-format sources and reports progress and the outcome to handler.
 */
public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {

    private List<Asset> assets;
    private ThreadControl tControl;
    private IDataPersistence dataPersistence;
    private DownloadHandler handler;
    private String destinationAssetsPath;
    private String destinationZipsPath;
    private String taskID;
    private Exception error;
    //check boolean
    private boolean pause = false;
    private boolean cancel = false;

    private long bytespersecond = 1;

    //check size of downloads
    private long totalSizeDownloaded = 0;
    private long totalSizeToDownload = 0;
    // time spent reading and writing, over all sources, as totalSizeDownloaded is
    private long temporaryMS = 0;

    private boolean extractNeeded = false;

    public DownloadAssetsTask(String taskID, String destinationAssetsPath, String destinationZipsPath, List<Asset> assets, ThreadControl tControl, IDataPersistence dataPersistence, DownloadHandler handler) {
        this.taskID = taskID;
        this.assets = assets;
        this.tControl = tControl;
        this.dataPersistence = dataPersistence;
        this.handler = handler;
        this.destinationAssetsPath = destinationAssetsPath;
        this.destinationZipsPath = destinationZipsPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        File destinationAssets = new File(destinationAssetsPath + "/");
        if(!destinationAssets.exists())
            destinationAssets.mkdirs(); //create folder

        File destinationZips = new File(destinationZipsPath + "/");
        if(!destinationZips.exists())
            destinationZips.mkdirs();

        for (Asset asset : assets) {

            for (Source source : asset.getSourceList()) {
                try {
                    // Sources with no positive filesize add 100 bytes, so each one still counts in
                    // the total.
                    if(source.getFilesize() > 0)
                        totalSizeToDownload += source.getFilesize();
                    else
                        totalSizeToDownload += 100;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        handler.onProgressDownloadAssetsTask(values);
    }

    @Override
    protected Object doInBackground(String... params) {
        //Todo return value for handling error ?

        boolean allAssetsDownloaded = true;

        try{
            int indexAsset = 0;

            // Cancellation is checked only before each asset and each source, so a file already
            // downloading runs to the end. Returning with cancel set makes onPostExecute report a
            // cancel.
            for (Asset asset : assets) {
                //First check if the task was cancelled before
                //TODO: why a isCANCELLED for a pause request - needed for sending to the handler a pause event
                if(tControl.isCancelled()) {
                    cancel = true;
                    return null;
                }

                for (Source source : asset.getSourceList()) {
                    if(tControl.isCancelled()) {
                        cancel = true;
                        return null;
                    }

                    Log.e("DEBUG", "download asset " + indexAsset +"/" + assets.size());

                    String uri = source.getUri();
                    // Keeps the last path segment. A URI without '/' is used whole.
                    String fileName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());

                    SourceDB sDb = new SourceDB(uri, fileName, destinationAssetsPath + "/" + fileName, source.getFilesize(), DLState.DOWNLOADING);
                    sDb.setState(DLState.DOWNLOADING);

                    //doIt
                    boolean success = downloadSource(source, fileName, 0);
                    if(!success) {
                        allAssetsDownloaded = false;
                    }

                    //check if everything is fine weird but you will see after
                    if(success && !tControl.isCancelled()) {
                        // A source is saved as DOWNLOADED only if it succeeded and no cancel
                        // arrived while it downloaded.
                        sDb.setState(DLState.DOWNLOADED);
                        dataPersistence.saveSource(sDb, null);
                    }
                }
                indexAsset++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception stops all remaining sources. If a source had already failed, the
            // generic message below replaces this error.
            error = e;
        }

        //Do -> all assets are fine ?
        if(allAssetsDownloaded == false){
            //some assets have failed to download
            error = new Exception ("Some assets have failed to download"); //if this exception is return OnFailure is called!
        }

        return null; //TODO return error || all asset downloaded , stop (boolean)
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Exactly one handler callback runs, on the UI thread, and error is checked before cancel.
        if(error != null)
            handler.onFailure(error);
        else if(cancel)
            handler.onCancelDownloadAssetsTask();
        else
            handler.onDownloadedAssetsTask();
    }

    public boolean isPause(){
        return pause;
    }

    /**
     * True once the task has ended with no failure and no cancel.
     */
    public boolean isDownloaded(){
        return getStatus() == Status.FINISHED && error == null && !cancel;
    }

    /**
     * The download loop picks up pause and resume through tControl at its next chunk.
     */
    public void pause() {
        pause = true;
        tControl.pause();
    }

    public void stop() {
        // This does not cancel the AsyncTask itself. doInBackground sees the stop through tControl
        // between sources.
        tControl.cancel();
    }

    public void resume() {
        pause = false;
        tControl.resume();
    }

    public String getTaskID() {
        return taskID;
    }

    /**
     * Returns true only when a 200 body was fully written and, for zip sources, extracted. Network
     * and file errors propagate to doInBackground.
     */
    private boolean downloadSource(Source source, String filename, int numberTry) throws Exception {
		/*
		 *
		 * FIRST GET REAL ADDRESSES
		 *
		 */
	    /********************************************************************************************************************************************************************************
	     * 	Build URLConnection & Create the file to download
	     *
	     ********************************************************************************************************************************************************************************/

        //TODO check TourML > catalog > #text

        String uri = source.getUri();
        // Replaces the server prefix stored in persistence with the URI of the server
        // ServerManager currently has checked.
        uri = uri.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri());
        Log.e("DEBUG" , "uri = " + uri);
        Log.e("DEBUG", "source.getPart() = " + source.getPart());

        boolean extractSucces = false;

        // extractNeeded is a field, and it is cleared only after an unzip runs. If this download
        // stops before that point, the flag carries over to the next source.
        if (source.getFormat().contains("zip"))
            extractNeeded = true;

        //TODO check if the next api write something to the HDD - if yes test also if you have space left

		/*
		 * SECOND DOWNLOAD THE FILE ASSOCIATED TO THE LINK
		 *
		 */

        {

            // Both limits are in milliseconds: 20 s to connect, and 20 s without data while
            // reading.
            int timeoutConnection = 20000;	// 20 s
            int timeoutSocket = 20000; // 20 s

            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters); //TODO check that

            //Execute HTTP Get Request
            HttpGet httpget = new HttpGet(uri);

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();

            // For any status other than 200, or a missing body, nothing is written and false is
            // returned. The caller then counts the source as failed.
            if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream in = entity.getContent();

                //create destionation file in asset folder TODO change to unified path
                File destination = new File(destinationAssetsPath + "/" + filename);
                Log.e("DEBUG" , "destination = " + destinationAssetsPath + "/" + filename);
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destination));

                int numRead = 0;
                int progression = 0;
                long remainingTime = 0;

                //read onto arbitrarily-sized chunk
                try {
                do {

                    // While paused, the background thread blocks here between chunks with the HTTP
                    // stream still open.
                    tControl.waitIfPaused();

                    //get starting value of timer
                    long startTime = System.currentTimeMillis();

                    //Buffer
                    byte[] buffer = new byte[8192];
                    numRead = in.read(buffer);

                    //Write onto the disk
                    if(numRead > 0) {
                        fos.write(buffer, 0, numRead);
                        // Only time spent in read and write is added, because startTime is taken
                        // after waitIfPaused. Paused time therefore does not lower the rate. Bytes
                        // of sources with no positive filesize are not added below, so they never
                        // advance the percentage.
                        temporaryMS += (System.currentTimeMillis() - startTime);

                        //Update bytes downloaded
                        if(source.getFilesize() > 0) // /!\ filesize()
                            totalSizeDownloaded += numRead;

                        //Compute bytes per second
                        try {
                            // This throws ArithmeticException while temporaryMS is still 0. The
                            // previous rate is then kept, starting at 1.
                            bytespersecond = Math.abs((totalSizeDownloaded * 1000) / (temporaryMS));
                        } catch (Exception e){}

                        //numRead is the number of bytes that has been read from the socket

                        //TODo display filename next to pourcentage
						/*
						 *
						 * calculate evolution in percentage
						 *
						 */
                        //Calculate remaining time to download the content
                        long sizeRemaining = totalSizeToDownload - totalSizeDownloaded;
                        remainingTime = 0;
                        // Bytes divided by bytes per second gives seconds. A zero rate throws here
                        // and leaves 0. Example: 2048000 bytes left at 204800 B/s gives 10.
                        try{ remainingTime = sizeRemaining/bytespersecond; }catch(Exception e){}

                        //CALL the listener with new values -> only if the progression is different
                        if((int)((totalSizeDownloaded * 100) / totalSizeToDownload) != progression || progression == 0)
                            publishProgress((int)((totalSizeDownloaded * 100) / totalSizeToDownload), (int)(totalSizeDownloaded / 1024), (int)(totalSizeToDownload / 1024), (int)(bytespersecond / 1024), (int)remainingTime); //since time is in ms and size in bytes -> give second and kb/sec
                        // Keeps the whole-percent value, so the publish above fires only when that
                        // value changes. While it is still 0, every chunk is published. The
                        // divisor is never zero because onPreExecute added at least 100 per
                        // source. Example: 512000 of 1024000 bytes gives 50.
                        progression = (int)((totalSizeDownloaded * 100) / totalSizeToDownload);
                    }
                } while (numRead > 0);
                } catch (Exception e) {
                    // A read or write error mid-download still releases the file and the connection.
                    httpclient.getConnectionManager().shutdown();
                    fos.close();
                    throw e;
                }

                // The file is closed before extraction so the archive is complete on disk when
                // unzipPack reads it.
                fos.flush();
                fos.close();
                in.close();
                //Close connection
                httpclient.getConnectionManager().shutdown();

                //Extract
                extractSucces = true;

                if(extractNeeded) {

                    // The archive saved in the assets folder is expanded into a folder under the
                    // zips path named after the file without ".zip", where the stop screens read
                    // it. If the unzip fails, the source counts as failed.
                    extractSucces = unzipPack(destinationZipsPath+filename.replace(".zip", "") + "/", destinationAssetsPath + "/" + filename);

                    extractNeeded = false;
                }

                //return values to the handler
                // TODO this values should be send as param and sent by calling handler within postExecute
                publishProgress(progression, (int)(totalSizeDownloaded / 1024), (int)(totalSizeToDownload / 1024), (int)(bytespersecond / 1024), (int)remainingTime);

            } else {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return extractSucces;
    }

    /**
     * Extracts the zip file into the given folder.
     *
     * @return boolean
     */
    private boolean unzipPack(String destinationPathZip, String destinationPathAsset) {

        File zipFolder = new File(destinationPathZip);
        zipFolder.mkdir();
        boolean success = false;

        try {
            InputStream in = new FileInputStream(destinationPathAsset);
            byte[] buffer = new byte[16384]; //16K
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry zipentry = zis.getNextEntry();

            while (zipentry != null) {

                //For each entry in the zip file do
                if (!zipentry.isDirectory()) {
                    String entryName = zipentry.getName();

                    //Create destination
                    File outputFile = new File(destinationPathZip + entryName);
                    // Entries whose resolved path leaves the extraction folder are skipped, not
                    // written. The stream still moves on to the next entry.
                    if (!isInsideFolder(zipFolder, outputFile)) {
                        zipentry = zis.getNextEntry();
                        continue;
                    }
                    String outputPath = outputFile.getCanonicalPath();

                    // outputPath is canonical, so it is split at the last '/' into parent folder
                    // and file name. The parent is created before the file is opened.
                    String entryNoPath = outputPath.substring(outputPath.lastIndexOf("/") + 1 );
                    outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));

                    File outputFolder = new File(outputPath);
                    outputFolder.mkdirs();

                    File file = new File(outputPath, entryNoPath);
                    file.createNewFile(); //there is no path, so we need to created it first
                    FileOutputStream fos = new FileOutputStream(file);

                    Log.e("DEBUG", "Unzipping: "+ file.getCanonicalPath());

                    int numread = 0;

                    while ((numread = zis.read(buffer)) > 0)
                        fos.write(buffer, 0, numread);

                    fos.close();

                } else {
                    File directory = new File(destinationPathZip + zipentry.getName());
                    // Directory entries follow the same rule: a folder is created only if it
                    // resolves inside zipFolder.
                    if (isInsideFolder(zipFolder, directory))
                        directory.mkdir();
                }
                zipentry = zis.getNextEntry();
            }

            in.close();
            success = true;
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Canonical paths resolve ".." segments and symlinks before the check. Adding the
        // separator stops a sibling folder such as /data/zipsX from matching the base /data/zips.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
