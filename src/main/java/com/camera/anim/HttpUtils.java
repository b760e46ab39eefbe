/*
 * Sends blocking HTTP or HTTPS requests through URLConnection and buffers the whole response body.
 * sendRequest returns that buffer, and sendRequestString returns it as UTF-8 text. Both pick
 * getRequest or postRequest by method name, ignoring case, and return null for any other method.
 * Both helpers append the params to the URL as an encoded query string. They get their connection
 * from openConnection, which applies 6000 ms connect and read timeouts. Network failures propagate
 * as IOException.
 */
package com.camera.anim;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {
    /**
     * A null buffer gives null. The UnsupportedEncodingException branch falls through to the final
     * return null.
     */
    public static String sendRequestString(String url,String requestMethod,Bundle params) throws IOException{
        String stringResult=null;
        if(requestMethod.equalsIgnoreCase("GET")){
            try {
                ByteArrayOutputStream baos=getRequest(url, params);
                if(null!=baos){
                    stringResult=baos.toString("UTF-8");
                }
                return stringResult;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } 
        }else if(requestMethod.equalsIgnoreCase("POST")){
            try {
                ByteArrayOutputStream baos=postRequest(url,params);
                if(null!=baos){
                    stringResult=baos.toString("UTF-8");
                }
                return stringResult;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
    
    public static ByteArrayOutputStream sendRequest(String url,String requestMethod,Bundle params) throws IOException{
        if(requestMethod.equalsIgnoreCase("GET")){
            return getRequest(url, params);
        }else if(requestMethod.equalsIgnoreCase("POST")){
            return postRequest(url, params);
        }else{
            return null;
        }
    }

    private static ByteArrayOutputStream postRequest(String url, Bundle params)throws IOException {
        boolean isFirstParam = true;
        StringBuffer sb = new StringBuffer();   
        if (params != null) {   
            for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {   
                if (isFirstParam) {   
                    sb.append("?");   
                    isFirstParam = false;   
                } else {   
                    sb.append("&");   
                }   
                String key = iter.next();
                String value = params.getString(key);   
                // getString returns null for a missing or non-String value, and String.valueOf
                // turns that into the text "null".
                sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));   
            }   
        }
        // The query is built first, so the base url is inserted in front of it afterwards.
        sb.insert(0, url);
        HttpURLConnection conn=null;
        try {
            conn=openConnection(sb.toString());
            if (conn == null)
                return null;
            conn.setDoOutput(true);   
            conn.setDoInput(true);   
            conn.setUseCaches(false);   
            try {
                // The exception is swallowed. setRequestMethod throws it only for an unknown
                // method or an already connected connection, and neither holds here.
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
            }   
            ByteArrayOutputStream bos = new ByteArrayOutputStream();   
            // getInputStream sends the request. An HTTP error status makes it throw an
            // IOException, which leaves this method after the finally block runs.
            InputStream is=conn.getInputStream();
            byte[]bios=new byte[8192];
            int len=0;
            while(true){
                len=is.read(bios);
                if(len==-1){
                    break;
                }
                bos.write(bios,0,len);
            }
            is.close();
            return bos;
        }
        finally
        {
            // Runs whether reading succeeded or threw. On success the returned buffer is already
            // complete.
            if (conn!=null)
                conn.disconnect();
        }
    }

    private static ByteArrayOutputStream getRequest(String url, Bundle params)throws IOException {
        HttpURLConnection conn=null;
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {   
            StringBuffer sbUrl = new StringBuffer(url);
            if(null!=params){
                boolean isfirst=true;
                // Uses params.get, so non-String values are stringified too, unlike postRequest,
                // which reads them with getString.
                for(String key:params.keySet()){
                    if(isfirst){
                        isfirst=false;
                        sbUrl.append("?").append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                    }else{
                        sbUrl.append("&").append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                    }
                }
            }
            conn=openConnection(sbUrl.toString());
            if(conn!=null){
                conn.setDoOutput(false);   
                conn.setDoInput(true);  
                try {
                    conn.connect();
                    is = conn.getInputStream(); 
                    baos = new ByteArrayOutputStream();   
                    int ch = 0;
                    byte[] b = new byte[8192];  
                    // Reads until read returns -1 at end of stream.
                    while ((ch = is.read(b)) > 0) {
                        baos.write(b, 0, ch);   
                    } 
                } catch (UnsupportedEncodingException e) {  
                    e.printStackTrace();  
                    return null;
                }
                return baos;
            }else{
                return null;
            }
        } finally {
            if(conn!=null){
                conn.disconnect();
            }
            if(is!=null){
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private static HttpURLConnection openConnection(String url){
        HttpURLConnection conn=null;
        if(url.startsWith("https")){
            conn=openSecureConnection(url);
        }else{
            try {
                conn=(HttpURLConnection)new URL(url).openConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(conn!=null){
            conn.setReadTimeout(6000);
            conn.setConnectTimeout(6000);
        }
        return conn;
    }
    
    /**
     * Returns null when the URL is malformed or openConnection throws IOException.
     */
    private static HttpsURLConnection openSecureConnection(String url)
    {
        URL apiUrl;
        HttpsURLConnection conn;
        try
        {
            apiUrl = new URL(url);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
           
        //连接服务端
        try
        {
            conn = (HttpsURLConnection) apiUrl.openConnection();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            conn = null;
        }
        // 使用系统默认的证书与主机名校验
        return conn;
    }
}
