/*
 * Sends one multipart/form-data POST on an AsyncTask thread and reports back on the UI thread.
 * doInBackground writes each form field, then the optional file part, between boundary lines taken
 * from HttpPostRequestArgs. It returns the body of a 200 reply, or null. onPostExecute turns that
 * into a success or failure callback carrying the request id.
 */
package com.selnedor.game.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.NameValuePair;

public class AsyncHttpPostRequest extends AsyncTask<String, Void, String>
{
    public interface Listener
    {
        void onRequestSucceeded( int request_id, String response );
        void onRequestFailed( int request_id );
    }

    private final int m_request_id;
    private final Listener m_listener;
    private final HttpPostRequestArgs m_args;

    public AsyncHttpPostRequest( int request_id, Listener listener, HttpPostRequestArgs args )
    {
        m_request_id = request_id;
        m_listener = listener;
        m_args = args;
    }

    @Override
    protected String doInBackground( String... urls )
    {
        // Parts open with -- and the boundary, and the body closes with the boundary plus --. For
        // boundary rail_maze_2-boundary, the closing line is --rail_maze_2-boundary--.
        String dashes_boundary = "--" + m_args.m_boundary;
        try
        {
            // Only the first URL given to execute is used.
            HttpURLConnection connection = (HttpURLConnection)new URL( urls[0] ).openConnection();
            connection.setDoOutput( true );
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + m_args.m_boundary );

            OutputStream out = connection.getOutputStream();
            for(NameValuePair pair : m_args.m_form_params)
            {
                writeUtf8( out, dashes_boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n" + pair.getValue() + "\r\n" );
            }
            HttpRequestAttachmentParams attachment = m_args.m_attachment_params;
            if(attachment != null)
            {
                // The file part is always labelled image/jpeg, and its bytes are read whole into
                // memory. A missing file throws and ends as a failure.
                writeUtf8( out, dashes_boundary + "\r\nContent-Disposition: form-data; name=\"" + attachment.m_field_name + "\"; filename=\"" + attachment.m_file_name + "\"\r\nContent-Type: image/jpeg\r\n\r\n" );
                out.write( Files.readAllBytes( Paths.get( attachment.m_file_path ) ) );
                writeUtf8( out, "\r\n" );
            }
            writeUtf8( out, dashes_boundary + "--\r\n" );
            out.close();

            // Any other status, even another 2xx, counts as failure.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            try( InputStream in = connection.getInputStream() )
            {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        catch( Exception e )
        {
            // Connection, URL and I/O errors all give null, like a non-200 reply, so the listener
            // cannot tell them apart.
            return null;
        }
    }

    @Override
    protected void onPostExecute( String response )
    {
        // An empty 200 body is "", not null, so it still counts as success.
        if(response != null)
        {
            m_listener.onRequestSucceeded( m_request_id, response );
        }
        else
        {
            m_listener.onRequestFailed( m_request_id );
        }
    }

    private static void writeUtf8( OutputStream out, String text ) throws IOException
    {
        out.write( text.getBytes( StandardCharsets.UTF_8 ) );
    }
}
