package com.google.firebase.iid;

import java.util.UUID;

/* Stand-in for Firebase's instance id: a messaging token made once per install (here, per process). */
public class FirebaseInstanceId
{
    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();
    private final String m_token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return s_instance;
    }

    public String getToken()
    {
        return m_token;
    }
}
