package com.lanrivel.gpscompassnavigator.putil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver that notifies a listener when a broadcast arrives. */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    /** Listener interface, for a class that wants to be notified of broadcast intents */
    public interface IabBroadcastListener
    {
        /** Receives a broadcast notification. */
        void onBroadcastReceived();
    }

    private final IabBroadcastListener listener;

    /** Creates a new instance with the given listener to be notified when broadcasts occur. */
    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        this.listener = listener;
    }

    /**
     * A receiver built with this constructor has no listener and ignores broadcasts.
     */
    public IabBroadcastReceiver()
    {
        this.listener=null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent contents are not inspected. The listener only learns that a broadcast
        // arrived.
        if (listener!=null)
            listener.onBroadcastReceived();
    }
}
