/*
 * Sends OAuth-signed HTTP GET and multipart POST requests on AsyncTask background threads and
 * hands the parsed JSON reply to a NetworkDelegate. A caller builds one instance with the consumer
 * key, secret and signature method, then calls startNetworkRequestGet or startNetworkRequestPost.
 * Each starts a task whose doInBackground signs the URL through getHeader, sends the request and
 * reads the body with convertStreamToString. onPostExecute then parses the body and calls
 * networkRequestSucceded or networkRequestFailed, tagged with the Api.ApiReturnType given at the
 * start, so one delegate can tell replies apart. The json field and the two task references are
 * shared across requests and replaced by each new start.
 */
package com.telvetec.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.GenericUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    // Delegate methods definition
    public interface NetworkDelegate {
        /**
         * Called from onPostExecute, so on the main thread, with the reply parsed as a JSON object
         * and the returnType given when the request started.
         */
        void networkRequestSucceded(JSONObject json, Api.ApiReturnType returnType);
        /**
         * result is statusCode, or -1 when a GET body is not a JSON object.
         */
        void networkRequestFailed(int result, Api.ApiReturnType returnType);
    }
    /**
     * Static and reassigned by every getHeader call, which is the only place it is read.
     */
    private static SharedPreferences mPrefs;
    private Context context;
    private NetworkDelegate delegate;

    /**
     * Only the latest GET and POST task are held, so cancelNetworkRequest can reach only the most
     * recent one of each kind.
     */
    private AsyncTask<Void, Void, String> getThread;
    private AsyncTask<List<NameValuePair>, Void, String> postThread;

    /**
     * Last parsed reply, shared by both task kinds: each start sets it to null and a successful
     * parse in onPostExecute sets it again.
     */
    private JSONObject json;

    /**
     * Fixed at construction and used in every Authorization header that getHeader builds.
     */
    private String consumerKey;
    private String consumerSecret;
    private String signatureMethod;

    /**
     * Passed to networkRequestFailed when no body arrives, and for a POST whose body does not
     * parse; it starts at -1 and nothing in this class assigns it another value.
     */
    private int statusCode = -1;
    public Network(Context context, String key, String secret, String method, NetworkDelegate delegate) {
        this.context = context;
        this.consumerKey = key;
        this.consumerSecret = secret;
        this.signatureMethod = method;
        this.delegate = delegate;
    }

    /**
     * Ejecuta una consulta GET.
     * 
     * @param url URL a consultar
     * @param apiReturnType api de retorno, es necesario definir un nuevo estado para
     * cada método nuevo.
     */
    public void startNetworkRequestGet(String url, Api.ApiReturnType apiReturnType, boolean oauth) {
        json = null;
        // By AsyncTask rules execute() must be called on the main thread; the URL is signed later,
        // inside the background work.
        getThread = new ApiThreadGet(apiReturnType, url, oauth).execute();
    }

    /**
     * Ejecuta una consulta POST.
     * 
     * @param url URL a consultar
     * @param apiReturnType api de retorno
     * @param ws_params array con los parámetros a enviar por post
     * @param file imagen a enviar por post
     */
    public void startNetworkRequestPost(String url, Api.ApiReturnType apiReturnType, List<NameValuePair> ws_params, boolean oauth, File file) {
        json = null;
        // ws_params becomes paramsList[0] in doInBackground and must not be null, since its size()
        // is read there; file may be null to send fields only.
        postThread = new ApiThreadPost(apiReturnType, url, oauth, file).execute(ws_params);
    }
	
    /**
     * Cancela las consultas realizadas.
     */
    public void cancelNetworkRequest() {
        if (getThread != null) {
            // cancel(true) may interrupt the running request, and a cancelled AsyncTask skips
            // onPostExecute, so the delegate gets no callback for it.
            getThread.cancel(true);
        }
        if (postThread != null) {
            postThread.cancel(true);
        }

    }

    /**
     * Fills OAuthParameters with the consumer key, the signature method and a fresh nonce and
     * timestamp. It then signs the method and URL with the consumer secret and, when oauth is
     * true, also with the stored user token and its secret, and returns the Authorization header
     * value.
     */
    public String getHeader(String url, String method, boolean oauth) {
        mPrefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        // Both values are null when nothing was saved under these keys, and with oauth true they
        // then go into the signer and parameters as null.
        String oauthToken = mPrefs.getString("oauth_token", null);
        String oauthTokenSecret = mPrefs.getString("oauth_token_secret", null);

        Log.d("API", "signed: "+oauth+" requestMethod: "+method);
        OAuthHmacSigner signer = new OAuthHmacSigner();
        final OAuthParameters params = new OAuthParameters();

        params.consumerKey = consumerKey;
        params.signatureMethod = signatureMethod;

        if (oauth) {
            signer.clientSharedSecret = consumerSecret;
            signer.tokenSharedSecret = oauthTokenSecret;
            params.token = oauthToken;
        } else {
            signer.clientSharedSecret = consumerSecret;
            params.token = null;
        }

        params.signer = signer;
        // The nonce and timestamp must be set before computeSignature because the signature covers
        // them, and each call gives its request new values.
        params.computeNonce();
        params.computeTimestamp();

        GenericUrl genericUrl = new GenericUrl(url);
        try {
            // Only the method and the URL, with its query, enter the signature, so POST multipart
            // fields are not signed.
            params.computeSignature(method, genericUrl);
        } catch (GeneralSecurityException e) {

            // A signing failure is only printed, and the header is still built from the parameters
            // set so far.
            e.printStackTrace();
        }

        return params.getAuthorizationHeader();
    }

    /**
     * Reads line by line and ends each line with a newline, so lines a and b separated by CRLF
     * give "a\nb\n". Bytes are decoded with the platform default charset. A read error returns the
     * text read so far, and the stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
    }

    /**
     * Builds a JSON array of strings, each quoted and escaped as JSON, one element per line:
     * ["a", "b"] gives "[\n\"a\",\n\"b\"]"
     * and an empty list gives "[\n]".
     */
    public String toJson(List<String> elements) {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("\n");

        // The loop stops one short so the last element gets no trailing comma; for an empty list
        // size() - 1 is -1 and the loop does not run.
        for (int i = 0; i < elements.size() - 1; i++) {
            String str = elements.get(i);
            sb.append(JSONObject.quote(str));
            sb.append(",");
            sb.append("\n");
        }

        if (elements.size() > 0) {
            String str = elements.get(elements.size() - 1);
            sb.append(JSONObject.quote(str));
        }
        sb.append("]");

        Log.d("API", "JSON representation: " + sb.toString());
        return sb.toString();
    }

    /**
     * Class to make asynchronous get requests.
     * 
     *
     */
    public class ApiThreadGet extends AsyncTask<Void, Void, String> {
        Api.ApiReturnType returnType;
        String url;
        boolean oauth;

        public ApiThreadGet(Api.ApiReturnType type, String url, boolean oauth) {
            returnType = type;
            this.url = url;
            this.oauth = oauth;
        }

        /**
         * Runs off the main thread. Returns the reply body as a string, or null when sending
         * throws, reading fails or there is no body.
         */
        protected String doInBackground(Void... voids) {

            String result = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);

            /** Add the GET headers */
            httpget.addHeader("AUTHORIZATION", getHeader(url, "GET", oauth));

            HttpResponse response = null;

            try {
                // A thrown exception is only printed and leaves response null, which the check
                // below turns into a null result.
                response = httpclient.execute(httpget);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An answer without a body (204) leaves result null, as a failure does.
            if (response != null && response.getEntity() != null) {

                HttpEntity entity = response.getEntity();

                InputStream instream;
                try {
                    instream = entity.getContent();
                    result = convertStreamToString(instream);
                    instream.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.d("API", "GET result: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                delegate.networkRequestFailed(statusCode, returnType);
            } else {
                try {
                    // JSONObject accepts only an object at the top level, so a body such as [1,2]
                    // or plain text throws and is reported as failure -1.
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    Log.d("TELVETEC", "Connection failed!");
                    delegate.networkRequestFailed(-1, returnType);
                    e.printStackTrace();
                    return;
                }

                // Any body that parses as an object is passed on as success, with or without an
                // einfo key.
                if(json.has("einfo")){
                    delegate.networkRequestSucceded(json, returnType);
                } else {
                    delegate.networkRequestSucceded(json, returnType);
                }
            }
        }

    }


    /**
     * Class to make asynchronous post requests.
     * 
     *
     */
    public class ApiThreadPost extends AsyncTask<List<NameValuePair>, Void, String> {
        Api.ApiReturnType returnType;
        String url;
        File imageToSend;
        boolean oauth;

        public ApiThreadPost(Api.ApiReturnType type, String url, boolean oauth, File image) {
            returnType = type;
            this.url = url;
            this.oauth = oauth;
            imageToSend = image;
        }

        /**
         * Builds a multipart body with one UTF-8 text/plain part for each pair whose value is not
         * null. When a file was given it adds an image/jpeg part named image. Returns the reply
         * body, or null on a caught error or a missing body.
         */
        protected String doInBackground(List<NameValuePair>... paramsList) {
            String result = null;

            InputStream instream;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            // HTTP header names are case-insensitive, so this upper-case name is read as
            // Authorization.
            httppost.addHeader("AUTHORIZATION", getHeader(url, "POST", oauth));
            httppost.addHeader("Expect","100-Continue");

            MultipartEntity mpEntity = new MultipartEntity();
            for(int i = 0; i < paramsList[0].size(); i++) {
                NameValuePair nvp = paramsList[0].get(i);

                try {
                    // Pairs with a null value are left out of the body instead of being sent
                    // empty.
                    if(nvp.getValue() != null) {
                        mpEntity.addPart(nvp.getName(),new StringBody(nvp.getValue(), "text/plain", Charset.forName("UTF-8")));
                    }
                } catch (IllegalArgumentException e){
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if(imageToSend != null) mpEntity.addPart("image", new FileBody(imageToSend, "image/jpeg"));

            httppost.setEntity(mpEntity);

            try {

                // Any exception thrown here or while reading is only printed, leaving result null.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                // An answer without a body leaves result null, as a failure does.
                if (entity != null) {
                    instream = entity.getContent();

                    result = convertStreamToString(instream);
                    instream.close();
                }
                
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            Log.d("API", "POST result: "+result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result == null) {
                delegate.networkRequestFailed(statusCode, returnType);
            } else {
                try {
                    // Any top-level object counts as success, einfo or not; a parse error is
                    // reported with statusCode.
                    json = new JSONObject(result);

                    if(json.has("einfo")){
                        delegate.networkRequestSucceded(json, returnType); 
                    
                    } else {
                        delegate.networkRequestSucceded(json, returnType); 
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    delegate.networkRequestFailed(statusCode, returnType);
                }
            }               
        }
    }
}
