/*
 * Fetches a TourML XML document over HTTP on a background AsyncTask and parses it with Simple XML
 * into an Application, TourSet or Tour, chosen by a type string. The parsed object or an error
 * reaches a TourMLApiHandler on the main thread. getApplication, getTour and getTourSet each start
 * one task. getTours starts one task per tour reference in a TourSet and gathers their results
 * through an inner handler that shares the fields nbTourRead and tours. readTask keeps only the
 * most recently started task.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourMLRef;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TourMLApi {

    /**
     * Tag used for every log call in this class, including those inside ReadURLXML.
     */
    private String TAG = "DEBUG";

    private ReadURLXML readTask;

    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so a stalled server
     * fails after about 10 s in either phase.
     */
    private static int READ_XML_TIMEOUT = 10000;

    /**
     * doInBackground compares these strings with ==, so the type passed to ReadURLXML must be one
     * of these very fields, not an equal string built elsewhere.
     */
    private static class Constants {
        private static String XML_TYPE_APPLICATION = "application";
        private static String XML_TYPE_TOURSET = "tourset";
        private static String XML_TYPE_TOUR = "tour";
    }

    /*
     * Get listener for Application
     */
    public void getApplication(String url, final TourMLApiHandler handler) {
        readTask = new ReadURLXML(handler, url, Constants.XML_TYPE_APPLICATION);
        // executeOnExecutor exists only from Honeycomb on; from there, the serial executor runs
        // these tasks one at a time in the order they were started.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            readTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            readTask.execute();
    }

    /*
     * Get listener for Tour
     */
    public void getTour(String url, final TourMLApiHandler handler) {
        readTask = new ReadURLXML(handler, url, Constants.XML_TYPE_TOUR);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            readTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            readTask.execute();
    }

    /*
     * Get listener for TourSet
     */
    public void getTourSet(String url, final TourMLApiHandler handler) {
        readTask = new ReadURLXML(handler, url, Constants.XML_TYPE_TOURSET);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            readTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            readTask.execute();
    }

    /*
    ** Used for parsing several files with only one called
     */
    private int nbTourRead = 0;
    private List<Tour> tours = new ArrayList<Tour>();
    public void getTours(final TourSet tourset, final TourMLApiHandler handler) {

        // Reset before any task starts, because every anonymous handler created below reads and
        // writes these two fields.
        nbTourRead = 0;
        tours = new ArrayList<Tour>();

        for (TourMLRef tmlRef : tourset.getListTour()) {
            String url = tmlRef.getUri();
            // Each reference gets its own task and handler. With three references that all parse,
            // onGetTours fires after the third callback, with a list of three tours.
            readTask = new ReadURLXML(new TourMLApiHandler() {

                @Override
                public void onGetTour(Tour tour) {
                    nbTourRead++;
                    Log.e(TAG, "onGetTour " + nbTourRead);
                    tours.add(tour);
                    // Completion counts successful tours only, so onGetTours is called only if
                    // every tour parses. An empty tour list starts no task and gets no callback.
                    if(tours.size() == tourset.getListTour().size())
                        handler.onGetTours(tours);

                }

                /**
                 * @see com.aldenor.orpheodroidcontroller.download.tourml.TourMLApiHandler#onFailure(java.lang.Throwable)
                 */
                @Override
                public void onFailure(Throwable error) {
                    // Example with three references where the second and third fail: after the
                    // second, nbTourRead is 2 and tours holds 1, so the handler is told; after the
                    // third, 3 minus 1 is 2 and nothing more is sent.
                    Log.e(TAG, "error " + error.getMessage());
                    // nbTourRead counts failed tours too: only the first failure reaches the
                    // handler, and the tours can then no longer all be read.
                    if(++nbTourRead - tours.size() == 1)
                        handler.onFailure(error);
                }

            }, url, Constants.XML_TYPE_TOUR);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                readTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                readTask.execute();
        }
    }

    /*
     *
     * ASYNC TASK METHOD
     *
     */
    private class ReadURLXML extends AsyncTask<String, Integer, Object> {

        private TourMLApiHandler handler;
        private URL url;
        private String type;
        /**
         * Set by the constructor or by doInBackground. onPostExecute checks it before the result,
         * so a set error always wins.
         */
        private Throwable error;

        public ReadURLXML(TourMLApiHandler handler, String url, String type) {
            this.handler = handler;
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // url stays null: the task then ends at once, and onPostExecute reports this error.
                error = new Throwable("MalformedURLException : " + url);
            }
            this.type = type;
        }

        @Override
        protected Object doInBackground(String... params) {

            InputStream in = null;
            HttpURLConnection urlConnection = null;
            // The constructor left url null because the string was malformed; error is already
            // set, so the task only needs to stop.
            if(url == null)
                return null;

            Log.e(TAG, "parse url " + url + " / for type " + type);
            //Build connection
            try {
		    /*
		     * 1- Check ping response to test the network connection
		     */

                Log.e(TAG, "Check ping");

                // If this check fails, no connection is opened, and the error is reported from
                // onPostExecute.
                if(!Connection.isPinging()) {
                    error = new Throwable("Unable to ping 8.8.8.8");
                    Log.e(TAG, "unable to ping");
                    return null;
                }
                else
                    Log.e(TAG, "ping OK");

                // Open a connection to that source
                urlConnection = (HttpURLConnection)url.openConnection();

			    /*
			     * 2- error if the file is not found on server side
			     */
                //Set timeout
                urlConnection.setConnectTimeout(READ_XML_TIMEOUT);
                urlConnection.setReadTimeout(READ_XML_TIMEOUT);

                // getResponseCode sends the request. Any status other than 200, such as 404 or
                // 500, ends the task with this error.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    error = new Throwable(url + " : file not found on remote server");
                    return null;
                }

			    /*
			     * 3- parse document
			     */

                in = new BufferedInputStream(urlConnection.getInputStream());

                // Each read below passes strict false, so XML elements that the model class does
                // not map are skipped instead of failing the parse.
                Serializer serializer = new Persister();

                Log.e(TAG, "type = ?" );

                // The type chooses the model class; the instanceof checks in onPostExecute then
                // route the returned object to the matching handler method.
                if(type == Constants.XML_TYPE_APPLICATION) {
                    Log.e(TAG, "XML_TYPE_APPLICATION" );
                    Application application = serializer.read(Application.class, in, false);

                    if (in != null)
                        in.close();
                    Log.e(TAG, "return application" );
                    return application;

                } else if(type == Constants.XML_TYPE_TOURSET) {
                    Log.e(TAG, "XML_TYPE_TOURSET" );
                    TourSet tourset = serializer.read(TourSet.class, in, false);

                    if (in != null)
                        in.close();

                    return tourset;

                } else if(type == Constants.XML_TYPE_TOUR) {
                    Log.e(TAG, "XML_TYPE_TOUR" );
                    Tour tour = serializer.read(Tour.class, in, false);

                    if (in != null)
                        in.close();

                    return tour;
                } else
                    Log.e(TAG, "no type found" );

            } catch (SocketTimeoutException e) {
                // Both catch branches give a fixed message and keep the exception as its cause.
                // Only the general case prints its stack trace.
                error = new Error ("Socket Timeout", e);
            } catch (Exception e) {
                e.printStackTrace();
                error = new Error ("Unknown Error", e);
            } finally {
                // This runs after the early returns too, so the stream is closed and the
                // connection released on every path.
                if(in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if(urlConnection != null)
                    urlConnection.disconnect();
            }

            // Reached after a caught exception, which has set error, or when type matched none of
            // the constants, which leaves error null.
            return null;
        }

        @Override
        protected void onProgressUpdate (Integer ... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Object result){
            // Runs on the main thread. A null result with no error, as from an unknown type, is
            // reported as a failure, so the handler always receives exactly one callback per task.
            super.onPostExecute(result);
            //if any Application else any TourSet then Tour
            if(error != null)
                handler.onFailure(error);
            else
            if(result instanceof Application)
                handler.onGetApplication((Application)result);
            else if(result instanceof TourSet)
                handler.onGetTourSet((TourSet)result);
            else if(result instanceof Tour)
                handler.onGetTour((Tour)result);
            else
                handler.onFailure(new Error ("Unable to determine type of object parsed"));
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so a last line with no newline gains
     * one, and "\r\n" endings come out as "\n". The platform default charset is used. If an
     * IOException occurs, the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

}
