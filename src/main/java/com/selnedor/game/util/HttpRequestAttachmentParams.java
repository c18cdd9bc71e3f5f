/*
 * File part of a multipart POST: the form field name, the file name sent, and the local path whose
 * bytes are sent.
 */
package com.selnedor.game.util;

public class HttpRequestAttachmentParams
{
    public final String m_field_name;
    public final String m_file_name;
    public final String m_file_path;

    public HttpRequestAttachmentParams( String field_name, String file_name, String file_path )
    {
        m_field_name = field_name;
        m_file_name = file_name;
        m_file_path = file_path;
    }
}
