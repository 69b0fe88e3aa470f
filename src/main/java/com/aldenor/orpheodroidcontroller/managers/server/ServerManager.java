package com.aldenor.orpheodroidcontroller.managers.server;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidutils.Connection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages check server request and returns the server used with its URI updated :<br />
 *
 * - Add each configuration server with ServerManager.getInstance().addServer(server).<br />
 * <br />
 * - Next you can trigger the check with ServerManager.getInstance().checkServers(handler);
 * the handler's onCheckedServers(Server) is called with the first reachable server, or null.<br />
 * <br />
 * - The checked server can then be retrieved with ServerManager.getInstance().getCheckedServer().<br />
 */
public class ServerManager {

    private List<Server> mServers = new ArrayList<Server>();
    private ServerHandler mHandler;
    private Server mServer;
    private static ServerManager instance;

    private static int CHECK_SERVER_TIMEOUT_MS = 6000; // 6 seconds

    private ServerManager(){

    }

    public static ServerManager getInstance(){
        if(instance == null){
            instance = new ServerManager();
        }
        return instance;
    }

    public void addServer(Server server){
        mServers.add(server);
    }

    public void checkServers(ServerHandler handler){
        mHandler = handler;
        CheckServersTask task = new CheckServersTask();
        task.execute();
    }

    public Server getCheckedServer(){
        return mServer;
    }

    /*****************************************************************************************************
     * CHECK SERVER TASK
     *****************************************************************************************************/

    private class CheckServersTask extends AsyncTask<String, Integer, Server> {

        public CheckServersTask(){ /* */ }

        @Override
        protected Server doInBackground(String... paths) {

            if(mServers != null && mServers.size() > 0){

                for(Server server : mServers){

                    String uri = server.getUri();

                    if(uri != null && !uri.endsWith("/")){
                        uri = uri + "/";
                    }
                    server.setUri(uri);

                    // check ping
                    boolean isPinging = Connection.isPingingIP(server.getIp());

                    // check http uri
                    if(isPinging){
                        // ping is now valid ... we have to check api to verify correct url
                        HttpURLConnection huc = null;
                        try {
                            URL u = new URL(server.getUri());
                            huc = (HttpURLConnection) u.openConnection();
                            huc.setConnectTimeout(CHECK_SERVER_TIMEOUT_MS);
                            huc.setReadTimeout(CHECK_SERVER_TIMEOUT_MS);
                            huc.connect();
                            // an error status (4xx, 5xx) means a wrong url: try the next server
                            if (huc.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                                Log.d("DEBUG", "URL " + u + " is valid");
                                // get the correct one
                                mServer = server;
                                return server;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DEBUG", "URL NOT VALID !");
                        } finally {
                            if (huc != null) {
                                huc.disconnect();
                            }
                        }
                    }

                }

            }else{
                // NO URL
                Log.d("DEBUG", "NO SERVER TO CHECK...");
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Server server) {
            // The checked server is the one of this check, null when none was reachable
            mServer = server;
            // Notify result
            mHandler.onCheckedServers(server);
        }

    }
}
