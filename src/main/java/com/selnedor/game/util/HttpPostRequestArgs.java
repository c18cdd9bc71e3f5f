/*
 * Inputs for AsyncHttpPostRequest: the multipart boundary, the form fields in the order they are
 * written, and an optional file attachment that may be null.
 */
package com.selnedor.game.util;

import java.util.List;

import org.apache.http.NameValuePair;

public class HttpPostRequestArgs
{
    public final String m_boundary;
    public final List<NameValuePair> m_form_params;
    public final HttpRequestAttachmentParams m_attachment_params;

    public HttpPostRequestArgs( String boundary, List<NameValuePair> form_params, HttpRequestAttachmentParams attachment_params )
    {
        m_boundary = boundary;
        m_form_params = form_params;
        m_attachment_params = attachment_params;
    }
}
